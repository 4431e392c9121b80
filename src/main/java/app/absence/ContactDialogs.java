/*
 * Builds and shows a themed dialog for one phone number and wires its buttons. showContactDialog
 * turns the number into a display name through the phone lookup provider, then looks up two Data
 * row ids for that name under two MIME types. Each id either feeds a click listener or, when it is
 * 0, disables its button. Each of the three action listeners clicks through dispatchButtonClick,
 * which checks the network, posts a Message to a per-click callback and dismisses the dialog. All
 * three listeners share one Intent that their callbacks fill in.
 */
package app.absence;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;

import java.util.List;

import gmin.app.reservations.dds2.free.R;
import ui.ThemedDialog;

public abstract class ContactDialogs {

    /**
     * Returns true in both branches. When offline it only shows a message and leaves the dialog
     * open. When online the Message carries the view id in arg1, and in obj either the button's
     * label or an empty string for a view that is not a Button.
     */
    public static boolean dispatchButtonClick(View view, Dialog dialog, Handler.Callback clickCallback) {
        if (!NetworkChecker.isOnline(dialog.getContext())) {
            ThemeHelper.showMessage(dialog.getContext(), dialog.getContext().getString(2131690355));
        } else {
            // The Handler is bound to the calling thread's Looper, so the callback runs later on
            // that thread, after dismiss below has already run.
            Handler h = new Handler(clickCallback);
            Message msg = new Message();
            msg.arg1 = view.getId();
            msg.obj = "";
            if (view instanceof Button) {
                msg.obj = ((Button) view).getText().toString();
            }
            h.sendMessage(msg);
            dialog.dismiss();
        }
        return true;
    }

    /**
     * Returns the _ID of a Data row whose display name equals name and whose MIME type is the two
     * joined resource strings. It returns 0 when nothing matches or the cursor is null; with
     * several matches, the first row in the cursor is taken.
     */
    public static int queryContactId(String name, Context c) {
        int _id = 0;
        // Every matching row has the same display name, so sorting by it leaves the order among
        // duplicates to the provider.
        Cursor cursor = c.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data._ID},
                ContactsContract.Contacts.DISPLAY_NAME + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
                new String[]{name,
                        c.getString(2131690808) + c.getString(2131690810)},
                ContactsContract.Contacts.DISPLAY_NAME);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToNext();
            _id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data._ID));
        }

        if (cursor != null)
            cursor.close();
        return _id;

    }

    /**
     * Same lookup as queryContactId but with a different second MIME part; moveToFirst here and
     * moveToNext there land on the same row of a fresh cursor.
     */
    public static int queryContactIdFirst(String name, Context c) {
        int _id = 0;
        Cursor cursor = c.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data._ID},
                ContactsContract.Contacts.DISPLAY_NAME + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
                new String[]{name,
                        c.getString(2131690808) + c.getString(2131690809)},
                ContactsContract.Contacts.DISPLAY_NAME);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            _id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data._ID));
        }

        if (cursor != null)
            cursor.close();
        return _id;
    }

    /**
     * Returns the display name of the first contact matching the number, or an empty string when
     * there is no match or the query returns null; showContactDialog passes that name straight to
     * both id lookups.
     */
    public static String lookupDisplayName(String phoneNumber, Context c) {
        // The number is URI-encoded so characters such as + or spaces stay inside one path
        // segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));

        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};

        String displayName = "";

        Cursor cursor =
                c.getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                displayName = cursor.getString(0);
            }
            cursor.close();
        }
        return displayName;
    }

    /**
     * Scans every installed package, compares its name with a resource string, and returns true on
     * the first match.
     */
    public static boolean isTargetAppInstalled(Context context) {
        List<PackageInfo> packageInfos = context.getApplicationContext().getPackageManager().getInstalledPackages(0);
        for (PackageInfo packageInfo : packageInfos)
            if (packageInfo.packageName.equals(context.getString(2131690811)))
                return true;
        return false;
    }

    /**
     * phoneNumber drives all the lookups, while userName only appears in the title after the label
     * and a colon; the share button is wired even when no contact matches.
     */
    public static void showContactDialog(final Activity context, String phoneNumber, String userName) {
        final ThemedDialog dialog = new ThemedDialog(context, 2131755478);
        dialog.setContentView(2131492930);
        dialog.setTitle(context.getString(2131690807) + ": " + userName);
        ThemeHelper.applyTheme(dialog);
        dialog.setCancelable(true);
        // When requestPermission returns true, the dialog is built but never shown.
        if (true == PermissionHelper.requestPermission(context, new Handler(), 5))
            return;

        // These provider queries run on the calling thread before the dialog is shown.
        String name = lookupDisplayName(phoneNumber, context);
        int callId = queryContactId(name, context);
        int phoneId = queryContactIdFirst(name, context);

        // This one Intent goes to all three listeners, so whichever callback runs sets its fields
        // on the same object.
        Intent viewIntent = new Intent();
        viewIntent.setAction(Intent.ACTION_VIEW);

        dialog.findViewById(R.id.buttonShare).setOnClickListener(new ShareClickListener(dialog, viewIntent, context, phoneNumber));
        // buttons without a matching contact entry are shown dimmed and disabled
        if (callId == 0) {
            dialog.findViewById(R.id.buttonCC).setAlpha(0.65f);
            dialog.findViewById(R.id.buttonCC).setEnabled(false);
        } else
            dialog.findViewById(R.id.buttonCC).setOnClickListener(new CallClickListener(dialog, viewIntent, context, callId));
        if (phoneId == 0) {
            dialog.findViewById(R.id.buttonCall).setAlpha(0.65f);
            dialog.findViewById(R.id.buttonCall).setEnabled(false);
        } else
            dialog.findViewById(R.id.buttonCall).setOnClickListener(new PhoneClickListener(dialog, viewIntent, context, phoneId));

        // Cancel dismisses directly, without the network check that the other buttons go through.
        dialog.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
