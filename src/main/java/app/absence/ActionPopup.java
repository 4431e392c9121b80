/*
 * Builds and shows the action popup for one record, anchored at a label, and hides or wires its
 * buttons according to the device's abilities, a stored phone setting, subscription and the
 * record's contact flags. showActionPopup inflates the layout through PopupBuilder, hides the
 * buttons that do not apply and passes the rest to bindButtons. Each wired button dismisses the
 * popup and reports through sendRowId, so the caller's Handler.Callback gets the clicked view's id
 * and the row id. The select-customer button opens the search screen directly instead.
 */
package app.absence;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import popup.PopupBuilder;
import gmin.app.reservations.dds2.free.R;
import gmin.app.reservations.dds2.free.srch2.SearchRsv_v2;

public abstract class ActionPopup {

    /**
     * Posts asynchronously through a Handler built on the calling thread's Looper, so it must run
     * on a thread that has one, such as the UI thread. The callback receives arg1 = the id of the
     * clicked view and obj = the row id boxed as a Long. The method always returns true.
     */
    public static boolean sendRowId (View v, Handler.Callback callback, long rowId) {
        Handler h = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = v.getId();
        msg.obj = new Long ( rowId );
        h.sendMessage(msg);
        return true;
    }

    private static void bindButtons ( View view, final PopupWindow popup, final Handler.Callback callback,
                                      int popupId, final long rowId ) {
        // Only direct Button children of a LinearLayout with this id get a listener; if the id
        // resolves to any other kind of view, nothing is bound here. The id reported through
        // sendRowId is the clicked child's own id, not popupId.
        if( view.findViewById( popupId ) instanceof LinearLayout ) {
            for ( int ci = 0; ci < ((LinearLayout) view.findViewById(popupId)).getChildCount(); ci++ ) {
                if ( ((LinearLayout) view.findViewById(popupId)).getChildAt( ci ) instanceof Button ) {
                    ((LinearLayout) view.findViewById(popupId)).getChildAt( ci ).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    popup.dismiss();
                                    ActionPopup.sendRowId(v, callback, rowId);
                                }
                            });
                }
            }
        }
    }

    public static void showActionPopup(final Activity activity, DatabaseHelper dbHelper,
                                final String emailAddr, final String cellPhone, final long rowId,
                                final boolean isSubscribed, final Handler.Callback callback, TextView label) {

        PopupBuilder builder = new PopupBuilder();
        builder.inflate(activity, R.layout.popup_contact_btns );
        final View rootView = builder.getView();
        final PopupWindow popup = builder.getPopupWindow();
        builder.setTitle( label.getText().toString() );

        View predefinedMsgs = rootView.findViewById(R.id.prepackagedMsgs);
        predefinedMsgs.setVisibility( View.VISIBLE );

        String phonesSetting = StorageManager.lookupValue(activity, activity.getString(R.string.db_colHomePhones));
        // The phone button stays only when the stored setting is exactly Y after trimming and the
        // device can place calls. The loop below can hide it again but never makes it visible.
        if ( phonesSetting.trim().equals( "Y" ) && PhoneIntents.isVoiceCapable(activity) ) {
        } else {
            rootView.findViewById( R.id.popupPhoneBtn ).setVisibility( View.GONE );
        }

        if ( phonesSetting.trim().equals( "Y" ) && PhoneIntents.isSmsCapable(activity) ) {
        } else {
            rootView.findViewById( R.id.popupSMSBtn ).setVisibility( View.GONE );
        }

        // bit 1: the customer has a phone number, bit 2: an e-mail address
        int contactFlags = AppointmentNotifier.getContactActions(rowId, activity, dbHelper);

        rootView.findViewById( R.id.shadedbtnsPanel).setVisibility( View.GONE );
        final int buttonIds[] = {
                R.id.popupSetAlarmBtn,
                R.id.popCancelEventBtn,
                R.id.popupRescheduleBtn,
                R.id.popupSMSBtn,
                R.id.popupPhoneBtn,
                R.id.popupViewHistoryBtn,
                R.id.prepackagedMsgs
        };
        // The bound 7 must match the length of buttonIds.
        for ( int btnIdx = 0; btnIdx < 7; btnIdx++ ) {
            final int popupId = buttonIds[btnIdx];
            // Example: with contactFlags 1 and isSubscribed true, SMS and phone keep their earlier
            // visibility and are bound. Reschedule is hidden because bit value 2 is clear, and
            // history shows only if the target app is installed. Set-alarm, cancel and the
            // predefined-messages group take the default branch and always go through bindButtons.
            switch ( popupId ) {
                case R.id.popupRescheduleBtn:
                    if ( (contactFlags & 2) != 0 ) {
                        bindButtons(rootView, popup, callback, popupId, rowId);
                    } else {
                        rootView.findViewById(popupId).setVisibility(View.GONE);
                    }
                    break;
                case R.id.popupSMSBtn:
                case R.id.popupPhoneBtn:
                    if ( isSubscribed && (contactFlags & 1) != 0 ) {
                        bindButtons( rootView, popup, callback, popupId, rowId );
                    } else {
                        rootView.findViewById(popupId).setVisibility(View.GONE);
                    }
                    break;
                case R.id.popupViewHistoryBtn:
                    if ( ! ContactDialogs.isTargetAppInstalled(activity)
                            || (contactFlags & 1) == 0 ) {
                        rootView.findViewById(popupId).setVisibility(View.GONE);
                    } else {
                        rootView.findViewById( R.id.popupViewHistoryBtn ).setVisibility( View.VISIBLE );
                        bindButtons( rootView, popup, callback, popupId, rowId );
                    }
                    break;
                default:
                    bindButtons( rootView, popup, callback, popupId, rowId );
            }
        }

        rootView.findViewById(R.id.popupSelectCustomerLayout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.popupSelectCustomerBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                // Passes the row id to the search screen as the extra cid; this button sends no
                // message to the callback.
                Intent searchIntent = new Intent(activity, SearchRsv_v2.class);
                searchIntent.putExtra("cid", rowId);
                activity.startActivity(searchIntent);
            }
        });

        // The popup is anchored at the label and styled with the current theme index.
        builder.show(activity,label, ThemeHelper.getThemeIndex(activity));
    }
}
