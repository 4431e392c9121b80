/*
 * Builds a screen that picks SMS recipients in one of five list modes and sends one text to all of
 * them. Each populate method clears and refills two parallel LinearLayouts: contacts_list gets one
 * ReservationCheckBox per row, and details_content gets the matching description row. Both
 * additions are posted through handler, so the two lists receive rows in the same order. Checking
 * a box runs the mode's update logic, which rescans every checked box, puts the linked patients
 * with a usable phone into selectedIds and shows their count in new_sent_count. The shared
 * listening flag turns these listeners off while code changes checkboxes itself, and the send
 * button joins the selected phones with commas and hands them to PhoneIntents.sendSms.
 */
package gmin.app.reservations.dds2.free;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import app.absence.AbsenceEntry;
import app.absence.AbsenceQuery;
import app.absence.AppointmentNotifier;
import app.absence.AppointmentQuery;
import app.absence.ColorMapLoader;
import app.absence.DatabaseHelper;
import app.absence.DateFormatter;
import app.absence.PhoneIntents;
import app.absence.PopupHelper;
import app.absence.ServicePicker;
import app.absence.ServiceQuery;
import app.absence.StorageManager;
import app.absence.ThemeHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;


/**
 * The screen's state lives in fields shared by all its methods. The list mode is in currentMode,
 * the date range in startMillis and endMillis, the recipients in selectedIds, and the listener
 * guard in listening.
 */
public class MassMessageActivity2 extends androidx.activity.ComponentActivity {
    /**
     * Points at this activity; the anonymous listeners and callbacks use it wherever a Context or
     * findViewById is needed.
     */
    androidx.activity.ComponentActivity context = this;
    StorageManager settings = null;
    /**
     * Opened in onCreate and closed in onDestroy; every query in this class goes through it, so no
     * list or selection method may run outside that span.
     */
    DatabaseHelper database = null;
    ContentValues settingValues = null;
    /**
     * Created in onCreate on the main thread. The populate methods post their row additions and
     * the select-all bar to it, so those views appear only after the current call has returned.
     */
    Handler handler = null;
    /**
     * Holds the patient ids (as Long) of the current recipients. Each update method and the
     * reservation row listener clear it and rebuild it without duplicates, and sendToSelected
     * reads it to collect phone numbers.
     */
    ArrayList selectedIds = new ArrayList();
    /**
     * Both stay -1 until onCreate loads the saved range. The start is stored as 00:00 of its day
     * and the end as 23:59 of its day.
     */
    long startMillis = -1, endMillis = -1;
    // currentMode: 1-colour groups, 2-contacts, 3-statuses, 4-all reservations, 5-reservations of one service
    int pickerButtonId = -1, modeDate = 1, modeGroups = 2, sendMode = modeDate, modeAll = 1, modeSession = 2, modeContact = 3, modeStatus = 4, modeMessage = 5, filterGroups = 1, filterSessions = 2,
            currentMode = 3;
    /**
     * Stays -9999L until onCreate finds a service that is not hidden. In mode 4, populateReservations
     * passes this same value in place of a service id.
     */
    long selectedServiceId = -9999L;

    final String sentAction = "SMS_SENT";
    /**
     * Set by sendMessage: null at the start of a send and 0 once the text has been handed to
     * sendSms.
     */
    Integer sendResult = null;

    /**
     * Built once in onCreate and reused for every row, so no populate method may run before
     * onCreate has assigned them.
     */
    private LinearLayout.LayoutParams textParams = null, fullParams = null, groupParams = null, itemParams = null, checkParams = null, iconParams = null;
    private LinearLayout.LayoutParams checkboxParams = null;

    /**
     * The colour fields are static, so each onCreate overwrites values shared by every instance of
     * this activity. populateReservations reads the date, duration, contact, service, summary and
     * message colours for its row texts.
     */
    static int accentColor;
    static int dividerColor;
    static int selectionColor;
    static int primaryColor;
    static int labelColor;
    static int dateColor;
    static int durationColor;
    static int contactColor;
    static int serviceColor;
    static int summaryColor;
    static int messageColor;

    /**
     * Guard flag: while it is false, every checkbox listener in this class returns at once. Code
     * that changes checkboxes itself sets it to false first and back to true afterwards, so those
     * changes don't rebuild the selection or re-enter the select-all loop.
     */
    boolean listening = true;

