/*
 * Builds and shows a popup that lists the customers of one booking and acts on them according to
 * method and timeline_mode. showSelectionDialog loads the booking, fills the customlist container
 * with a top separator, an optional select-all row, and one row plus separator per customer found.
 * With method 2 and several customers, rows carry ReservationCheckBox views and the send button
 * walks them to join e-mails or phones and send a message built from a stored template. With
 * method 2 and one customer, tapping the row sends. With method 1, tapping a row opens a contact
 * dialog, dials or opens ActTimeLine, chosen by vId. The static dateText is set while the popup is
 * built and read later by buildShareMessage when a listener fires.
 */
package app.absence;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.R;
import gmin.app.reservations.dds2.free.timeline.ActTimeLine;

import popup.PopupBuilder;
import gmin.app.reservations.dds2.free.ReservationCheckBox;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Declared abstract and holding only static members, so its methods are reached through the class
 * name.
 */
public abstract class TimelineDialogs {
    /**
     * Formatted booking date, written by updateDateText during showSelectionDialog and read by
     * buildShareMessage when a send listener runs; each new call of showSelectionDialog replaces
     * it.
     */
    private static String dateText = "";

    // Joins the e-mail (mode 3) or phone (mode 4) of every checked customer, comma separated
    private static String collectCheckedFields(View popupView, Activity activity, DatabaseHelper dbHelper, int mode) {
        // Starts empty, and a comma is written only before the second and later entries, so two
        // checked customers with values x and y give "x,y".
        String result = "";
        // Separators in the list are Buttons, not LinearLayouts, so only the rows built by
        // showSelectionDialog are inspected.
        for (int i = 0; i < ((LinearLayout) popupView.findViewById(R.id.customlist)).getChildCount(); i++) {
            if (((LinearLayout) popupView.findViewById(R.id.customlist)).getChildAt(i) instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) ((LinearLayout) popupView.findViewById(R.id.customlist)).getChildAt(i);
                // Icons and TextViews in a row are skipped; only the checkbox carries the customer
                // id used for the lookup.
                for (int j = 0; j < row.getChildCount(); j++) {
                    if (row.getChildAt(j) instanceof ReservationCheckBox) {
                        if (((ReservationCheckBox) row.getChildAt(j)).isChecked()) {
                            // The select-all box is a ReservationCheckBox too, with id -1. It adds
                            // an entry only if getCustomer returns a record for that id.
                            ContentValues cv = AppointmentNotifier.getCustomer(((ReservationCheckBox) row.getChildAt(j)).getReservationId(), activity, dbHelper);
                            if (cv != null) {
                                String field;
                                // Any mode other than 3 or 4 leaves the field name empty, so the
                                // length check below adds nothing and the result stays empty.
                                if (mode == 3) {
                                    field = activity.getString(R.string.fCld_email);
                                } else if (mode == 4) {
                                    field = activity.getString(R.string.fCld_phone);
                                } else {
                                    field = "";
                                }
                                if (field.trim().length() > 0) {
                                    if (result.length() > 0) result += ",";
                                    result += cv.getAsString(field);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Returns an empty string when no checked box maps to a customer record.
        return result;
    }

    /**
     * Walks the checked boxes the same way as collectCheckedFields, but uses getCustomer only as
     * an existence check and takes each value from AppointmentNotifier.getField with the given
     * mode, joined with ", ".
     */
    private static String joinCheckedNames(View popupView, Context ctx, DatabaseHelper dbHelper, int mode) {
        String result = "";
        for (int i = 0; i < ((LinearLayout) popupView.findViewById(R.id.customlist)).getChildCount(); i++) {
            if (((LinearLayout) popupView.findViewById(R.id.customlist)).getChildAt(i) instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) ((LinearLayout) popupView.findViewById(R.id.customlist)).getChildAt(i);
                for (int j = 0; j < row.getChildCount(); j++) {
                    if (row.getChildAt(j) instanceof ReservationCheckBox) {
                        if (((ReservationCheckBox) row.getChildAt(j)).isChecked()) {
                            ContentValues cv = AppointmentNotifier.getCustomer(((ReservationCheckBox) row.getChildAt(j)).getReservationId(), ctx, dbHelper);
                            if (cv != null) {
                                if (result.length() > 0) result += ", ";
                                // The value is fetched by reservation id a second time rather than
                                // read from cv, so whatever getField returns for this mode is what
                                // appears in the message.
                                result += AppointmentNotifier.getField(ctx, dbHelper, ((ReservationCheckBox) row.getChildAt(j)).getReservationId(), mode);
                            }
                        }
                    }
                }
            }
        }
        // Empty when nothing is checked, which makes the name placeholders in buildShareMessage
        // resolve to empty text.
        return result;
    }

    /**
     * Counts checked boxes that resolve to a customer record; the send listener uses a result of
     * zero to stop before building any message.
     */
    private static int countCheckedItems(View popupView, Activity activity, DatabaseHelper dbHelper) {
        int count = 0;
        for (int i = 0; i < ((LinearLayout) popupView.findViewById(R.id.customlist)).getChildCount(); i++) {
            if (((LinearLayout) popupView.findViewById(R.id.customlist)).getChildAt(i) instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) ((LinearLayout) popupView.findViewById(R.id.customlist)).getChildAt(i);
                for (int j = 0; j < row.getChildCount(); j++) {
                    if (row.getChildAt(j) instanceof ReservationCheckBox) {
                        if (((ReservationCheckBox) row.getChildAt(j)).isChecked()) {
                            ContentValues cv = AppointmentNotifier.getCustomer(((ReservationCheckBox) row.getChildAt(j)).getReservationId(), activity, dbHelper);
                            // Checked boxes whose id has no customer record are not counted.
                            if (cv != null) count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    // Fills the stored message template's placeholders with the booking's data
    private static String buildShareMessage(
            View popupView, Context ctx,
            ArrayList ids, ContentValues cv, DatabaseHelper dbHelper) {
        // The template text comes from StorageManager under the key pc_SendMailTemplate. The
        // placeholder from R.string.uPl_customer is replaced by dateText, and a second
        // placeholder, looked up by numeric resource id, by the formatted fAct_time duration, so
        // updateDateText must have run first.
        String message = StorageManager.lookupValue(ctx, ctx.getString(R.string.pc_SendMailTemplate))
                .replace(ctx.getString(R.string.uPl_customer), dateText)
                .replace(ctx.getString(2131689791),
                        DateFormatter.formatDuration(ctx, cv.getAsInteger(ctx.getString(R.string.fAct_time))));
        // The service is looked up by the booking's fsv_id to fill in its name.
        ContentValues service = ServiceQuery.getService(
                cv.getAsLong(ctx.getString(R.string.fsv_id)), ctx, dbHelper);
        // When no service record is found, the fsv_name placeholder stays in the text unchanged.
        if (service != null && service.size() > 0) {
            message = message.replace(ctx.getString(R.string.fsv_name),
                    service.getAsString(ctx.getString(R.string.f_name)));
        }
        // The fTm_start placeholder receives the value AbsenceQuery.getField returns in mode 2 for
        // the booking's fAct_staff id.
        message = message.replace(ctx.getString(R.string.fTm_start),
                AbsenceQuery.getField(ctx, dbHelper, cv.getAsLong(ctx.getString(R.string.fAct_staff)), 2));

        // Both default to empty so the name placeholders are always removed at the end, even when
        // no name is found.
        String firstNames = "", lastNames = "";
        // With exactly one customer on the booking, names come straight from that record and the
        // popup's checkboxes are not read. The first id is cast to Long, so parseIds must supply
        // Long elements.
        if (ids.size() == 1) {
            ContentValues customer = AppointmentNotifier.getCustomer((Long) ids.get(0), ctx, dbHelper);
            if (customer != null && customer.size() > 0) {
                firstNames = customer.getAsString(ctx.getString(R.string.fCld_firstName));
                lastNames = customer.getAsString(ctx.getString(R.string.fCld_lastName));
            }
        } else {
            // With several customers only one placeholder receives the joined checked names: if
            // the template holds both, the first-name one gets the list and the last-name one
            // becomes empty. With three checked customers, the list holds three entries separated
            // by ", ".
            if (message.contains(ctx.getString(2131689794))) {
                firstNames = joinCheckedNames(popupView, ctx, dbHelper, 2);
            } else if (message.contains(ctx.getString(2131689796))) {
                lastNames = joinCheckedNames(popupView, ctx, dbHelper, 2);
            }
        }

        // Name placeholders are replaced last, after the other fields. The fsf_last placeholder is
        // filled from the stored pc_NameOfParent setting.
        return message
                .replace(ctx.getString(2131689794), firstNames)
                .replace(ctx.getString(2131689796), lastNames)
                .replace(ctx.getString(R.string.fsf_last),
                        StorageManager.lookupValue(ctx, ctx.getString(R.string.pc_NameOfParent)));
    }

    /**
     * Must run before any share message is built, because buildShareMessage reads the dateText it
     * stores.
     */
    private static void updateDateText(Context ctx, ContentValues cv, Calendar bookingDay) {
        bookingDay.set(Calendar.SECOND, 0);
        // The booking's fAct_day value is read as epoch milliseconds, and that instant is
        // formatted into dateText.
        bookingDay.setTimeInMillis(cv.getAsLong(ctx.getString(R.string.fAct_day)));
        dateText = DateFormatter.formatDate(ctx, bookingDay);
    }

    /**
     * method 1 gives per-row actions chosen by vId, and method 2 gives sending. timeline_mode 3 is
     * e-mail, 4 is phone or SMS, and 5 is the info title. anchor is where the popup appears.
     */
    public static void showSelectionDialog(
            final Activity activity, final DatabaseHelper dbHelper,
            final StorageManager settings,
            int method, final int timeline_mode, final long id,
            Handler.Callback callback, final int vId, View anchor) {

        // PopupBuilder inflates pop_customer and supplies both the content view and the
        // PopupWindow that the listeners later dismiss.
        PopupBuilder builder = new PopupBuilder();
        builder.inflate(activity, R.layout.pop_customer);
        View popupView = builder.getView();
        final PopupWindow popupWindow = builder.getPopupWindow();
        // A final alias of the content view, so the anonymous listeners can search the popup's
        // views after this method returns.
        final View dialogView = popupView;

        ((LinearLayout) popupView.findViewById(R.id.customlist)).removeAllViews();

        // If the booking cannot be loaded, the method returns before show, so no popup appears.
        final ContentValues cv = AppointmentQuery.getById(id, activity, dbHelper);
        if (cv == null) return;

        Calendar bookingDay = Calendar.getInstance();
        // The Calendar serves only as a scratch object for formatting the booking day into
        // dateText.
        updateDateText(activity, cv, bookingDay);

        // Header setup. Method 1 takes the first branch for every mode except 5, so method 1 with
        // mode 3 still hides the send button. Mode 5 also hides it, whatever the method. Method 2
        // with mode 3 or 4 shows the matching source icon. For example, method 1 with mode 5 skips
        // the first test and lands in the mode 5 branch.
        if (method == 1 && timeline_mode != 5) {
            builder.setTitle(activity.getString(R.string.timeline_act_intent_title));
            popupView.findViewById(R.id.sendemail).setVisibility(View.GONE);
            popupView.findViewById(R.id.custom_question_icon)
                    .setBackgroundResource(R.drawable.icon_userchoose);
        } else if (timeline_mode == 3) {
            builder.setTitle(activity.getString(R.string.timeline_interval_customer_email));
            ((ImageView) popupView.findViewById(R.id.comes_from)).setImageResource(R.drawable.icon_send_email);
            popupView.findViewById(R.id.comes_from).setVisibility(View.VISIBLE);
        } else if (timeline_mode == 4) {
            builder.setTitle(activity.getString(R.string.timeline_interval_customer_phone));
            ((ImageView) popupView.findViewById(R.id.comes_from))
                    .setImageResource(ThemeHelper.resolveResourceId(activity, R.attr.ab_icon_customer_sms));
            popupView.findViewById(R.id.comes_from).setVisibility(View.VISIBLE);
        } else if (timeline_mode == 5) {
            builder.setTitle(activity.getString(R.string.cel_info));
            popupView.findViewById(R.id.sendemail).setVisibility(View.GONE);
            popupView.findViewById(R.id.custom_question_icon)
                    .setBackgroundResource(R.drawable.icon_userchoose);
        }

        // Customer ids are parsed from the booking's fAct_customers text. Their count picks the
        // layout: more than one means checkboxes, exactly one means a single tap target.
        final ArrayList ids = AppointmentQuery.parseIds(
                cv.getAsString(activity.getString(R.string.fAct_customers)));

        final ContentValues option = new ContentValues();

        // The same params object is reused for every row, since LinearLayout copies nothing but
        // reads it for each child.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.list_item_margin);
        params.bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.list_item_margin);

        // Icons are 1.3 times the icon_size dimension, truncated to whole pixels, so 41px gives
        // 53px.
        int iconSize = (int) (activity.getResources().getDimensionPixelSize(R.dimen.icon_size) * 1.3);
        LayoutParams icon_params = new LayoutParams(iconSize, iconSize);
        icon_params.setMargins(
                activity.getResources().getDimensionPixelSize(R.dimen.left_margin_icon),
                0,
                activity.getResources().getDimensionPixelSize(R.dimen.right_margin_text),
                0);
        icon_params.gravity = Gravity.CENTER_VERTICAL;

        LayoutParams text_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        text_params.setMargins(
                0,
                activity.getResources().getDimensionPixelSize(R.dimen.margin_between_text),
                activity.getResources().getDimensionPixelSize(R.dimen.margin_between_text),
                activity.getResources().getDimensionPixelSize(R.dimen.margin_between_text));
        text_params.gravity = Gravity.CENTER_VERTICAL;

        LayoutParams check_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        check_params.setMargins(
                activity.getResources().getDimensionPixelSize(R.dimen.right_margin_text),
                0,
                activity.getResources().getDimensionPixelSize(R.dimen.margin_between_text),
                0);
        check_params.gravity = Gravity.CENTER_VERTICAL;

        // Used only for the top separator: it has separator height, side margins and a small top
        // margin that the per-row separators lack.
        final LayoutParams customlist_params =
                new LayoutParams(LayoutParams.MATCH_PARENT,
                        activity.getResources().getDimensionPixelSize(R.dimen.list_item_separator));
        customlist_params.setMargins(
                activity.getResources().getDimensionPixelSize(R.dimen.padding_medium),
                activity.getResources().getDimensionPixelSize(R.dimen.padding_small),
                activity.getResources().getDimensionPixelSize(R.dimen.padding_medium),
                0);
        final LayoutParams list_item_separator_params =
                new LayoutParams(LayoutParams.MATCH_PARENT,
                        activity.getResources().getDimensionPixelSize(R.dimen.list_item_separator));
        list_item_separator_params.setMargins(
                activity.getResources().getDimensionPixelSize(R.dimen.padding_medium),
                0,
                activity.getResources().getDimensionPixelSize(R.dimen.padding_medium),
                0);

        // The theme's list selector drawable, resolved once and applied as the button image of
        // every checkbox.
        final int checkbox = ThemeHelper.resolveResourceId(activity, R.attr.ab_dialog_list_selector);

        ((RadioGroup) popupView.findViewById(R.id.actNo)).removeAllViews();
        ((LinearLayout) popupView.findViewById(R.id.customlist)).removeAllViews();

        // Separators are plain Buttons coloured as bars. They are not LinearLayouts, so the
        // checkbox walks pass over them.
        Button topSeparator = new Button(activity);
        int separator_color = activity.getColor(R.color.list_item_pressed);
        // Multi-select popups use a fixed literal colour for every separator instead of the
        // list_item_pressed colour.
        if (method == 2 && ids.size() > 1) {
            separator_color = 0x112233;
        }
        topSeparator.setBackgroundColor(separator_color);
        ((LinearLayout) popupView.findViewById(R.id.customlist)).addView(topSeparator, customlist_params);

        // The select-all row appears under the same condition that gives the customer rows
        // checkboxes, so it is never alone.
        if (method == 2 && ids.size() > 1) {
            // "Select all" row
            ReservationCheckBox selectAllBox = new ReservationCheckBox(activity, -1L);
            selectAllBox.setButtonDrawable(checkbox);
            selectAllBox.setChecked(false);
            selectAllBox.setSingleLine();
            selectAllBox.setText("");
            selectAllBox.setPadding(0,
                    activity.getResources().getDimensionPixelSize(R.dimen.right_margin_text), 0,
                    activity.getResources().getDimensionPixelSize(R.dimen.right_margin_text) * 3);
            // Copies the new state to every enabled checkbox, itself included; disabled boxes for
            // customers without the needed contact stay unchecked. Each box that actually changes
            // fires its own listener, which refreshes the send button.
            selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton rb, boolean state) {
                    for (int i = 0; i < ((LinearLayout) dialogView.findViewById(R.id.customlist)).getChildCount(); i++) {
                        if (((LinearLayout) dialogView.findViewById(R.id.customlist)).getChildAt(i) instanceof LinearLayout) {
                            LinearLayout row = (LinearLayout) ((LinearLayout) dialogView.findViewById(R.id.customlist)).getChildAt(i);
                            for (int j = 0; j < row.getChildCount(); j++) {
                                if (row.getChildAt(j) instanceof ReservationCheckBox) {
                                    if (((ReservationCheckBox) row.getChildAt(j)).isEnabled()) {
                                        ((ReservationCheckBox) row.getChildAt(j)).setChecked(state);
                                    }
                                }
                            }
                        }
                    }
                }
            });

            LinearLayout selectAllRow = new LinearLayout(activity);
            selectAllRow.setBackgroundResource(R.drawable.listview_selector);
            selectAllRow.setLayoutParams(params);
            selectAllRow.setOrientation(LinearLayout.HORIZONTAL);
            selectAllRow.setClickable(true);

            // The label is styled but given no text, so the row shows only the checkbox.
            TextView nm = new TextView(activity);
            ThemeHelper.applyTextStyle(activity, nm, R.style.ListItemText);

            selectAllRow.addView(selectAllBox, check_params);
            selectAllRow.addView(nm, text_params);
            ((LinearLayout) popupView.findViewById(R.id.customlist)).addView(selectAllRow, params);

            Button selectAllSeparator = new Button(activity);
            selectAllSeparator.setBackgroundColor(separator_color);
            ((LinearLayout) popupView.findViewById(R.id.customlist)).addView(selectAllSeparator, list_item_separator_params);
        }

        // Rows follow the order of ids; ids with no customer record are skipped by the continue,
        // together with their separator.
        for (Object idObj : ids) {
            long customerId = (Long) idObj;
            LinearLayout customerRow = new LinearLayout(activity);
            customerRow.setBackgroundResource(R.drawable.listview_selector);
            customerRow.setOrientation(LinearLayout.HORIZONTAL);
            customerRow.setClickable(true);

            ContentValues customer = AppointmentNotifier.getCustomer(customerId, activity, dbHelper);
            if (customer == null) continue;

            String phone = customer.getAsString(activity.getString(R.string.fCld_phone));
            String nm = customer.getAsString(activity.getString(R.string.fCld_firstName));
            if (nm == null) nm = "";
            // The last name is appended only when a first name exists, so a record with first name
            // Ann and last name Lee shows "Ann Lee", while one with no first name shows an empty
            // label.
            if (!nm.isEmpty()) nm += " " + customer.getAsString(activity.getString(R.string.fCld_lastName));

            // bit 1: has phone, bit 2: has e-mail
            int contact_status = 0;
            // A customer with a phone but an empty e-mail gets status 1, one with both gets 3.
            if (!customer.getAsString(activity.getString(R.string.fCld_phone)).isEmpty()) {
                contact_status |= 1;
            }
            if (!customer.getAsString(activity.getString(R.string.fCld_email)).isEmpty()) {
                contact_status |= 2;
            }

            TextView nameView = new TextView(activity);
            ThemeHelper.applyTextStyle(activity, nameView, R.style.ListItemText);
            nameView.setSingleLine();
            int color = ThemeHelper.resolveColor(activity, R.attr.ab_dialog_heading);
            nameView.setTextColor(color);

            // Two leading spaces keep the name off the left edge of the row.
            nameView.setText("  " + nm);
            nameView.setPadding(0,
                    activity.getResources().getDimensionPixelSize(R.dimen.margin_between_text),
                    activity.getResources().getDimensionPixelSize(R.dimen.right_margin_text),
                    activity.getResources().getDimensionPixelSize(R.dimen.margin_between_text));

            // With method 2 the name takes at least 73 percent of popup_scroller_width, otherwise
            // 70 percent, so a 300px scroller gives 219px or 210px.
            if (method == 2) {
                nameView.setMinWidth((int) (activity.getResources().getDimensionPixelSize(R.dimen.popup_scroller_width) * 0.73f));
            } else {
                nameView.setMinWidth((int) (activity.getResources().getDimensionPixelSize(R.dimen.popup_scroller_width) * 0.7f));
            }
            nameView.setGravity(Gravity.CENTER);

            // Multi-select row: a checkbox carrying the customer id, then the name.
            if (method == 2 && ids.size() > 1) {
                ReservationCheckBox customerBox = new ReservationCheckBox(activity, customerId);
                customerBox.setButtonDrawable(checkbox);
                customerBox.setChecked(false);
                customerBox.setSingleLine();
                customerBox.setText("");
                customerBox.setPadding(0,
                        activity.getResources().getDimensionPixelSize(R.dimen.right_margin_text), 0,
                        activity.getResources().getDimensionPixelSize(R.dimen.right_margin_text));
                // The row itself is made non-clickable so taps are handled by the checkbox rather
                // than the row selector.
                customerRow.setClickable(false);

                // The box is dimmed and disabled when the mode needs a contact the customer lacks:
                // mode 3 with status 1 gives (1 & 2) == 0, which disables it. Disabled boxes get
                // no listener and are skipped by select-all.
                if ((timeline_mode == 3 && (contact_status & 2) == 0) ||
                        (timeline_mode == 4 && (contact_status & 1) == 0)) {
                    customerBox.setAlpha(0.6f);
                    nameView.setAlpha(0.6f);
                    customerBox.setEnabled(false);
                } else {
                    customerBox.setAlpha(1.0f);
                    nameView.setAlpha(1.0f);
                    customerBox.setEnabled(true);
                    // After any change, rescans every checkbox, the select-all one included, and
                    // enables the send button only if at least one is checked.
                    customerBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton rb, boolean state) {
                            boolean found = false;
                            for (int i = 0; i < ((LinearLayout) dialogView.findViewById(R.id.customlist)).getChildCount(); i++) {
                                if (((LinearLayout) dialogView.findViewById(R.id.customlist)).getChildAt(i) instanceof LinearLayout) {
                                    LinearLayout row = (LinearLayout) ((LinearLayout) dialogView.findViewById(R.id.customlist)).getChildAt(i);
                                    for (int j = 0; j < row.getChildCount(); j++) {
                                        if (row.getChildAt(j) instanceof ReservationCheckBox) {
                                            if (((ReservationCheckBox) row.getChildAt(j)).isChecked()) {
                                                found = true;
                                                // The break leaves only the inner loop; later rows
                                                // are still scanned, which does not change the
                                                // result.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            // The send button starts disabled with the dark icon; this listener is
                            // what switches it on and off.
                            ImageButton send = dialogView.findViewById(R.id.sendemail);
                            if (found == true) {
                                send.setEnabled(true);
                                send.setImageResource(ThemeHelper.resolveResourceId(activity, R.attr.ab_icon_save));
                            } else {
                                send.setEnabled(false);
                                send.setImageResource(R.drawable.icon_send_dark);
                            }
                        }
                    });
                }
                customerRow.addView(customerBox, check_params);
                customerRow.addView(nameView, text_params);
                ((LinearLayout) popupView.findViewById(R.id.customlist)).addView(customerRow, params);
            } else if (method == 2 && ids.size() == 1) {
                // Single-customer sending: no checkboxes and no send button use, because tapping
                // the row sends straight away.
                ImageView icon = new ImageView(activity);
                if (timeline_mode == 3) {
                    icon.setImageResource(ThemeHelper.resolveResourceId(activity, R.attr.ab_icon_customer_mail));
                } else if (timeline_mode == 4) {
                    icon.setImageResource(ThemeHelper.resolveResourceId(activity, R.attr.ab_icon_customer_sms));
                }
                customerRow.addView(icon, icon_params);
                customerRow.addView(nameView, text_params);

                final String customerPhone = phone;
                customerRow.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Mode 4 sends an SMS to this customer's phone. buildShareMessage takes
                        // the names from this one record, since ids has exactly one entry.
                        if (timeline_mode == 4) {
                            PhoneIntents.sendSms(
                                    activity,
                                    customerPhone,
                                    buildShareMessage(dialogView, activity, ids, cv, dbHelper));
                        } else if (timeline_mode == 3) {
                            String message = buildShareMessage(dialogView, activity, ids, cv, dbHelper);
                            // An empty message ends the tap without opening mail and without
                            // dismissing the popup.
                            if (message == null || message.isEmpty()) return;

                            // The address is read from the customer record captured when the row
                            // was built.
                            String custmail = customer.getAsString(activity.getString(R.string.fCld_email));
                            String[] emailArray = new String[]{custmail};

                            Intent mailIntent = new Intent(Intent.ACTION_SEND);
                            mailIntent.putExtra(Intent.EXTRA_EMAIL, emailArray);
                            // The subject is a fixed literal; only the body comes from the
                            // template.
                            mailIntent.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
                            mailIntent.putExtra(Intent.EXTRA_TEXT, message);
                            // The message/rfc822 type limits the chooser to apps that handle
                            // e-mail.
                            mailIntent.setType("message/rfc822");
                            activity.startActivity(Intent.createChooser(mailIntent,
                                    activity.getString(R.string.timeline_interval_customer_email)));
                        }
                        // Reached after an SMS, after a mail chooser, or for any other mode, where
                        // the tap only closes the popup.
                        popupWindow.dismiss();
                    }

                });
                ((LinearLayout) popupView.findViewById(R.id.customlist)).addView(customerRow, params);
            }
            else if (method == 1) {
                // Method 1 row: an icon chosen by vId, then the name. The tap action depends on
                // which view opened the popup.
                ImageView icon = new ImageView(activity);
                // The row stays active in mode 5 or when the customer has a phone; otherwise it is
                // dimmed and disabled, and a disabled row does not deliver taps even if a listener
                // is set below.
                if ((timeline_mode == 5) || (contact_status & 1) != 0) {
                    icon.setAlpha(1.0f);
                    nameView.setAlpha(1.0f);
                    customerRow.setEnabled(true);
                } else {
                    icon.setAlpha(0.6f);
                    nameView.setAlpha(0.6f);
                    customerRow.setEnabled(false);
                }

                // From the contact button, tapping opens the contact dialog with the phone and the
                // name. A row without a phone gets no listener.
                if (vId == R.id.rsvmenu_rsrccontactbutton ||
                        vId == R.id.custom_show_emails_long) {
                    // The contact branch always shows the e-mail icon, whatever the customer's
                    // contact status.
                    icon.setImageResource(R.drawable.icon_email);
                    final String customerPhone = phone;
                    final String customerName = nm;

                    // The listener is added only when bit 1 (phone) is set.
                    if ((contact_status & 1) != 0) {
                        customerRow.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                popupWindow.dismiss();
                                ContactDialogs.showContactDialog(activity, customerPhone, customerName);
                            }

                        });

                    }
                } else if (vId == R.id.custom_show_calls ||
                        vId == R.id.custom_show_calls_long ||
                        vId == 2131296461 ||
                        vId == 2131296462) {
                    // Dial branch for four view ids: the icon comes from the theme, and tapping
                    // dials the phone only when bit 1 is set.
                    icon.setImageResource(ThemeHelper.resolveResourceId(activity, R.attr.ab_icon_call));
                    final String customerPhone = phone;
                    if ((contact_status & 1) != 0) {
                        customerRow.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                popupWindow.dismiss();
                                PhoneIntents.dialNumber(activity, customerPhone);
                            }

                        });
                    }
                } else if (vId == R.id.button_mailRsv ||
                        vId == R.id.custom_question_calls_long) {
                    // Opens ActTimeLine for this customer with no contact check, so every enabled
                    // row gets the listener.
                    icon.setImageResource(ThemeHelper.resolveResourceId(activity, 2130968910));
                    final long personId = customerId;
                    customerRow.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();

                            Intent timelineIntent = new Intent(activity, ActTimeLine.class);
                            // The customer id travels as the Long extra "pi", and the result comes
                            // back to the activity under the fixed request code.
                            timelineIntent.putExtra("pi", new Long(personId));
                            activity.startActivityForResult(timelineIntent, 19492);
                        }

                    });

                }
                // The icon comes before the name. When vId matches no branch, the icon has no
                // image and the row has no listener.
                customerRow.addView(icon, icon_params);
                customerRow.addView(nameView, text_params);
                ((LinearLayout) popupView.findViewById(R.id.customlist)).addView(customerRow, params);
            }

            // A separator follows every customer row that passed the record check, using the
            // separator colour chosen above.
            Button rowSeparator = new Button(activity);
            rowSeparator.setBackgroundColor(separator_color);
            ((LinearLayout) popupView.findViewById(R.id.customlist)).addView(rowSeparator, list_item_separator_params);

        }

        // Only method 2 wires the send button; in the other cases it was hidden during header
        // setup or keeps no action.
        if (method == 2) {
            ImageButton send = dialogView.findViewById(R.id.sendemail);
            send.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The popup closes first, so it disappears even if nothing is sent; dialogView
                    // still lets the checkbox state be read afterwards.
                    popupWindow.dismiss();

                    // Stops when no checked box resolves to a customer.
                    if (countCheckedItems(dialogView, activity, dbHelper) == 0) return;

                    String message = buildShareMessage(dialogView, activity, ids, cv, dbHelper);
                    if (timeline_mode == 3) {
                        // All checked addresses go into one comma-joined element of the
                        // EXTRA_EMAIL array, for example a single element "x,y" for two customers.
                        String custmail = collectCheckedFields(dialogView, activity, dbHelper, timeline_mode);
                        // Fewer than four characters after trimming, such as an empty join, ends
                        // without sending.
                        if (custmail.trim().length() < 4) {
                            popupWindow.dismiss();
                            return;
                        }
                        Intent mailIntent = new Intent(Intent.ACTION_SEND);
                        String[] emailArray = new String[1];
                        emailArray[0] = custmail;
                        mailIntent.putExtra(Intent.EXTRA_EMAIL, emailArray);
                        mailIntent.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
                        mailIntent.putExtra(Intent.EXTRA_TEXT, message);
                        mailIntent.setType("message/rfc822");
                        activity.startActivity(Intent.createChooser(mailIntent,
                                activity.getString(R.string.timeline_interval_customer_email)));
                    } else if (timeline_mode == 4) {
                        // Phones of the checked customers are joined with commas into one
                        // recipient string for the SMS.
                        String custphone = collectCheckedFields(dialogView, activity, dbHelper, timeline_mode);
                        if (custphone.trim().length() < 4) {
                            popupWindow.dismiss();
                            return;
                        }
                        // The same template message is used for every recipient.
                        PhoneIntents.sendSms(activity, custphone, message);
                    }

                }

            });
            // The button starts disabled until a checkbox listener enables it. In the
            // single-customer case it stays disabled, because that row sends on its own.
            send.setEnabled(false);
            send.setImageResource(R.drawable.icon_send_dark);
        }

        // Shown last, once the list is complete, anchored to the given view and styled with the
        // current theme index.
        builder.show(activity,
                anchor,
                ThemeHelper.getThemeIndex(activity));
    }

}