    @Override
    protected void onDestroy() {
        // After the superclass call, this closes the helper opened in onCreate. The null test
        // covers an activity destroyed before onCreate assigned it.
        super.onDestroy();

        if (database != null) {
            database.close();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-applies the frame to the root view after a configuration change, the same call
        // onCreate makes right after setContentView.
        ThemeHelper.applyFrame(context, R.id.activity_root);
    }

    /**
     * Receives the chosen day from DatePickerAct. A result other than RESULT_OK, or data lacking
     * any of y, m and d, changes nothing. pickerButtonId, set by the button that opened the
     * picker, chooses which end of the range is set; any value other than start_date updates the
     * end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        if (resultCode != android.app.Activity.RESULT_OK) {
            return;
        }

        if (data.hasExtra("y") && data.hasExtra("m") && data.hasExtra("d")) {
            Calendar calendar = Calendar.getInstance();
            // The seconds are cleared here; each branch below then sets the hour and minute for
            // its end of the range.
            calendar.set(Calendar.SECOND, 0);

            if (pickerButtonId == R.id.start_date) {
                calendar.set(Calendar.YEAR, data.getExtras().getInt("y"));
                calendar.set(Calendar.MONTH, data.getExtras().getInt("m"));
                calendar.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);

                startMillis = calendar.getTimeInMillis();

                // Saving here lets the next onCreate restore the same start through
                // getSavedDateMillis. The button then shows the day of month, short month name and
                // year.
                ScheduleListBuilder.saveDateMillis(getApplicationContext(), true, startMillis);
                ((Button) findViewById(R.id.start_date)).setText(String.format(Locale.getDefault(), "%te %tb %tY", calendar, calendar, calendar));
            } else {
                calendar.set(Calendar.YEAR, data.getExtras().getInt("y"));
                calendar.set(Calendar.MONTH, data.getExtras().getInt("m"));
                calendar.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
                // The end is pinned to 23:59 of the chosen day.
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);

                endMillis = calendar.getTimeInMillis();

                ScheduleListBuilder.saveDateMillis(getApplicationContext(), false, endMillis);
                ((Button) findViewById(R.id.end_date)).setText(String.format(Locale.getDefault(), "%te %tb %tY", calendar, calendar, calendar));
            }

            // The list is rebuilt with the new range for modes 2 to 5. The group list of mode 1
            // and updateGroupSelection never read the range, so that list is left as it is.
            if (currentMode == 2) {
                populateContacts();
            } else if (currentMode == 3) {
                populateStatuses();
            } else if (currentMode == 4) {
                // Mode 4 passes -9999L as the service filter, the same value modeCallback passes
                // when it switches to this mode.
                populateReservations(-9999L);
            } else if (currentMode == 5) {
                populateReservations(selectedServiceId);
            }
        }
    }

    /**
     * Applies the theme and colours, restores the saved text and date range, and wires every
     * button. It then preselects a service and fills the group list. populateGroups runs last
     * because it needs the handler, database and layout params assigned above it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeHelper.applyTheme(context);

        accentColor = ThemeHelper.resolveColor(context,R.attr.windowTitleBackgroundColor);

        dividerColor = ThemeHelper.resolveColor(context,R.attr.tabSelectedColor);
        selectionColor = ThemeHelper.resolveColor(context,R.attr.tabUnselectedTextColor);

        primaryColor = ThemeHelper.resolveColor(context,R.attr.windowTitleBackgroundColor);
        labelColor = ThemeHelper.resolveColor(context,R.attr.menuTextSelectedColor);
        dateColor = ThemeHelper.resolveColor(context,R.attr.menuTextPressedColor);
        durationColor = ThemeHelper.resolveColor(context,R.attr.menuTextColor);
        contactColor = ThemeHelper.resolveColor(context,R.attr.windowTitleTextColor);
        serviceColor = ThemeHelper.resolveColor(context,R.attr.menuTextSecondaryColor);
        summaryColor = ThemeHelper.resolveColor(context,R.attr.menuTextSummaryColor);
        messageColor = ThemeHelper.resolveColor(context,R.attr.menuDisabledColor);

        // Window features have to be requested before setContentView adds content, so this call
        // must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.mass_message2);
        ThemeHelper.applyFrame(context, R.id.activity_root);

        settings = new StorageManager(getApplicationContext());
        settingValues = StorageManager.readSettings(getApplicationContext());
        database = new DatabaseHelper(getApplicationContext());
        handler = new Handler();

        settingValues.getAsString(getResources().getString(R.string.column_settings_settings));

        // The saved mass text is a template. The company tag becomes the entity setting, and both
        // patient name tags are removed because the same text goes to every recipient in a single
        // send.
        String text = settings.getValue(context.getString(R.string.kex_mass_text));
        text = text.replace(context.getString(R.string.pref_general_company), settings.getValue(context.getString(R.string.setting_entity)));
        text = text.replace(context.getString(R.string.tag_patient_name1), "");
        text = text.replace(context.getString(R.string.tag_patient_name2), "");

        ((EditText) findViewById(R.id.new_mass_text)).setText(text);

        Calendar calendar = Calendar.getInstance();
        // startMillis is restored from ScheduleListBuilder before the button text is formatted
        // from it, so the picker listener below always starts from a loaded value.
        calendar.setTimeInMillis(startMillis = ScheduleListBuilder.getSavedDateMillis(getApplicationContext(), true));
        ((Button) findViewById(R.id.start_date)).setText(String.format(Locale.getDefault(), "%te %tb %tY", calendar, calendar, calendar));
        // Opens DatePickerAct at the current start day and records in pickerButtonId which button
        // asked. onActivityResult uses that id, not the request code, to decide which end of the
        // range to set.
        findViewById(R.id.start_date).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(startMillis);

                pickerButtonId = view.getId();

                android.content.Intent intent = new android.content.Intent(getApplicationContext(), DatePickerAct.class);
                intent.putExtra("svi", R.id.start_date);
                intent.putExtra("y", calendar.get(Calendar.YEAR));
                intent.putExtra("m", calendar.get(Calendar.MONTH));
                intent.putExtra("d", calendar.get(Calendar.DAY_OF_MONTH));

                // The request code comes from resources; onActivityResult tells the two buttons
                // apart only through pickerButtonId.
                startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.sync_request_code));
            }
        });

        // The end is restored the same way, reusing the Calendar that held the start.
        calendar.setTimeInMillis(endMillis = ScheduleListBuilder.getSavedDateMillis(getApplicationContext(), false));
        ((Button) findViewById(R.id.end_date)).setText(String.format(Locale.getDefault(), "%te %tb %tY", calendar, calendar, calendar));
        // Same picker flow as the start button, with the end day as the picker's initial value.
        findViewById(R.id.end_date).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(endMillis);

                pickerButtonId = view.getId();

                android.content.Intent intent = new android.content.Intent(getApplicationContext(), DatePickerAct.class);
                intent.putExtra("svi", R.id.end_date);
                intent.putExtra("y", calendar.get(Calendar.YEAR));
                intent.putExtra("m", calendar.get(Calendar.MONTH));
                intent.putExtra("d", calendar.get(Calendar.DAY_OF_MONTH));

                startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.sync_request_code));
            }
        });

        // The mode popup reports the chosen item to modeCallback through msg.arg1.
        findViewById(R.id.send_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupHelper.showPopup(context, v, context.getString(R.string.tag_submode), modeCallback);
            }
        });

        // preselect the first service that is not hidden
        ArrayList services = ServiceQuery.getServices(context, database);
        // If every service is hidden or none exists, selectedServiceId stays -9999L and the button
        // keeps its layout text.
        if (services != null) {
            Iterator i = services.iterator();
            while (i.hasNext()) {
                AbsenceEntry serviceEntry = (AbsenceEntry) i.next();
                if (serviceEntry.getValues().getAsInteger(getString(R.string.column_services_hidden)) != 0) {
                    continue;
                }
                selectedServiceId = serviceEntry.getId();
                ((Button) findViewById(R.id.mass_group)).setText("" + serviceEntry.getValues().getAsString(getApplicationContext().getResources().getString(R.string.column_services_title)));

                break;
            }
        }
        // The service picker returns the chosen service id to serviceCallback in msg.obj.
        findViewById(R.id.mass_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServicePicker.showServicePicker(context, v, database, serviceCallback);
            }
        });

        ((TextView) findViewById(R.id.new_sent_count)).setText("0");


        // post message

        findViewById(R.id.send_mass_message).setOnClickListener(new View.OnClickListener() {
            // Three checks run in order: SMS support, then a non-empty selectedIds, then
            // sendToSelected, which also rejects a zero count or a blank text.
            public void onClick(View view) {
                if (!PhoneIntents.isSmsCapable(context)) {
                    ThemeHelper.showToast(context, context.getString(R.string.msg_no_sms));
                } else {
                    if( (selectedIds == null) || (selectedIds.size() == 0) ) {
                        ThemeHelper.showToast(context, context.getString(R.string.KEY_NO_SELECTION));
                    } else {
                        sendToSelected();
                    }
                }
            }
        });

        // Leaves with RESULT_CANCELED and an empty Intent; nothing is sent.
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        });

        // The service bar starts hidden; only populateReservations in mode 5 shows it.
        findViewById(R.id.group_submode).setVisibility(View.GONE);

        // layout params for the list rows
        fullParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        fullParams.setMargins(0, 0, 0, 0);
        fullParams.gravity = Gravity.CENTER_VERTICAL;

        textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        textParams.setMargins(0, 0, 0, 0);
        textParams.gravity = Gravity.CENTER_VERTICAL;

        // Checkbox rows in contacts_list use this height and detail rows in details_content use
        // the same dp_space6 height (itemParams below). As a result, row n of one list lines up
        // with row n of the other.
        groupParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (getResources().getDimensionPixelSize(R.dimen.dp_space6) * 1.0f));
        groupParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.dp_space_title_icon), 0);
        groupParams.gravity = Gravity.CENTER_VERTICAL;

        itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (getResources().getDimensionPixelSize(R.dimen.dp_space6) * 1.0f));
        itemParams.setMargins(0, 0, 0, 0);
        itemParams.gravity = Gravity.CENTER_VERTICAL;

        // One pixel wide: the filler CheckBox at the start of each detail row is laid out with
        // this width.
        checkParams = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.WRAP_CONTENT);
        checkParams.setMargins(0, 0, 0, 0);
        checkParams.gravity = Gravity.CENTER_VERTICAL;

        // Sets the size of the icon view in each reservation row; its right margin is twice
        // dp_space_icon_margin.
        iconParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.dp_icon_width), getResources().getDimensionPixelSize(R.dimen.dp_icon_height));
        iconParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dp_space1), 0, getResources().getDimensionPixelSize(R.dimen.dp_space_icon_margin)*2, 0);
        iconParams.gravity = Gravity.CENTER_VERTICAL;

        checkboxParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        checkboxParams.gravity = Gravity.CENTER_VERTICAL;
        // The left margin is 73% of dp_space_checkbox, cut down to whole pixels; for example, 30
        // px gives 21.9, which becomes 21.
        checkboxParams.setMargins((int) (getResources().getDimensionPixelSize(R.dimen.dp_space_checkbox) * 0.73f), 0, 0, 0);

        ((CheckBox) context.findViewById(R.id.global_contact_mass)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!listening) {
                    return;
                }

                // Select-all: every ReservationCheckBox in contacts_list is set to the new state
                // with listening off, so no row listener rebuilds the selection once per row.
                listening = false;

                int all = ((LinearLayout) findViewById(R.id.contacts_list)).getChildCount();

                int pos = 0;
                while (pos < all) {

                    ViewGroup viewGroup = (LinearLayout) ((LinearLayout) findViewById(R.id.contacts_list)).getChildAt(pos);
                    int childPos = 0;
                    while (childPos < viewGroup.getChildCount()) {
                        if ((viewGroup.getChildAt(childPos) instanceof ReservationCheckBox)) {
                            // the last checkbox is toggled with listening on, so the selection count is rebuilt once
                            if(pos == (all-1) ) {
                                ((ReservationCheckBox) viewGroup.getChildAt(childPos)).setChecked(!isChecked);

                                // Flipping to !isChecked first forces a real state change on the
                                // next setChecked, because a CompoundButton notifies its listener
                                // only when the state changes. That one row listener then rebuilds
                                // selectedIds and the count for the whole list.
                                listening = true;

                                ((ReservationCheckBox) viewGroup.getChildAt(childPos)).setChecked(isChecked);
                            } else {
                                ((ReservationCheckBox) viewGroup.getChildAt(childPos)).setChecked(isChecked);
                            }
                        }
                        ++childPos;
                    }
                    ++pos;
                }
            }
        });

        // currentMode starts at 3 in its field, but populateGroups sets it to 1, so the group list
        // is the one shown first.
        populateGroups();
    }

    /**
     * Maps the popup item id in msg.arg1 to a mode and rebuilds that mode's list. An unknown id
     * leaves the mode and the list as they are. Every branch reports the message as handled.
     */
    android.os.Handler.Callback modeCallback = new android.os.Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                case R.id.submode_groups: {
                    currentMode = 1;
                    populateGroups();
                    break;
                }
                case R.id.submode_contact: {
                    currentMode = 2;
                    populateContacts();
                    break;
                }
                // Mode 5 reuses selectedServiceId, which is still -9999L if onCreate found no
                // visible service and the picker was never used.
                case R.id.submode_service: {
                    currentMode = 5;
                    populateReservations(selectedServiceId);
                    break;
                }
                // The message item selects mode 4: all reservations in the range, with no service
                // filter.
                case R.id.submode_message: {
                    currentMode = 4;
                    populateReservations(-9999L);
                    break;
                }
                case R.id.submode_status: {
                    currentMode = 3;
                    populateStatuses();
                    break;
                }
                default: {
                    return true;
                }
            }

            return true;
        }
    };

    /**
     * Result of the service picker: msg.obj must be a Long service id. An id with no service row
     * only updates selectedServiceId.
     */
    android.os.Handler.Callback serviceCallback = new android.os.Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            selectedServiceId = (Long) msg.obj;

            ContentValues serviceValues = ServiceQuery.getService(selectedServiceId, context, database);
            if (serviceValues == null) {
                return true;
            }

            ((Button) findViewById(R.id.mass_group)).setText("" + serviceValues.getAsString(getApplicationContext().getResources().getString(R.string.column_services_title)));

            // A colour of -1 switches the button to the border_fill drawable and forces white
            // text. Any other value becomes the background colour, and the stored text colour is
            // kept.
            int color = serviceValues.getAsInteger(getString(R.string.column_services_color));
            int text_color = serviceValues.getAsInteger(getString(R.string.column_services_text));

            if (color == -1) {
                findViewById(R.id.mass_group).setBackgroundResource(R.drawable.border_fill);
                text_color = Color.WHITE;
            } else {
                findViewById(R.id.mass_group).setBackgroundColor(color);
            }

            ((TextView) findViewById(R.id.mass_group)).setTextColor(text_color);

            // currentMode is not changed here. The list is rebuilt with this service as the
            // filter, and populateReservations repeats the button styling when the mode is 5.
            populateReservations(selectedServiceId);
            return true;
        }
    };

    /**
     * Lists each colour group whose listed flag is non-zero, each with a ReservationCheckBox
     * carrying the group's id. Checking a box makes updateGroupSelection select every patient
     * whose group column matches. Old rows and the count are cleared first, and the date bar is
     * hidden because this mode never reads the range.
     */
    private void populateGroups() {
        currentMode = 1;
        updateModeButton();

        findViewById(R.id.global_contact_subbar_mass).setVisibility(View.GONE);
        ((android.widget.LinearLayout) findViewById(R.id.contacts_list)).removeAllViews();
        ((android.widget.LinearLayout) findViewById(R.id.details_content)).removeAllViews();

        findViewById(R.id.group_submode).setVisibility(View.GONE);
        findViewById(R.id.date_submode).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.new_sent_count)).setText("0");

        // A null result returns with both lists empty and the select-all bar hidden; the
        // select-all box is not reset on this path.
        ArrayList contactGroups = ColorMapLoader.loadGroups(context, database);
        if (contactGroups == null) {
            return;
        }

        // Resolved once per call and given to every checkbox of this list.
        int drawableId = ThemeHelper.resolveResourceId(context, R.attr.checkboxDrawable);

        Iterator iterator = contactGroups.iterator();
        while (iterator.hasNext()) {
            AbsenceEntry groupEntry = (AbsenceEntry) iterator.next();
            ContentValues colorValues = groupEntry.getValues();

            // Groups with listed equal to 0 get no row in either list, so the two lists stay
            // aligned.
            if (colorValues.getAsInteger(getString(R.string.column_colors_listed)) == 0) {
                continue;
            }

            final int colorIndex = colorValues.getAsInteger(context.getString(R.string.column_colors_index));
            // The label is the reservation text followed directly by the description, with no
            // separator; "A" and "B" give "AB".
            final String text = colorValues.getAsString(context.getString(R.string.column_colors_reservation)) + colorValues.getAsString(context.getString(R.string.column_colors_desc));

            final android.widget.TextView nameText = new TextView(context);

            ThemeHelper.applyTextStyle(context, nameText, R.style.ListItemText);
            nameText.setTextColor(Color.WHITE);

            nameText.setText(text);
            nameText.setMaxLines(1);
            nameText.setEllipsize(TextUtils.TruncateAt.END);
            nameText.setGravity(Gravity.CENTER);

            nameText.setBackgroundResource(ColorMapLoader.getBackgroundResource(context, colorIndex));

            nameText.setPadding(context.getResources().getDimensionPixelSize(R.dimen.dp_space4), context.getResources().getDimensionPixelSize(R.dimen.dp_space1), context.getResources().getDimensionPixelSize(R.dimen.dp_space4), context.getResources().getDimensionPixelSize(R.dimen.dp_space1));

            // The group id rides on the checkbox; updateGroupSelection reads it back through
            // getReservationId.
            final ReservationCheckBox cb = new ReservationCheckBox(context, groupEntry.getId());

            cb.setButtonDrawable(drawableId);
            // Unchecking a row also unchecks the select-all box, with listening off so the
            // select-all listener does not run and undo the other rows.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!MassMessageActivity2.this.listening) {
                        return;
                    }

                    updateGroupSelection();

                    if (!isChecked) {
                        MassMessageActivity2.this.listening = false;
                        ((CheckBox) context.findViewById(R.id.global_contact_mass)).setChecked(false);
                        MassMessageActivity2.this.listening = true;
                    }
                }
            });

            // A plain CheckBox, not a ReservationCheckBox, placed in details_content. It carries
            // no id, and no selection scan reads it, since every scan walks only contacts_list.
            final CheckBox checkBox = new CheckBox(context);
            checkBox.setButtonDrawable(drawableId);
            checkBox.setWidth(1);
            checkBox.setBackgroundColor(1122867);

            final LinearLayout checkRow = new LinearLayout(context);

            checkRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            checkRow.setOrientation(LinearLayout.HORIZONTAL);
            checkRow.setPadding(getResources().getDimensionPixelSize(R.dimen.dp_space_title), 0, getResources().getDimensionPixelSize(R.dimen.dp_space_title), 0);
            checkRow.addView(cb, checkboxParams);


            // Rows are posted rather than added at once. For each entry checkRow is posted before
            // detailRow, and the handler runs posts in order, so both lists gain rows in the same
            // sequence.
            handler.post(new Runnable() {
                public void run() {
                    ((LinearLayout) context.findViewById(R.id.contacts_list)).addView(checkRow, groupParams);
                }
            });

            final LinearLayout detailRow = new LinearLayout(context);

            detailRow.setOrientation(LinearLayout.HORIZONTAL);
            detailRow.addView(checkBox, checkParams);
            detailRow.addView(nameText, fullParams);
            detailRow.setPadding(0, 0, 0, 0);

            handler.post(new Runnable() {
                public void run() {
                    ((android.widget.LinearLayout) context.findViewById(R.id.details_content)).addView(detailRow, itemParams);
                }
            });
        }

        // Shows the select-all bar when the loaded list is non-empty, counted before unlisted
        // groups were skipped.
        if (contactGroups.size() > 0) {
            handler.post(new Runnable() {
                public void run() {
                    MassMessageActivity2.this.findViewById(R.id.global_contact_subbar_mass).setVisibility(View.VISIBLE);
                }
            });
        }

        // Clears the select-all box for the new list. With listening off, its listener returns at
        // once instead of scanning contacts_list.
        listening = false;
        ((CheckBox) context.findViewById(R.id.global_contact_mass)).setChecked(false);
        listening = true;
    }

    /**
     * Lists every employee from AbsenceQuery.getEmployees, each with a ReservationCheckBox holding
     * the employee id. updateContactSelection turns the checked employees into the patients of
     * their reservations inside the date range, so the date bar is shown here.
     */
    private void populateContacts() {
        currentMode = 2;
        updateModeButton();

        findViewById(R.id.global_contact_subbar_mass).setVisibility(View.GONE);
        ((android.widget.LinearLayout) findViewById(R.id.contacts_list)).removeAllViews();
        ((android.widget.LinearLayout) findViewById(R.id.details_content)).removeAllViews();

        findViewById(R.id.group_submode).setVisibility(View.GONE);
        findViewById(R.id.date_submode).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.new_sent_count)).setText("0");

        ArrayList contacts = AbsenceQuery.getEmployees(context, database);
        if (contacts == null) {
            return;
        }

        int drawableId = ThemeHelper.resolveResourceId(context, R.attr.checkboxDrawable);

        Iterator iterator = contacts.iterator();
        while (iterator.hasNext()) {
            AbsenceEntry contactEntry = (AbsenceEntry) iterator.next();
            ContentValues contactValues = contactEntry.getValues();

            // An empty name falls back to the first and last name joined by one space. A first
            // name "A" and last name "B" give "A B"; an empty first name gives just "B".
            String name = contactValues.getAsString(context.getString(R.string.column_contacts_name));
            if (name.isEmpty()) {
                name = contactValues.getAsString(context.getString(R.string.column_contacts_name_first));
                if (!name.isEmpty()) {
                    name += " ";
                }

                name += contactValues.getAsString(context.getString(R.string.column_contacts_name_last));
            }

            final TextView nameText = new TextView(context);

            ThemeHelper.applyTextStyle(context, nameText, R.style.ListItemText);

            // Theme indices below 4 get white text, all others black. updateModeButton switches to
            // white icons only above 4.
            if(ThemeHelper.getThemeIndex(context) < 4) {
                nameText.setTextColor(Color.WHITE);
            } else {
                nameText.setTextColor(Color.BLACK);
            }

            nameText.setText(name);
            nameText.setMaxLines(1);
            nameText.setEllipsize(TextUtils.TruncateAt.END);
            nameText.setGravity(Gravity.CENTER);

            nameText.setPadding(context.getResources().getDimensionPixelSize(R.dimen.dp_space4), context.getResources().getDimensionPixelSize(R.dimen.dp_space1), context.getResources().getDimensionPixelSize(R.dimen.dp_space4), context.getResources().getDimensionPixelSize(R.dimen.dp_space1));


            // The employee id goes on the checkbox; updateContactSelection compares it with each
            // reservation's contact column.
            final ReservationCheckBox cb = new ReservationCheckBox(context, contactEntry.getId());

            cb.setButtonDrawable(drawableId);
            // Same select-all handling as the group rows, with updateContactSelection rebuilding
            // the recipients.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!MassMessageActivity2.this.listening) {
                        return;
                    }

                    updateContactSelection();

                    if (!isChecked) {
                        MassMessageActivity2.this.listening = false;
                        ((CheckBox) context.findViewById(R.id.global_contact_mass)).setChecked(false);
                        MassMessageActivity2.this.listening = true;
                    }
                }
            });

            final android.widget.CheckBox checkBox = new android.widget.CheckBox(context);

            checkBox.setButtonDrawable(drawableId);
            checkBox.setWidth(1);
            checkBox.setBackgroundColor(1122867);

            final android.widget.LinearLayout checkRow = new android.widget.LinearLayout(context);

            checkRow.setLayoutParams(new LinearLayout.LayoutParams( android.widget.TableRow.LayoutParams.WRAP_CONTENT, android.widget.TableRow.LayoutParams.WRAP_CONTENT));
            checkRow.setOrientation(LinearLayout.HORIZONTAL);
            checkRow.setPadding(getResources().getDimensionPixelSize(R.dimen.dp_space_title), 0, getResources().getDimensionPixelSize(R.dimen.dp_space_title), 0);
            checkRow.addView(cb, checkboxParams);

            handler.post(new Runnable() {
                public void run() {
                    ((LinearLayout) context.findViewById(R.id.contacts_list)).addView(checkRow, groupParams);
                }
            });

            final LinearLayout detailRow = new LinearLayout(context);

            detailRow.setOrientation(LinearLayout.HORIZONTAL);
            detailRow.addView(checkBox, checkParams);
            detailRow.addView(nameText, fullParams);
            detailRow.setPadding(0, 0, 0, 0);

            handler.post(new Runnable() {
                public void run() {
                    ((android.widget.LinearLayout) context.findViewById(R.id.details_content)).addView(detailRow, itemParams);
                }
            });
        }

        if (contacts.size() > 0) {
            handler.post(new Runnable() {
                public void run() {
                    MassMessageActivity2.this.findViewById(R.id.global_contact_subbar_mass).setVisibility(View.VISIBLE);
                }
            });
        }

        listening = false;
        ((CheckBox) context.findViewById(R.id.global_contact_mass)).setChecked(false);
        listening = true;
    }

    /**
     * Shows the same listed colour groups as populateGroups, but with the date bar visible.
     * updateStatusSelection matches the checked group ids against each reservation's icon column
     * within the range, instead of against the patients' group column.
     */
    private void populateStatuses() {
        currentMode = 3;
        updateModeButton();

        findViewById(R.id.global_contact_subbar_mass).setVisibility(View.GONE);
        ((android.widget.LinearLayout) findViewById(R.id.contacts_list)).removeAllViews();
        ((android.widget.LinearLayout) findViewById(R.id.details_content)).removeAllViews();

        findViewById(R.id.group_submode).setVisibility(View.GONE);
        findViewById(R.id.date_submode).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.new_sent_count)).setText("0");

        // Same source and filtering as the group list, so the rows look alike; only the selection
        // logic behind the checkboxes differs.
        ArrayList contactGroups = ColorMapLoader.loadGroups(context, database);
        if (contactGroups == null) {
            return;
        }

        int drawableId = ThemeHelper.resolveResourceId(context, R.attr.checkboxDrawable);

        Iterator iterator = contactGroups.iterator();
        while (iterator.hasNext()) {
            AbsenceEntry groupEntry = (AbsenceEntry) iterator.next();
            ContentValues colorValues = groupEntry.getValues();

            if (colorValues.getAsInteger(getString(R.string.column_colors_listed)) == 0) {
                continue;
            }

            final int colorIndex = colorValues.getAsInteger(context.getString(R.string.column_colors_index));
            final String text = colorValues.getAsString(context.getString(R.string.column_colors_reservation)) + colorValues.getAsString(context.getString(R.string.column_colors_desc));

            final android.widget.TextView nameText = new TextView(context);

            ThemeHelper.applyTextStyle(context,nameText, R.style.ListItemText);
            nameText.setTextColor(Color.WHITE);

            nameText.setText(text);
            nameText.setMaxLines(1);
            nameText.setEllipsize(TextUtils.TruncateAt.END);
            nameText.setGravity(Gravity.CENTER);

            nameText.setBackgroundResource(ColorMapLoader.getBackgroundResource(context, colorIndex));

            nameText.setPadding(context.getResources().getDimensionPixelSize(R.dimen.dp_space4), context.getResources().getDimensionPixelSize(R.dimen.dp_space1), context.getResources().getDimensionPixelSize(R.dimen.dp_space4), context.getResources().getDimensionPixelSize(R.dimen.dp_space1));

            // The id stored here is compared with column_reservations_icon in
            // updateStatusSelection.
            final ReservationCheckBox cb = new ReservationCheckBox(context, groupEntry.getId());

            cb.setButtonDrawable(drawableId);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!MassMessageActivity2.this.listening) {
                        return;
                    }

                    updateStatusSelection();

                    if (!isChecked) {
                        MassMessageActivity2.this.listening = false;
                        ((CheckBox) context.findViewById(R.id.global_contact_mass)).setChecked(false);
                        MassMessageActivity2.this.listening = true;
                    }
                }
            });

            final CheckBox checkBox = new CheckBox(context);
            checkBox.setButtonDrawable(drawableId);
            checkBox.setWidth(1);
            checkBox.setBackgroundColor(1122867);

            final LinearLayout checkRow = new LinearLayout(context);

            checkRow.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            checkRow.setOrientation(LinearLayout.HORIZONTAL);
            checkRow.setPadding(getResources().getDimensionPixelSize(R.dimen.dp_space_title), 0, getResources().getDimensionPixelSize(R.dimen.dp_space_title), 0);
            checkRow.addView(cb, checkboxParams);

            handler.post(new Runnable() {
                public void run() {
                    ((LinearLayout) context.findViewById(R.id.contacts_list)).addView(checkRow, groupParams);
                }
            });

            final LinearLayout detailRow = new LinearLayout(context);

            detailRow.setOrientation(LinearLayout.HORIZONTAL);
            detailRow.addView(checkBox, checkParams);
            detailRow.addView(nameText, fullParams);
            detailRow.setPadding(0, 0, 0, 0);

            handler.post(new Runnable() {
                public void run() {
                    ((android.widget.LinearLayout) context.findViewById(R.id.details_content)).addView(detailRow, itemParams);
                }
            });
        }

        if (contactGroups.size() > 0) {
            handler.post(new Runnable() {
                public void run() {
                    MassMessageActivity2.this.findViewById(R.id.global_contact_subbar_mass).setVisibility(View.VISIBLE);
                }
            });
        }

        listening = false;
        ((CheckBox) context.findViewById(R.id.global_contact_mass)).setChecked(false);
        listening = true;
    }

    /**
     * Lists reservations from AppointmentQuery in the date range, filtered by serviceFilter. Each
     * row shows the icon, the service (not in mode 5), start, duration, contact, linked patients
     * and text. Its row listener rebuilds selectedIds from the patients linked to every checked
     * reservation.
     */
    private void populateReservations(long serviceFilter) {
        updateModeButton();

        findViewById(R.id.global_contact_subbar_mass).setVisibility(View.GONE);
        ((android.widget.LinearLayout) findViewById(R.id.contacts_list)).removeAllViews();
        ((android.widget.LinearLayout) findViewById(R.id.details_content)).removeAllViews();

        ((TextView) findViewById(R.id.new_sent_count)).setText("0");

        // The date bar is shown for both reservation modes.
        findViewById(R.id.date_submode).setVisibility(View.VISIBLE);

        // In mode 5 the service button is restyled the same way serviceCallback does it. A missing
        // or empty service row ends the method here, with both lists already cleared.
        if (currentMode == 5) {
            ContentValues serviceValues = ServiceQuery.getService(selectedServiceId, context, database);

            if ((serviceValues == null) || (serviceValues.size() == 0)) {
                return;
            }

            ((Button) findViewById(R.id.mass_group)).setText(serviceValues.getAsString(getString(R.string.column_services_title)));

            int color = serviceValues.getAsInteger(getString(R.string.column_services_color));
            int text_color = serviceValues.getAsInteger(getString(R.string.column_services_text));

            if (color == -1) {
                findViewById(R.id.mass_group).setBackgroundResource(R.drawable.border_fill);
                text_color = Color.WHITE;
            } else {
                findViewById(R.id.mass_group).setBackgroundColor(color);
            }

            ((TextView) findViewById(R.id.mass_group)).setTextColor(text_color);

            // The service bar is visible only in mode 5; mode 4 hides it.
            findViewById(R.id.group_submode).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.group_submode).setVisibility(View.GONE);
        }


        // The range and the row limit from resources go into the query; each returned row is still
        // tested for overlap below.
        ArrayList reservations = AppointmentQuery.queryAppointments(true, -9999L, serviceFilter, context, database, startMillis, endMillis, context.getResources().getInteger(R.integer.query_limit));
        if (reservations == null) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        // Lookup maps built once per call: contact id to name, service id to name, and icon id to
        // background resource.
        HashMap contactNames = AbsenceQuery.getNameMap(context, database);
        HashMap services = ServiceQuery.getNameMap(context, database);

        int drawableId = ThemeHelper.resolveResourceId(context, R.attr.checkboxDrawable);
        HashMap icons = ColorMapLoader.getBackgroundMap(context, database);

            Iterator iterator = reservations.iterator();
            while (iterator.hasNext()) {
                AbsenceEntry reservationEntry = (AbsenceEntry) iterator.next();
                ContentValues reservationValues = reservationEntry.getValues();

                long reservationStart = reservationValues.getAsLong(context.getString(R.string.column_reservations_start));
                // Keeps any reservation that overlaps the range; it is dropped only if it ends
                // before startMillis or starts after endMillis. A reservation starting 30 minutes
                // before startMillis and lasting 60 minutes ends 30 minutes inside the range, so
                // it is kept.
                if ((reservationValues.getAsLong(context.getString(R.string.column_reservations_start)) + reservationValues.getAsLong(context.getString(R.string.column_reservations_duration))) < startMillis || reservationStart > endMillis) {
                    continue;
                }

                long reservationId = reservationEntry.getId();
                long smallIcon = reservationValues.getAsInteger(context.getString(R.string.column_reservations_icon));
                String patientString = reservationValues.getAsString(context.getString(R.string.column_reservations_patients));

                calendar.setTimeInMillis(reservationStart);

                final android.widget.TextView dateText = new TextView(getApplicationContext());

                dateText.setPadding(context.getResources().getDimensionPixelSize(R.dimen.dp_space5), 0, 0, 0);

                ThemeHelper.applyTextStyle(context, dateText, R.style.ListItemText);

                dateText.setText(DateFormatter.formatDate(context, calendar));
                dateText.setTextColor(dateColor);
                dateText.setSingleLine(true);
                dateText.setEllipsize(TextUtils.TruncateAt.END);
                dateText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

                String duration = DateFormatter.formatDuration(context, reservationValues.getAsLong(context.getString(R.string.column_reservations_duration)));

                String contactName = (String) contactNames.get(reservationValues.getAsLong(context.getString(R.string.column_reservations_contact)));
                // A reservation with no known contact name gets no row in either list.
                if (contactName == null || contactName.isEmpty()) {
                    continue;
                }

                final TextView contactText = new TextView(context.getApplicationContext());
                contactText.setPadding(context.getResources().getDimensionPixelSize(R.dimen.dp_space5), 0, 0, 0);

                ThemeHelper.applyTextStyle(context,contactText, R.style.ListItemText);

                contactText.setText(contactName);

                contactText.setTextColor(contactColor);
                contactText.setSingleLine(true);
                contactText.setEllipsize(TextUtils.TruncateAt.END);
                contactText.setGravity(Gravity.CENTER_VERTICAL);


                final TextView serviceText;

                // Outside mode 5, the service name is shown, and a reservation with no known
                // service name is dropped. In mode 5, the service is shown on the button instead,
                // serviceText stays null and the row leaves it out.
                if (currentMode != 5) {
                    String serviceValue = (String) services.get(reservationValues.getAsLong(context.getString(R.string.column_reservations_service)));
                    if (serviceValue == null || serviceValue.isEmpty()) {
                        continue;
                    }

                    serviceText = new TextView(context.getApplicationContext());

                    serviceText.setPadding(context.getResources().getDimensionPixelSize(R.dimen.dp_space5), 0, 0, 0);


                    ThemeHelper.applyTextStyle(context,serviceText, R.style.ListItemText);
                    serviceText.setText(serviceValue);

                    serviceText.setTextColor(serviceColor);
                    serviceText.setSingleLine(true);
                    serviceText.setEllipsize(TextUtils.TruncateAt.END);
                    serviceText.setGravity(Gravity.CENTER_VERTICAL);
                } else {
                    serviceText = null;
                }

                final TextView durationText = new TextView(getApplicationContext());

                durationText.setPadding(context.getResources().getDimensionPixelSize(R.dimen.dp_space5), 0, 0, 0);
                ThemeHelper.applyTextStyle(context,durationText, R.style.ListItemText);
                durationText.setText(duration);
                durationText.setTextColor(durationColor);
                durationText.setSingleLine(true);
                durationText.setEllipsize(TextUtils.TruncateAt.END);
                durationText.setGravity(Gravity.CENTER_VERTICAL);


                final View view = new View(context);
                view.setClickable(false);

                // Icon ids missing from the map fall back to background_default.
                view.setBackgroundResource(icons.containsKey(smallIcon) ? (Integer) icons.get(smallIcon) : R.drawable.background_default);

                String patientName = "";

                // Builds "( A, B )" from the linked patients' first and last names, leaving out
                // patients that can't be loaded. Once the text passes 100 characters it is cut to
                // 100, "..." is added and the loop stops, so the longest result is 100 characters
                // followed by "... )".
                if ((patientString != null) && (!patientString.isEmpty())) {
                    ArrayList patientIDs = AppointmentQuery.parseIds(patientString);

                    Iterator iter = patientIDs.iterator();
                    while (iter.hasNext()) {
                        ContentValues patientValues = AppointmentNotifier.getCustomer((Long) iter.next(), context, database);
                        if (patientValues == null) {
                            continue;
                        }

                        String fullName = patientValues.getAsString(context.getString(R.string.column_patients_name_first));
                        if (!fullName.isEmpty()) {
                            fullName += " ";
                        }

                        fullName += patientValues.getAsString(context.getString(R.string.column_patients_name_last));

                        if (patientName.isEmpty()) {
                            patientName += "( ";
                        } else {
                            patientName += ", ";
                        }

                        patientName += fullName;

                        if (patientName.length() > 100) {
                            patientName = patientName.substring(0, 100) + "...";
                            break;
                        }
                    }

                    if (!patientName.isEmpty()) {
                        patientName += " )";
                    }
                }

                final TextView patientsText = new TextView(context.getApplicationContext());

                // With no patient name this view stays unstyled and is not added to the row.
                if (!patientName.isEmpty()) {
                    patientsText.setPadding(context.getResources().getDimensionPixelSize(R.dimen.dp_space5), 0, context.getResources().getDimensionPixelSize(R.dimen.dp_space5), 0);
                    patientsText.setGravity(Gravity.CENTER_VERTICAL);

                    ThemeHelper.applyTextStyle(context,patientsText, R.style.ListItemText);
                    patientsText.setText(patientName);
                    patientsText.setTextColor(summaryColor);
                    patientsText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

                    patientsText.setSingleLine(true);
                    patientsText.setEllipsize(TextUtils.TruncateAt.END);
                }


                String message = reservationValues.getAsString(context.getString(R.string.column_reservations_reservation));

                // Line breaks become spaces for the single-line view, and texts over 100
                // characters are cut to 100 plus "...", 103 characters in all.
                message = message.toString().replace("\n", " ");

                if (message.length() > 100) {
                    message = message.substring(0, 100) + "...";
                }

                final android.widget.TextView messageText = new TextView(context.getApplicationContext());
                messageText.setPadding(context.getResources().getDimensionPixelSize(R.dimen.dp_space5), 0, context.getResources().getDimensionPixelSize(R.dimen.dp_space5), 0);
                messageText.setGravity(Gravity.CENTER_VERTICAL);

                ThemeHelper.applyTextStyle(context,messageText, R.style.ListItemText);
                messageText.setText(message);
                messageText.setTextColor(messageColor);
                messageText.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);

                messageText.setSingleLine(true);
                messageText.setEllipsize(TextUtils.TruncateAt.END);

                // The reservation id stays on the checkbox; the listener below loads each checked
                // reservation again by this id.
                final ReservationCheckBox cb = new ReservationCheckBox(context, reservationId);
                cb.setButtonDrawable(drawableId);
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!MassMessageActivity2.this.listening) {
                            return;
                        }

                        // Every change rebuilds the whole selection from all checked rows, instead
                        // of adding or removing only this row's patients.
                        selectedIds.clear();

                        int patientCount = 0;

                        int all = ((LinearLayout) findViewById(R.id.contacts_list)).getChildCount();

                        int pos = 0;
                        while (pos < all) {

                            ViewGroup viewGroup = (LinearLayout) ((LinearLayout) findViewById(R.id.contacts_list)).getChildAt(pos);
                            int childPos = 0;
                            while (childPos < viewGroup.getChildCount()) {
                                if ((viewGroup.getChildAt(childPos) instanceof ReservationCheckBox)
                                        && ((ReservationCheckBox) viewGroup.getChildAt(childPos)).isChecked()) {

                                    long checkedId = ((ReservationCheckBox) viewGroup.getChildAt(childPos)).getReservationId();

                                    // A checked reservation that no longer loads adds no patients.
                                    ContentValues checkedValues = AppointmentQuery.getById(checkedId, context, database);
                                    if (checkedValues != null) {
                                        String linkedPatients = checkedValues.getAsString(context.getString(R.string.column_reservations_patients));

                                        Iterator iter = AppointmentQuery.parseIds(linkedPatients).iterator();
                                        while (iter.hasNext()) {
                                            Long patientID = (Long) iter.next();

                                            ContentValues patientValues = AppointmentNotifier.getCustomer(patientID, context, database);
                                            // Skips patients that can't be loaded, whose trimmed
                                            // phone is shorter than 4 characters, or who are
                                            // already selected through another reservation, so
                                            // each patient counts once. A phone of " 12 " trims to
                                            // 2 characters and is dropped.
                                            if (patientValues == null
                                                    || patientValues.getAsString(context.getString(R.string.column_patients_phone)).trim().length() < 4
                                                    || selectedIds.contains(patientID)) {
                                                continue;
                                            }

                                            selectedIds.add(patientID);

                                            ++patientCount;
                                        }
                                    }
                                }
                                ++childPos;
                            }
                            ++pos;
                        }

                        ((TextView) findViewById(R.id.new_sent_count)).setText("" + patientCount);

                        // Unchecking a row clears the select-all box without running its listener.
                        if (!isChecked) {
                            MassMessageActivity2.this.listening = false;
                            ((CheckBox) context.findViewById(R.id.global_contact_mass)).setChecked(false);
                            MassMessageActivity2.this.listening = true;
                        }
                    }
                });

                final android.widget.CheckBox checkBox = new android.widget.CheckBox(context);

                checkBox.setButtonDrawable(drawableId);
                checkBox.setWidth(1);
                checkBox.setBackgroundColor(1122867);

                final android.widget.LinearLayout checkRow = new android.widget.LinearLayout(context);

                checkRow.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.widget.TableRow.LayoutParams.WRAP_CONTENT, android.widget.TableRow.LayoutParams.WRAP_CONTENT));
                checkRow.setOrientation(LinearLayout.HORIZONTAL);
                checkRow.setPadding(getResources().getDimensionPixelSize(R.dimen.dp_space_title), 0, getResources().getDimensionPixelSize(R.dimen.dp_space_title), 0);
                checkRow.addView(cb, checkboxParams);

                // A reservation skipped above posts neither row, so the two lists stay aligned
                // entry by entry.
                handler.post(new Runnable() {
                    public void run() {
                        ((LinearLayout) context.findViewById(R.id.contacts_list)).addView(checkRow, groupParams);
                    }
                });

                final LinearLayout detailRow = new LinearLayout(context);

                detailRow.setOrientation(LinearLayout.HORIZONTAL);
                detailRow.addView(checkBox, checkParams);
                detailRow.addView(view, iconParams);

                if (currentMode != 5) {
                    detailRow.addView(serviceText, textParams);
                }

                detailRow.addView(dateText, textParams);
                detailRow.addView(durationText, textParams);
                detailRow.addView(contactText, textParams);

                if (!patientName.isEmpty()) {
                    detailRow.addView(patientsText, textParams);
                }

                detailRow.addView(messageText, textParams);
                detailRow.setPadding(0, 0, 0, 0);

                handler.post(new Runnable() {
                    public void run() {
                        ((android.widget.LinearLayout) context.findViewById(R.id.details_content)).addView(detailRow, itemParams);
                    }
                });

            }

        // Tested on the list as returned by the query, before any rows were skipped above.
        if (reservations.size() > 0) {
            handler.post(new Runnable() {
                public void run() {
                    MassMessageActivity2.this.findViewById(R.id.global_contact_subbar_mass).setVisibility(View.VISIBLE);
                }
            });
        }

        // Resets the select-all box for the new list without running its listener.
        listening = false;
        ((CheckBox) context.findViewById(R.id.global_contact_mass)).setChecked(false);
        listening = true;
    }

    /**
     * Collects the distinct ids of the checked boxes in contacts_list. It then walks every patient
     * from getCustomers and selects those whose group column holds one of these ids and whose
     * trimmed phone has at least 4 characters. Unlike the other update methods, it returns at once
     * while listening is false.
     */
    private void updateGroupSelection() {
        if( !listening ) return;

        selectedIds.clear();
        ((TextView) findViewById(R.id.new_sent_count)).setText("" + 0);
        ArrayList<Long> checked = new ArrayList<Long>();

        int outerPos = 0;
        // Only ReservationCheckBox children count, and each id enters checked once even if two
        // boxes carry it.
        while (outerPos < ((LinearLayout) findViewById(R.id.contacts_list)).getChildCount()) {
            ViewGroup viewGroup = (LinearLayout) ((LinearLayout) findViewById(R.id.contacts_list)).getChildAt(outerPos);
            int innerPos = 0;
            while (innerPos < viewGroup.getChildCount()) {
                if ((viewGroup.getChildAt(innerPos) instanceof ReservationCheckBox) &&
                        ((ReservationCheckBox) viewGroup.getChildAt(innerPos)).isChecked() &&
                        !checked.contains(((ReservationCheckBox) viewGroup.getChildAt(innerPos)).getReservationId())) {
                    checked.add(((ReservationCheckBox) viewGroup.getChildAt(innerPos)).getReservationId());
                }
                ++innerPos;
            }
            ++outerPos;
        }

        // With nothing checked it returns here, leaving selectedIds empty and the count shown as
        // 0.
        if (checked.size() == 0) {
            return;
        }

        ArrayList patients = AppointmentNotifier.getCustomers(context, database);
        if (patients == null) {
            return;
        }

        int patientCount = 0;

        TableRow tablerow = null;

        Iterator iterator = patients.iterator();

        while (iterator.hasNext()) {
            tablerow = new TableRow(getApplicationContext());
            tablerow.setPadding(0, 0, 0, 0);

            AbsenceEntry patientEntry = (AbsenceEntry) iterator.next();
            ContentValues patientValues = patientEntry.getValues();

            if (checked.contains(patientValues.getAsLong(context.getString(R.string.column_patients_group)))) {
                String phone = patientValues.getAsString(context.getString(R.string.column_patients_phone));
                if (phone.trim().length() < 4) {
                    continue;
                }

                long patientID = patientEntry.getId();
                // A patient is added to selectedIds once and adds one to the count.
                if (!selectedIds.contains(patientID)) {
                    selectedIds.add(patientID);
                    ++patientCount;
                }
            }
        }

        ((TextView) findViewById(R.id.new_sent_count)).setText("" + patientCount);
    }


    /**
     * Turns the checked employee ids into recipients. Each reservation in the date range whose
     * contact column matches contributes those linked patients who load and have a phone of at
     * least 4 trimmed characters. The results go to selectedIds and new_sent_count; with nothing
     * checked, both stay cleared.
     */
    private void updateContactSelection() {
        selectedIds.clear();
        ((TextView) findViewById(R.id.new_sent_count)).setText("" + 0);
        ArrayList<Long> checked = new ArrayList<Long>();

        int outerPos = 0;
        while (outerPos < ((LinearLayout) findViewById(R.id.contacts_list)).getChildCount()) {
            ViewGroup viewGroup = (LinearLayout) ((LinearLayout) findViewById(R.id.contacts_list)).getChildAt(outerPos);
            int innerPos = 0;
            while (innerPos < viewGroup.getChildCount()) {
                if ((viewGroup.getChildAt(innerPos) instanceof ReservationCheckBox) &&
                        ((ReservationCheckBox) viewGroup.getChildAt(innerPos)).isChecked() &&
                        !checked.contains(((ReservationCheckBox) viewGroup.getChildAt(innerPos)).getReservationId())) {
                    checked.add(((ReservationCheckBox) viewGroup.getChildAt(innerPos)).getReservationId());
                }
                ++innerPos;
            }
            ++outerPos;
        }

        if (checked.size() == 0) {
            return;
        }

        // Uses the same range and row limit as populateReservations, with no service filter.
        ArrayList reservations = AppointmentQuery.queryAppointments(true, -9999L, -9999L, context, database, startMillis, endMillis, context.getResources().getInteger(R.integer.query_limit));
        if (reservations == null) {
            return;
        }

        Calendar.getInstance();

        int patientCount = 0;

        TableRow tablerow = null;

        Iterator iterator = reservations.iterator();

        while (iterator.hasNext()) {
            tablerow = new TableRow(getApplicationContext());
            tablerow.setPadding(0, 0, 0, 0);

            AbsenceEntry appointmentEntry = (AbsenceEntry) iterator.next();
            final ContentValues reservationValues = appointmentEntry.getValues();

            // The contact column is compared with the employee ids taken from the checked boxes.
            if (!checked.contains(reservationValues.getAsLong(context.getString(R.string.column_reservations_contact)))) {
                continue;
            }

            long reservationStart = reservationValues.getAsLong(context.getString(R.string.column_reservations_start));
            // Same overlap test as populateReservations: dropped only when the reservation ends
            // before startMillis or starts after endMillis.
            if (reservationValues.getAsLong(context.getString(R.string.column_reservations_start)) + reservationValues.getAsLong(context.getString(R.string.column_reservations_duration)) < startMillis ||
                    reservationStart > endMillis) {
                continue;
            }

            String linkedPatients = reservationValues.getAsString(context.getString(R.string.column_reservations_patients));

            Iterator iter = AppointmentQuery.parseIds(linkedPatients).iterator();
            while (iter.hasNext()) {
                Long patientID = (Long) iter.next();

                ContentValues patientValues = AppointmentNotifier.getCustomer(patientID, context, database);
                if (patientValues == null
                        || patientValues.getAsString(context.getString(R.string.column_patients_phone)).trim().length() < 4
                        || selectedIds.contains(patientID)) {
                    continue;
                }

                selectedIds.add(patientID);

                ++patientCount;
            }
        }

        ((TextView) findViewById(R.id.new_sent_count)).setText("" + patientCount);
    }

    /**
     * Matches the checked group ids against each reservation's icon column within the date range
     * and collects the linked patients, with the same phone and duplicate rules as
     * updateContactSelection.
     */
    private void updateStatusSelection() {
        selectedIds.clear();
        ((TextView) findViewById(R.id.new_sent_count)).setText("" + 0);
        ArrayList<Long> checked = new ArrayList<Long>();

        int outerPos = 0;
        while (outerPos < ((LinearLayout) findViewById(R.id.contacts_list)).getChildCount()) {
            ViewGroup viewGroup = (LinearLayout) ((LinearLayout) findViewById(R.id.contacts_list)).getChildAt(outerPos);
            int innerPos = 0;
            while (innerPos < viewGroup.getChildCount()) {
                if ((viewGroup.getChildAt(innerPos) instanceof ReservationCheckBox) &&
                        ((ReservationCheckBox) viewGroup.getChildAt(innerPos)).isChecked() &&
                        !checked.contains(((ReservationCheckBox) viewGroup.getChildAt(innerPos)).getReservationId())) {
                    checked.add(((ReservationCheckBox) viewGroup.getChildAt(innerPos)).getReservationId());
                }
                ++innerPos;
            }
            ++outerPos;
        }

        if (checked.size() == 0) {
            return;
        }

        // Passes -1L for both range arguments. The range test further down then applies
        // startMillis and endMillis to the rows returned.
        ArrayList reservations = AppointmentQuery.queryAppointments(true, -9999L, -9999L, context, database, -1L, -1L, context.getResources().getInteger(R.integer.query_limit));
        if (reservations == null) {
            return;
        }

        Calendar.getInstance();

        int patientCount = 0;

        TableRow tablerow = null;

        Iterator iterator = reservations.iterator();

        while (iterator.hasNext()) {
            tablerow = new TableRow(getApplicationContext());
            tablerow.setPadding(0, 0, 0, 0);

            AbsenceEntry appointmentEntry = (AbsenceEntry) iterator.next();
            final ContentValues reservationValues = appointmentEntry.getValues();

            // The icon column holds the value compared with the checked group ids.
            if (!checked.contains(reservationValues.getAsLong(context.getString(R.string.column_reservations_icon)))) {
                continue;
            }

            long reservationStart = reservationValues.getAsLong(context.getString(R.string.column_reservations_start));
            if (reservationValues.getAsLong(context.getString(R.string.column_reservations_start)) + reservationValues.getAsLong(context.getString(R.string.column_reservations_duration)) < startMillis ||
                    reservationStart > endMillis) {
                continue;
            }

            String linkedPatients = reservationValues.getAsString(context.getString(R.string.column_reservations_patients));

            Iterator iter = AppointmentQuery.parseIds(linkedPatients).iterator();
            while (iter.hasNext()) {
                Long patientID = (Long) iter.next();

                ContentValues patientValues = AppointmentNotifier.getCustomer(patientID, context, database);
                if (patientValues == null
                        || patientValues.getAsString(context.getString(R.string.column_patients_phone)).trim().length() < 4
                        || selectedIds.contains(patientID)) {
                    continue;
                }

                selectedIds.add(patientID);

                ++patientCount;
            }
        }

        ((TextView) findViewById(R.id.new_sent_count)).setText("" + patientCount);
    }

    /**
     * Returns 0 once the text has been handed to sendSms, or 1 when sendMode is not modeDate and
     * sendResult stayed null. The method is synchronized on the activity, so two calls can't
     * overlap.
     */
    private synchronized int sendMessage(final String destinationAddresses, final String scAddress) {
        long startMillis = System.currentTimeMillis();

        sendResult = null;

        if (sendMode == modeDate) {
            sendSms(destinationAddresses);
            sendResult = 0;
        }

        if(sendResult == null) {
            return 1;
        }

        return sendResult;
    }


    /**
     * Returns 1 without sending when the shown count is 0 or the text is blank after trimming.
     * Otherwise it joins the phones of the loadable patients in selectedIds and returns 0. The
     * count is parsed from new_sent_count, so that view must always hold an integer, as every
     * update method sets it.
     */
    private int sendToSelected() {
        if( (Integer.parseInt(((TextView) findViewById(R.id.new_sent_count)).getText().toString()) == 0) || (((EditText) context.findViewById(R.id.new_mass_text)).getText().toString().trim().length() == 0 ) ) {
            return 1;
        }

        initialized = true;

        String recipients = "";

        Iterator iterator = selectedIds.iterator();
        while (iterator.hasNext()) {
            ContentValues patientValues = AppointmentNotifier.getCustomer((Long) iterator.next(), context, database);
            if (patientValues == null) {
                continue;
            }

            if (!initialized) {
                break;
            }

            if (sendMode == modeDate) {
                // The first phone starts the list and each later one is prefixed with a comma;
                // 5551234 and 5559876 give "5551234,5559876".
                if (recipients.trim().length() == 0) {
                    recipients += patientValues.getAsString(context.getString(R.string.column_patients_phone));
                } else {
                    recipients += "," + patientValues.getAsString(context.getString(R.string.column_patients_phone));
                }
            }
        }

        // Sends only when the joined list has more than 5 characters after trimming. A single 4-
        // or 5-character phone passes the selection filter but not this test, so nothing is sent
        // and 0 is still returned.
        if (recipients.trim().length() > 5) {
            sendMessage(recipients, null);
        }

        return 0;
    }

    /**
     * Hands the comma-joined numbers and the trimmed text to PhoneIntents.sendSms; a null or empty
     * text returns without sending.
     */
    private void sendSms(String selected) {
        if (((EditText) context.findViewById(R.id.new_mass_text)).getText() == null) {
            return;
        }

        if (((EditText) context.findViewById(R.id.new_mass_text)).getText().toString().isEmpty()) {
            return;
        }

        PhoneIntents.sendSms(context, selected, ((EditText) context.findViewById(R.id.new_mass_text)).getText().toString().trim());
    }

    /**
     * sendToSelected sets it to true before its loop, and that loop stops at the first patient it
     * reaches while the flag is false.
     */
    boolean initialized = true;

    /**
     * Sets the mode button's label and left icon from currentMode. Theme indices above 4 get white
     * icons and all others black, while mode 3 always shows the warning icon. A mode outside 1 to
     * 5 leaves the label empty.
     */
    private void updateModeButton() {
        String text = "";
        int resource = -1, themeIndex;

        switch (currentMode) {
            case 1: {
                text = context.getString(R.string.tag_mass_message_title_sessions);
                themeIndex = ThemeHelper.getThemeIndex(context);
                resource = themeIndex > 4?R.drawable.ic_group_fab_white:R.drawable.ic_group_fab_black;

                break;
            }
            case 2: {
                text = context.getString(R.string.tag_mass_message_title_contacts);
                themeIndex = ThemeHelper.getThemeIndex(context);
                resource = themeIndex > 4?R.drawable.ic_contact_fab_white:R.drawable.ic_contact_fab_black;

                break;
            }
            case 3: {
                text = context.getString(R.string.tag_mass_message_title_tentative);
                resource = R.drawable.ic_warning_black_fab;

                break;
            }
            case 4: {
                text = context.getString(R.string.tag_mass_message_title_date);
                themeIndex = ThemeHelper.getThemeIndex(context);
                resource = themeIndex > 4?R.drawable.ic_message_fab_white:R.drawable.ic_message_fab_black;

                break;
            }
            case 5: {
                text = context.getString(R.string.tag_mass_message_title_service);
                themeIndex = ThemeHelper.getThemeIndex(context);
                resource = themeIndex > 4?R.drawable.ic_service_fab_white:R.drawable.ic_service_fab_black;

                break;
            }
        }

        ((Button) findViewById(R.id.send_mode)).setText(text);
        ((Button) findViewById(R.id.send_mode)).setCompoundDrawablesWithIntrinsicBounds(resource, 0, 0, 0);
    }
}
