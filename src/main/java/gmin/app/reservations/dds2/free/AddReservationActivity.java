/*
 * Creates or edits one appointment row through a form. onCreate wires the buttons and text
 * watchers, and for a new entry it takes the start and end times from intent extras. Each onStart
 * reloads customers and the stored row, filling only values still at their unset markers (-1, -2,
 * "-1", "?" or empty text), so edits survive a trip to another screen. Pickers report back through
 * the Handler.Callback fields or onActivityResult; these update the times and ids, then rerun the
 * price chart (refreshServiceList, updatePriceSummary, updateTotals) and the conflict check
 * (updateSaveButton). The appointment, employee, servant and service ids are static and reset in
 * onCreate. onSaveClicked passes a chain of gates, writes the row, sends reminders and finishes.
 */
package gmin.app.reservations.dds2.free;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.dds2.free.timeline.ActTimeLine;

import app.ui.SupportDialog;

import app.absence.AbsenceEntry;
import app.absence.AbsenceQuery;
import app.absence.ActionPopup;
import app.absence.AdBanner;
import app.absence.AlarmOptions;
import app.absence.AppointmentNotifier;
import app.absence.AppointmentPrices;
import app.absence.AppointmentQuery;
import app.absence.BannerAds;
import app.absence.CallTimer;
import app.absence.ChangeGuard;
import app.absence.ClosingCommentLoader;
import app.absence.ClosingRecord;
import app.absence.ColorMapLoader;
import app.absence.ConfirmDialog;
import app.absence.ContactActions;
import app.absence.ContactDialogs;
import app.absence.ContactPicker;
import app.absence.DatabaseHelper;
import app.absence.DateFormatter;
import app.absence.DateTimePicker;
import app.absence.DefaultValues;
import app.absence.NetworkChecker;
import app.absence.PermissionHelper;
import app.absence.PhoneIntents;
import absence.ServantStore;
import app.absence.ServiceMap;
import app.absence.ServicePicker;
import app.absence.ServiceQuery;
import app.absence.ServiceSelector;
import app.absence.StorageManager;
import app.absence.SuggestionAdapter;
import app.absence.SyncState;
import app.absence.ThemeHelper;
import app.absence.TimerDisplay;

import app.sms.reminder.CacheInvalidator;
import app.sms.reminder.SingleReminderSender;
import app.sms.reminder.SmsServiceHelper;
import app.sms.reminder.TimedReminderSender;

import widget.ServantLabel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Extends ComponentActivity but drives its sub-screens with startActivityForResult and
 * onActivityResult. Request codes come from three places: resource integers (the REQ_* values),
 * the two final fields below, and literal codes shared by both date buttons (13926) and by both
 * hour buttons (12763).
 */
public class AddReservationActivity extends ComponentActivity
{
    /**
     * Id of the appointment row being edited, read from the "appointment_db_id" extra; -1 means a
     * new appointment. Because it is static it is shared by every instance and is reset by each
     * onCreate. Save, delete, the conflict check and the duration picker all read it.
     */
    private static long appointmentId;
    /**
     * Current employee id, stored in the row's dex_customer_id column. -1 means none is chosen;
     * save then opens the contact picker through employeeCallback instead of writing.
     */
    private static long employeeId = -1;
    /**
     * Servant shown on the contact button. It is loaded from dex_servant_id, then taken from
     * ServantStore's default while still -1, and replaced by showServantName only when a record
     * exists for the new id.
     */
    private static long servantId = -1;

    /**
     * Flag column of the loaded row, -1 until loadReservation reads one. When it equals flagDirty,
     * the dates are drawn with a "**" marker, the remove action deletes nothing and the reminder
     * calls on save are skipped.
     */
    private static int rowFlag;
    /**
     * Set in onStart: a pending servant id wins; otherwise the default servant is used, unless an
     * existing appointment already has a selection.
     */
    static long selectedServantId;
    static long defaultServantId = -1;

    static long pendingServantId;
    /**
     * Customer matched from the typed name or returned by a picker; -1 means no match. It is reset
     * to -1 on every keystroke, and again once the id has been added to customerIds.
     */
    static long selectedCustomerId;
    /**
     * When this is not -1 in onStart, the matching name from customerMap is put into the customer
     * input and the value goes back to -1.
     */
    private long pendingCustomerId;

    /**
     * The activity itself, held in a field so anonymous listeners and callbacks can pass it as a
     * Context.
     */
    private final ComponentActivity host = this;
    private DatabaseHelper database;

    /**
     * Trimmed customer names in customerMap's iteration order; they back the suggestion adapter.
     */
    private static String[] customerNames;
    private static ArrayAdapter suggestionAdapter;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the activity.
     * It defers chip and input updates until the current callback has returned, and delays save by
     * 20 ms.
     */
    private final Handler handler;

    /**
     * Settings accessor used for the message template, the company name, and the service and price
     * menus.
     */
    private StorageManager settingsStore;
    /**
     * Settings snapshot read in onCreate and again in each onStart. Its free_notify value decides
     * whether the SMS controls and the chip notify options are offered.
     */
    static ContentValues settings;

    /**
     * True once start, end or duration has been changed in this session. It recolours the date
     * buttons and drops the "**" marker. On save it makes the row get flagChanged and the result
     * carry y, m and d extras, and it triggers the timed reminder calls.
     */
    static boolean dateChanged = false;

    /**
     * Servant id to label map, loaded in onStart; its values fill servantAdapter.
     */
    private static ServiceMap servantMap = new ServiceMap();
    /**
     * Customer id to "First Last" map, rebuilt by loadCustomers. The suggestion click and the
     * typed-name watcher compare trimmed names against its values.
     */
    private static ServiceMap customerMap = new ServiceMap();

    /**
     * Row id the timer reads. When editing it is the appointment id; otherwise it is the
     * placeholder row set by createPlaceholder, whose timer values are copied into the new row on
     * save.
     */
    long reservationId;

    /**
     * Values as first read from the row; each is captured once, while still null. Save compares
     * them with the current values to choose reminder calls and to decide whether to record a
     * sync.
     */
    private Long originalStartMillis;
    private Long originalEndMillis;
    private Integer originalRowFlag;
    private Long originalServiceId;
    private Long originalServantId;
    private Long originalEmployeeId;

    /**
     * Request code for the service selection screen; its "svi" result replaces serviceSelection.
     */
    private final int requestServiceSelect = 43612;
    /**
     * Request code used when opening the exact-alarm settings screen from checkNotifications.
     */
    private final int requestExactAlarm = 43613;
    /**
     * Set by checkNotifications; once true, onResume no longer runs the checks.
     */
    private boolean notificationsChecked = false;


    private final int defaultKindA = 1;
    private final int defaultKindB = 2;
    private int priceModeDefault = 1;

    /**
     * Shows the timer of reservationId in txTimerRead; its updater is stopped in onDestroy.
     */
    TimerDisplay timerDisplay;
    /**
     * Start and end of the appointment. Every writer keeps each calendar equal to its millis
     * field, and endMillis minus startMillis is the duration that is priced and saved. They stay
     * null or -1 until onCreate (new) or loadReservation (existing) sets them.
     */
    Calendar startCalendar = null;
    Calendar endCalendar = null;
    long startMillis = -1;
    long endMillis = -1;
    boolean isNew = false;

    /**
     * Reminder option for the app alarm, saved in the dex_adults column. -2 means not loaded yet
     * and lets loadReservation fill it; -1 means no alarm, which also skips the notification
     * checks.
     */
    int alarmOption = -2;
    /**
     * SMS reminder option, saved in the dex_children column, with the same -2 and -1 meanings.
     */
    int smsAlarmOption = -2;

    private ArrayAdapter servantAdapter = null;

    /**
     * Formatted start date and time; it replaces the start placeholder in the email and SMS
     * template.
     */
    String dateText = "";
    /**
     * Comma-separated customer ids, e.g. "3,7,9". "-1" marks that loadReservation has not loaded
     * them yet; "" means none. Every add checks parseIds first, so an id is not appended twice.
     */
    String customerIds = "-1";
    /**
     * Service selection string passed to computeClosingSums and to the service selection screen.
     * "?" means not loaded; save then leaves the column out.
     */
    String serviceSelection = "?";
    /**
     * Rate key for updatePriceSummary; -1 hides the rate line. Picking a new service resets it.
     */
    long rateId = -1;

    /**
     * Chosen service, static. -1 means none: save then opens the service picker, and
     * updateSaveButton skips the conflict check.
     */
    static long serviceId = -1;
    static String tableName;

    AutoCompleteTextView customerInput;
    private AdView adView;
    private AdBanner adBanner;


    /**
     * Sum of the service lines, computed by refreshServiceList.
     */
    double servicesTotal = 0;
    /**
     * Rate amount from updatePriceSummary. In auto price mode, servicesTotal plus extraTotal is
     * written into the price field.
     */
    double extraTotal = 0;
    /**
     * MODE_AUTO lets updateTotals overwrite the price field. Manual mode, set by typing a price or
     * by loading a row whose currency differs from the default, leaves the field as it is.
     */
    int priceMode = DefaultValues.MODE_AUTO;
    /**
     * Set just before the code writes the price field, so the price watcher treats that change as
     * automatic; the watcher clears it again.
     */
    boolean ignoreDiscountChange = false;
    EditText notesInput;

    /**
     * Callbacks handed to pickers and menus. Each reads its result from the Message: obj carries
     * the picked id, duration or text, and arg1 carries an option code or a menu item id.
     */
    Handler.Callback employeeCallback;
    Handler.Callback servantCallback;

    Handler.Callback durationCallback;
    Handler.Callback alarmCallback;
    Handler.Callback smsAlarmCallback;
    Handler.Callback customerMenuCallback;
    Handler.Callback serviceCallback;
    Handler.Callback deleteCallback;

    /// EVENTS
//-------------
    public AddReservationActivity()
    {
        // The callbacks are built here but only run after onCreate has set the layout, since they
        // look up views with findViewById.
        handler = new Handler();
        pendingClickView = null;
        reservationId = 0;

        // Null marks "not captured yet"; loadReservation fills each one the first time it reads
        // that field.
        originalStartMillis = null;
        originalEndMillis = null;
        originalRowFlag = null;
        originalServiceId = null;
        originalServantId = null;
        originalEmployeeId = null;

    /// ON CLICK - SHOW or PICK an EMPLOYEE 
    //-----------
        employeeCallback = new Handler.Callback()
        {
            @Override public boolean handleMessage(Message message)
            {
                // obj is the chosen employee id. A failed lookup is swallowed so that the conflict
                // check below still runs.
                if(message.obj != null)
                {
                    try { showEmployee((long) message.obj); }
                    catch(Exception ignored) {}
                }
                // While the duration label carries the "**" marker of a dirty row and no date was
                // changed, the conflict check is skipped and the save button keeps its state.
                if(!((TextView) findViewById(R.id.textViewReservationDuration)).getText().toString().contains("**") || dateChanged)
                    updateSaveButton();
                return false;
            }};

    /// ON CLICK - SHOW or PICK a SERVANT 
    //---------------
        servantCallback = new Handler.Callback()
        {
            @Override public boolean handleMessage  (Message message)
            {
                if(message.obj != null)
                {
                    try { showServantName((long) message.obj); }
                    catch(Exception ignored) {}
                }
                return true;
            }};

    /// ON CHANGE - END TIME MILLIS 
    //---------------------------
        durationCallback = new Handler.Callback()
        {
            @Override public boolean handleMessage  (Message message)
            {
                // A message with a null obj or an arg1 of 0 changes nothing.
                if(message.obj == null)
                    return true;
                if(message.arg1 == 0)
                    return true;
                // Example: a start at 10:00 with a duration of 5,400,000 ms gives an end of 11:30;
                // endCalendar and endMillis both get it.
                long durationInMillis = (long)message.obj;
                endCalendar.setTimeInMillis(startMillis + durationInMillis);
                endMillis = startMillis + durationInMillis;
                Button buttonDuration = findViewById(R.id.buttonReservationEndTime);
                buttonDuration.setText(DateFormatter.formatDuration(host, endMillis - startMillis));
                ((Button) host.findViewById(R.id.buttonReservationEndDate)).setText(DateFormatter.formatDate(host, endCalendar));
                ((Button) host.findViewById(R.id.buttonReservationEndHour)).setText(DateFormatter.formatTime(host, endCalendar));

                // The totals are rebuilt before the conflict check. dateChanged is set before
                // updateDateButtons so the buttons get normal colours and the "**" marker is
                // dropped.
                refreshServiceList();
                updatePriceSummary(rateId);
                updateSaveButton();
                dateChanged = true;
                updateDateButtons();
                return true;
            }};

    /// ON CLICK - ALARM OPTION 
    //------------------------
        alarmCallback = new Handler.Callback()
        {
            @Override public boolean handleMessage (Message message)
            {
                // arg1 is the option code that save writes; obj is its text for the label.
                if(message.obj == null)
                    return true;
                alarmOption = message.arg1;
                ((TextView) findViewById(R.id.textViewParentsAlarmDesc)).setText((String) message.obj);
                updateAlarmIcon();
                return true;
            }};

    /// ON CLICK - SMS ALARM OPTION  
    //-----------------------
        smsAlarmCallback = new Handler.Callback()
        {
            @Override public boolean handleMessage (Message message)
            {
                if(message.obj == null)
                    return true;
                smsAlarmOption = message.arg1;
                ((TextView) findViewById(R.id.textViewChildrenAlarmDesc)).setText((String) message.obj);
                updateSmsAlarmIcon();
                return true;
            }};

    /// ON CLICK - NOTIFY MENU - for 1 customer
    //----------------- --------------------
        customerMenuCallback = new Handler.Callback()
        {
            @Override public boolean handleMessage  (Message message)
            {
                // obj is the chip's customer id. arg1 is the chosen menu item, and each action has
                // a button variant and a menu variant.
                long userId = (long)message.obj;
                ContentValues customer = AppointmentNotifier.getCustomer(userId, host, database);
                // Returns false without acting when the customer record cannot be loaded.
                if(customer == null)
                    return false;

                String phone = customer.getAsString(host.getString(R.string.CustomerPhone));
                switch(message.arg1)
                {
                case R.id.btnCallContact:
                case R.id.medCallContact:
                    // A number shorter than four characters after trimming is not dialled.
                    if(phone.trim().length() < 4)
                        return true;
                    PhoneIntents.dialNumber(host, phone);
                    break;
                case R.id.btnContactDetails:
                case R.id.medContactDetails:
                    Intent showContactIntent = new Intent(getApplicationContext(), CreateUserActivity.class);
                    showContactIntent.putExtra("user_db_id", userId);
                    startActivityForResult(showContactIntent, getApplicationContext().getResources().getInteger(R.integer.REQ_EDIT_USER));
                    break;
                case R.id.btnRemoveFromAppointment:
                case R.id.medRemoveFromAppointment:
                    ConfirmDialog.showDialog(findViewById(R.id.btnRemoveFromAppointment), "?", "", new Handler.Callback()
                    {
                        public boolean handleMessage(Message message)
                        {
                            // Only the confirm key removes the customer.
                            if(message.arg1 != R.id.confirm_default_key)
                                return false;
                            // Rebuilds the list without this id, e.g. "3,7,9" minus 7 gives "3,9".
                            // remove receives a boxed Long here, so it removes the value and not
                            // an index.
                            ArrayList<Long> idlist = AppointmentQuery.parseIds(customerIds);
                            idlist.remove(userId);
                            customerIds = "";
                            for(long i : idlist)
                                if(customerIds.length() == 0)
                                    customerIds = i + "";
                                else
                                    customerIds += "," + i;

                            // Posted so the chip row is rebuilt after the dialog callback has
                            // returned. updateAdultCount(true) may lower the adult count by one.
                            handler.post(new Runnable()
                            {
                                @Override public void run()
                                {
                                    selectedCustomerId = -1;
                                    customerInput.setText("");
                                    showCustomerChips(customerIds);
                                    updateAdultCount(true);
                                }
                            });
                            return false;
                        }
                    }, false);
                    break;

                case R.id.btnEmail:
                case R.id.medEmail:
                case R.id.btnSms:
                case R.id.medSms:
                    // Builds the message from the free_email_text template. Each placeholder
                    // string is replaced with the start text, the duration, the service text, the
                    // employee field, the customer's fields 0 and 1, and the company name.
                    String stringAppointmentFormatted = settingsStore.getValue(host.getString(R.string.free_email_text));
                    stringAppointmentFormatted = stringAppointmentFormatted.replace(getApplicationContext().getString(R.string.dynDateStart), dateText);
                    stringAppointmentFormatted = stringAppointmentFormatted.replace(getApplicationContext().getString(R.string.dynMinutes), DateFormatter.formatDuration(getApplicationContext(), endMillis - startMillis));
                    ContentValues service = ServiceQuery.getService(serviceId, host, database);
                    // The notes placeholder is replaced only when the service record exists.
                    if(service != null && service.size() > 0)
                        stringAppointmentFormatted = stringAppointmentFormatted.replace(getApplicationContext().getString(R.string.dynNotes), service.getAsString(getApplicationContext().getString(R.string.free_timeline_text)));
                    stringAppointmentFormatted = stringAppointmentFormatted.replace(getApplicationContext().getString(R.string.dynContactName), AbsenceQuery.getField(getApplicationContext(), database, employeeId, 2));
                    stringAppointmentFormatted = stringAppointmentFormatted.replace(host.getString(R.string.dynStreet), AppointmentNotifier.getField(host, database, userId, 0));
                    stringAppointmentFormatted = stringAppointmentFormatted.replace(host.getString(R.string.dynCity),  AppointmentNotifier.getField(host, database, userId, 1));
                    stringAppointmentFormatted = stringAppointmentFormatted.replace(host.getString(R.string.dynCompany),  settingsStore.getValue(host.getString(R.string.free_company)));

                    // SMS needs a phone number of at least four characters and email an address of
                    // at least four characters. A shorter value ends the handler without sending.
                    if(message.arg1 == R.id.btnSms || message.arg1 == R.id.medSms)
                    {
                        if(phone.trim().length() < 4)
                            return true;
                        PhoneIntents.sendSms(host, phone, stringAppointmentFormatted);
                    }
                    else
                    if(message.arg1 == R.id.btnEmail || message.arg1 == R.id.medEmail)
                    {
                        String email = customer.getAsString(host.getString(R.string.CustomerEmail));
                        if(email.trim().length() < 4)
                            return true;
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                        intent.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
                        intent.putExtra(Intent.EXTRA_TEXT, stringAppointmentFormatted);
                        intent.setType("message/rfc822");
                        startActivity(Intent.createChooser(intent, getResources().getString(R.string.mailerMessage)));
                    }
                    break;

                case R.id.btnCalendar:
                    Intent i = new Intent(host, ActTimeLine.class);
                    i.putExtra("pi", new Long(userId));
                    startActivityForResult(i, 19492);
                    break;

                case R.id.btnCustomerDetails:
                case R.id.medDetails:
                    // The last name is added only when the first name is non-empty.
                    String customerName = "" + customer.getAsString(getString(R.string.CustomerFirstname));
                    if(!customerName.isEmpty())
                        customerName += " " + customer.getAsString(getString(R.string.CustomerLastname));
                    ContactDialogs.showContactDialog(host, phone, customerName);
                    break;
                }
               return true;
            }};

    /// ON CLICK - PICK a SERVICE
    //------------------------------
        serviceCallback = new Handler.Callback()
        {
            @Override public boolean handleMessage(Message message)
            {
                // A null obj means nothing was picked, so the service stays as it is.
                if(message.obj == null)
                    return false;
                serviceId = (long)message.obj;

                showServiceColor();

                if(!((TextView) findViewById(R.id.textViewReservationDuration)).getText().toString().contains("**") || dateChanged)
                    updateSaveButton();
                // A new service invalidates the rate, so the rate line stays hidden until another
                // rate is chosen.
                rateId = -1;
                updatePriceSummary(-1);
                return true;
            }};

    /// ON CONFIRM - DELETE RESERVATION 
    //---------------------------
        deleteCallback = new Handler.Callback()
    {
        @Override public boolean handleMessage (Message message)
        {
            // Only the confirm key deletes.
            if(message.arg1 != R.id.confirm_default_key)
                return false;

            // New appointments and dirty rows are not deleted. The timed reminder call with 2 runs
            // before the row is removed; afterwards the cache is invalidated and the caller gets
            // RESULT_OK.
            if(appointmentId != -1 && rowFlag != getResources().getInteger(R.integer.flagDirty))
            {
                TimedReminderSender.sendTimedReminder(appointmentId, 2, host, database);
                AppointmentQuery.deleteAppointment(appointmentId, host, database);
                new CacheInvalidator().invalidate(getApplicationContext(), database);
                setResult(RESULT_OK);
                finish();
            }
            return false;
        }};

    }
    /// end ALL EVENTS or LISTENERS

    /// ALL METHODS HERE
    //----------------
    private void initCustomerSuggestions()
    {
        // Nothing is attached while the map is empty.
        if(customerMap.isEmpty())
            return;

        int idx = 0;
        customerNames = new String[customerMap.size()];
        for(String name : customerMap.values())
            customerNames[idx++] = name.trim();

        customerInput = findViewById(R.id.editTextNameOfContact);
        suggestionAdapter = new SuggestionAdapter(this, android.R.layout.simple_dropdown_item_1line, customerNames, customerMap);
        customerInput.setAdapter(suggestionAdapter);
        // A chosen suggestion is matched back to ids by its trimmed name. The loop does not stop
        // at the first match, so two customers with the same name are both added.
        customerInput.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3)
            {
                for(Map.Entry<Long, String> e : customerMap.entrySet())
                {
                    if(((String)suggestionAdapter.getItem(arg2)).equals((e.getValue()).trim()))
                    {
                        selectedCustomerId = e.getKey();
                        // Appends the id only if it is missing, e.g. "3" plus 7 gives "3,7", and
                        // "" plus 7 gives "7".
                        if(!AppointmentQuery.parseIds(customerIds).contains(selectedCustomerId))
                            if(customerIds.length() == 0)
                                customerIds = selectedCustomerId + "";
                            else
                                customerIds += "," + selectedCustomerId;  
                        
                        // Posted so the input is cleared after the adapter has finished the click.
                        // Clearing it fires the text watcher, which resets selectedCustomerId and
                        // the apply icon.
                        handler.post(new Runnable()
                        {
                            @Override public void run()
                            {
                                selectedCustomerId = -1;
                                customerInput.setText("");
                                showCustomerChips(customerIds);
                                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(customerInput.getWindowToken(), 0);
                                customerInput.clearFocus();
                            }
                        });
                    }
                }
            }});

        // Keeps the apply icon and selectedCustomerId in step with the typed text.
        customerInput.addTextChangedListener(new TextWatcher()
        {
            @Override public void afterTextChanged(Editable arg0)
            {
                String nameAndLastname = customerInput.getText().toString();
                if(nameAndLastname == null)
                    return;

                nameAndLastname = nameAndLastname.trim();
                long contactId = -1;
                for(Map.Entry<Long, String> e : customerMap.entrySet())
                    if(nameAndLastname.equals((e.getValue()).trim()))
                    {
                        contactId = e.getKey();
                        break;
                    }

                // Empty text shows the add icon, and apply then opens the customer list. Unmatched
                // text shows the done icon, and apply then creates a user from that text. An exact
                // name match shows the arrow icon and selects that customer.
                if(contactId == -1 && nameAndLastname.isEmpty())
                    ((ImageView) findViewById(R.id.imageViewReservApplyBtn)).setImageResource(ThemeHelper.resolveResourceId(host, R.attr.ic_add_black));
                else
                if(contactId == -1 && ! nameAndLastname.isEmpty())
                    ((ImageView) findViewById(R.id.imageViewReservApplyBtn)).setImageResource(ThemeHelper.resolveResourceId(host, R.attr.ic_done_black));
                else
                {
                    ((ImageView) findViewById(R.id.imageViewReservApplyBtn)).setImageResource(ThemeHelper.resolveResourceId(host, R.attr.ic_arrow_forward));
                    selectedCustomerId = contactId;
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(customerInput.getWindowToken(), 0);
                    customerInput.clearFocus();
                }
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Reset before afterTextChanged runs, so only an exact match sets an id again.
                selectedCustomerId = -1;
            }
        });

    }

    /**
     * Writes stored prices into the form, each only into an empty field, so typed values are kept.
     * Numbers get two decimals when they have a fraction, e.g. 12.5 gives "12.50" and 12.0 gives
     * "12". String.format follows the default locale, which is why every reader of these fields
     * replaces "," with ".".
     */
    private void fillPriceFields(double price, double discount, double extraAmt, double extraQty)
    {
        if(((EditText) findViewById(R.id.editTextReservPrice)).getText().toString() == null || ((EditText) findViewById(R.id.editTextReservPrice)).getText().toString().isEmpty())
        {
            String format = price % 1 != 0 ? "%.2f" : "%.0f";
            // Marks this write as automatic so the price watcher does not switch to manual mode.
            ignoreDiscountChange = true;
            ((EditText) findViewById(R.id.editTextReservPrice)).setText(String.format(format, price));
        }

        // The discount field is filled only when the stored discount is non-zero and the field is
        // empty. An empty field is otherwise cleared with its percentage; a typed discount stays.
        if(discount != 0 && (((EditText) findViewById(R.id.editTextReservDiscount)).getText().toString() == null || ((EditText) findViewById(R.id.editTextReservDiscount)).getText().toString().isEmpty()))
        {
            String format = discount % 1 != 0 ? "%.2f" : "%.0f";
            ((EditText) findViewById(R.id.editTextReservDiscount)).setText(String.format(format, discount));
            // The percentage is of the price, e.g. a discount of 5 on a price of 20 gives 25,
            // shown as "25%"; one decimal is kept when it has a fraction.
            double discountPercentage = (discount * 100) / price;
            format = discountPercentage % 1 != 0 ? "%.1f" : "%.0f";
            ((TextView) findViewById(R.id.textViewReservDiscountPercent)).setText(String.format(format, discountPercentage) + "%");
        }
        else if(((EditText) findViewById(R.id.editTextReservDiscount)).getText().toString().isEmpty())
        {
            ((EditText) findViewById(R.id.editTextReservDiscount)).setText("");
            ((TextView) findViewById(R.id.textViewReservDiscountPercent)).setText("");
        }

        if(((EditText) findViewById(R.id.editTextReservPriceExtra)).getText().toString() == null || ((EditText) findViewById(R.id.editTextReservPriceExtra)).getText().toString().isEmpty())
        {
            String format = extraAmt % 1 != 0 ? "%.2f" : "%.0f";
            ((EditText) findViewById(R.id.editTextReservPriceExtra)).setText(String.format(format, extraAmt));
        }
        if(((EditText) findViewById(R.id.editTextReservExtraCount)).getText().toString() == null || ((EditText) findViewById(R.id.editTextReservExtraCount)).getText().toString().isEmpty())
        {
            String format = extraQty % 1 != 0 ? "%.2f" : "%.0f";
            ((EditText) findViewById(R.id.editTextReservExtraCount)).setText(String.format(format, extraQty));
        }
        // Refreshes the discount percentage and the remainder from whatever the fields now hold.
        recalcDiscount();
    }

    /**
     * Rebuilds customerMap from the customer table as id to "First Last", then rebinds the
     * suggestion list. It runs in onStart and after the edit-user and contact-list screens return,
     * so new or renamed customers appear. It always returns true.
     */
    private boolean loadCustomers()
    {
        ServiceMap allContacts = new ServiceMap();
        String CUSTOMER_TABLE = getApplicationContext().getResources().getString(R.string.dex_ctable);

        String[] selectedFields = new String[] { "_id",
            getApplicationContext().getResources().getString(R.string.CustomerLastname),
            getApplicationContext().getResources().getString(R.string.CustomerFirstname) };

        SQLiteDatabase db = database.getWritableDatabase();

        Cursor cursor = db.query(CUSTOMER_TABLE, selectedFields, null, null, null, null, null, null);
        customerMap.clear();
        customerMap.addDefault(-1);
        if(cursor != null && cursor.moveToFirst())
        {
            Long id = new Long(0);
            do
            {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
                // Names are joined as first name, space, last name; later matching trims them.
                customerMap.put(id, cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.CustomerFirstname))) + " " + cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.CustomerLastname))));
            }
            while(cursor.moveToNext());
        }
        if(cursor != null)
            cursor.close();
        initCustomerSuggestions();
        return true;
    }

    /**
     * Reads one appointment row and pushes it into the form. Each value is taken from the row only
     * while its field still holds an unset marker (-1, -2, null, "-1", "?" or empty text). onStart
     * calls this every time the activity comes back into view, so changes the user has already
     * made are kept. The row flag and the price mode are read on every call.
     */
    private void loadReservation(long id)
    {
        Resources resources = getApplicationContext().getResources();

        String[] selectedFields = new String[]
        {
            resources.getString(R.string.dex_start),
            resources.getString(R.string.dex_duration),
            resources.getString(R.string.dex_status),
            resources.getString(R.string.dex_notes),
            resources.getString(R.string.dex_flag),
            resources.getString(R.string.dex_service),

            getResources().getString(R.string.dex_adults),
            getResources().getString(R.string.dex_children),
            getResources().getString(R.string.dex_custOrder),
            getResources().getString(R.string.dex_title),
            getResources().getString(R.string.dex_tag_customers),

            getResources().getString(R.string.dex_servant_id),
            getResources().getString(R.string.dex_currency),
            getResources().getString(R.string.dex_base_price),
            getResources().getString(R.string.dex_discount),
            getResources().getString(R.string.dex_extra_price),
            getResources().getString(R.string.dex_rextra_rate),
            getResources().getString(R.string.dex_rtag_visits),
            getResources().getString(R.string.dex_rate),
            getResources().getString(R.string.dex_price_mode),
            getResources().getString(R.string.dex_customer_id),
            getResources().getString(R.string.dex_adult_total),
            getResources().getString(R.string.dex_child_total),
        };

        SQLiteDatabase db = database.getReadableDatabase();

        String sqlWhere = "_id = ?";
        String[] selectedValues = new String[] { id + "" };
        Cursor cursor = db.query(tableName, selectedFields, sqlWhere, selectedValues, null, null, null, null);
        if(cursor != null && cursor.moveToFirst())
        {
            int idxFlag = cursor.getColumnIndex(resources.getString(R.string.dex_flag));
            // Refreshed on every call, unlike most fields below.
            rowFlag = cursor.getInt(idxFlag);

            if(originalRowFlag == null)
                originalRowFlag = new Integer(rowFlag);

            // employeeId holds the employee id here, taken from the dex_customer_id
            // column.
            if(employeeId == -1)
            {
                employeeId = cursor.getLong(cursor.getColumnIndex(resources.getString(R.string.dex_customer_id)));

                if(originalEmployeeId == null)
                    originalEmployeeId = new Long(employeeId);
            }
            if(servantId == -1)
                servantId = cursor.getLong(cursor.getColumnIndex(resources.getString(R.string.dex_servant_id)));

            // Start and end come from the row only while onCreate has not set them, which means an
            // existing appointment on its first load.
            if(startCalendar == null)
            {
                int idxStart = cursor.getColumnIndex(resources.getString(R.string.dex_start));
                startMillis = cursor.getLong(idxStart);

                startCalendar = Calendar.getInstance();
                startCalendar.setTimeInMillis(startMillis);
                if(originalStartMillis == null)
                    originalStartMillis = new Long(startMillis);
            }

            if(endCalendar == null)
            {
                int idxDuration = cursor.getColumnIndex(resources.getString(R.string.dex_duration));
                // End is start plus the stored duration, e.g. start 09:00 and duration 3,600,000
                // ms give an end of 10:00.
                endMillis = startMillis + cursor.getLong(idxDuration);
                endCalendar = Calendar.getInstance();
                endCalendar.setTimeInMillis(endMillis);
                if(originalEndMillis == null)
                    originalEndMillis = new Long(endMillis);
            }

            dateText = DateFormatter.formatDateTime(host, startCalendar);
            if(((EditText) findViewById(R.id.editTextReservTitle)).getText().toString().trim().length() == 0)
                ((EditText) findViewById(R.id.editTextReservTitle)).setText(cursor.getString(cursor.getColumnIndex(resources.getString(R.string.dex_title))));

            // The app and SMS alarm options are read from the dex_adults and dex_children columns,
            // the same columns save writes them to.
            if(alarmOption == -2)
                alarmOption = cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.dex_adults)));
            ((TextView) findViewById(R.id.textViewParentsAlarmDesc)).setText(AlarmOptions.describeOption(host, alarmOption));
            updateAlarmIcon();

            if(smsAlarmOption == -2)
                smsAlarmOption = cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.dex_children)));
            ((TextView) findViewById(R.id.textViewChildrenAlarmDesc)).setText(AlarmOptions.describeOption(host, smsAlarmOption));
            updateSmsAlarmIcon();

            if(serviceId == -1)
            {
                serviceId = cursor.getLong(cursor.getColumnIndex(resources.getString(R.string.dex_service)));
                if(originalServiceId == null)
                    originalServiceId = new Long(serviceId);
            }

            if(notesInput.getText().toString().trim().length() == 0)
                notesInput.setText(cursor.getString(cursor.getColumnIndex(resources.getString(R.string.dex_notes))));

            if(((EditText) findViewById(R.id.titleAlert)).getText().toString().trim().length() == 0)
                ((EditText) findViewById(R.id.titleAlert)).setText(cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.dex_custOrder))));

            // A stored currency that differs from the default switches to manual mode, so
            // updateTotals does not overwrite the stored price. An empty currency shows the
            // default.
            priceMode = cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.dex_price_mode)));
            String currency = cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.dex_currency)));
            if(currency.isEmpty())
                showCurrency(defaultCurrency());
            else
            {
                if(!currency.trim().equals(defaultCurrency().trim()))
                    priceMode = DefaultValues.MODE_MANUAL;
 
                showCurrency(currency);
            }

            // The prices go through fillPriceFields, which keeps any non-empty field.
            fillPriceFields(cursor.getDouble(cursor.getColumnIndex(getResources().getString(R.string.dex_base_price))), cursor.getDouble(cursor.getColumnIndex(getResources().getString(R.string.dex_discount))), cursor.getDouble(cursor.getColumnIndex(getResources().getString(R.string.dex_extra_price))), cursor.getDouble(cursor.getColumnIndex(getResources().getString(R.string.dex_rextra_rate))));

            // The customers and both counts load together, and only on the first read; a stored
            // count of 0 leaves its field empty.
            if(customerIds.equals("-1"))
            {
                customerIds = cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.dex_tag_customers)));
                if(cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.dex_adult_total))) == 0)
                    ((EditText) findViewById(R.id.textViewTotaleCustomers)).setText("");
                else
                    ((EditText) findViewById(R.id.textViewTotaleCustomers)).setText(cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.dex_adult_total))) + "");

                if(cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.dex_child_total))) == 0)
                    ((EditText) findViewById(R.id.textViewTotaleRealCustomerCounter)).setText("");
                else
                    ((EditText) findViewById(R.id.textViewTotaleRealCustomerCounter)).setText(cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.dex_child_total))) + "");
            }

            if(serviceSelection.equals("?"))
                serviceSelection = cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.dex_rtag_visits)));

            if(rateId == -1)
                rateId = cursor.getLong(cursor.getColumnIndex(getResources().getString(R.string.dex_rate)));
        }
        else
        {
            // Without a matching row, the form gets the default currency and zero prices.
            showCurrency(defaultCurrency());
            fillPriceFields(0, 0, 0, 0);
        }

        recalcDiscount();
        showServiceColor();

        // A dirty existing row is marked with white date buttons and a red duration label wrapped
        // in "**". updateDateButtons, run at the end of onStart, keeps the marker while
        // dateChanged is false. The employee and service callbacks skip the conflict check while
        // the marker is shown.
        if(id != -1 && rowFlag == getResources().getInteger(R.integer.flagDirty))
        {
            ((Button) findViewById(R.id.buttonReservationDate)).setTextColor(ThemeHelper.resolveColor(host, R.attr.white));
            ((Button) findViewById(R.id.buttonReservationEndDate)).setTextColor(ThemeHelper.resolveColor(host, R.attr.white));
            ((Button) findViewById(R.id.buttonReservationHour)).setTextColor(ThemeHelper.resolveColor(host, R.attr.white));
            ((Button) findViewById(R.id.buttonReservationEndHour)).setTextColor(ThemeHelper.resolveColor(host, R.attr.white));
            ((Button) findViewById(R.id.buttonReservationEndTime)).setTextColor(ThemeHelper.resolveColor(host, R.attr.white));
            ((TextView) findViewById(R.id.textViewReservationDuration)).setTextColor(ThemeHelper.resolveColor(host, R.attr.redDark));
            ((TextView) findViewById(R.id.textViewReservationDuration)).setText("** " + ((TextView) findViewById(R.id.textViewReservationDuration)).getText() + " **");
        }
        else
        {
            ((Button) findViewById(R.id.buttonReservationDate)).setTextColor(ThemeHelper.resolveColor(host, R.attr.textColorTitle));
            ((Button) findViewById(R.id.buttonReservationEndDate)).setTextColor(ThemeHelper.resolveColor(host, R.attr.textColorTitle));
            ((Button) findViewById(R.id.buttonReservationHour)).setTextColor(ThemeHelper.resolveColor(host, R.attr.textColorTitle));
            ((Button) findViewById(R.id.buttonReservationEndHour)).setTextColor(ThemeHelper.resolveColor(host, R.attr.textColorTitle));
            ((Button) findViewById(R.id.buttonReservationEndTime)).setTextColor(ThemeHelper.resolveColor(host, R.attr.textColorTitle));
            ((TextView) findViewById(R.id.textViewReservationDuration)).setTextColor(ThemeHelper.resolveColor(host, R.attr.textColorTitle));

            // Outside the dirty case, a selection still at "?" becomes "", so save writes an empty
            // selection instead of leaving the column out.
            if(serviceSelection.equals("?"))
                serviceSelection = "";
            dateText = DateFormatter.formatDateTime(host, startCalendar);
        }

        // Chips are drawn only once ids have been loaded.
        if(!customerIds.equals("-1"))
            showCustomerChips(customerIds);

        if(servantId == -1)
            servantId = ServantStore.getDefaultServantId(host);

        // showEmployee sets employeeId to -1 when the employee record no longer exists, so
        // save will ask for an employee again.
        showEmployee(employeeId);
        // originalServantId is captured after the default fallback above, so it holds whichever
        // servant the form first showed.
        showServantName(AddReservationActivity.servantId);
        if(originalServantId == null)
            originalServantId = new Long(servantId);
        // The price chart and rate line are rebuilt last, once the counts, the selection and the
        // rate are in place.
        refreshServiceList();
        updatePriceSummary(rateId);

        if(cursor != null)
            cursor.close();
    }

    /**
     * Rebuilds the service price lines for the current selection, duration and head counts, and
     * sums them into servicesTotal. When the duration is zero or negative it does nothing, so the
     * previous lines and total stay.
     */
    private void refreshServiceList()
    {
        if((endMillis - startMillis) <= 0)
            return;

        String fieldText = ((EditText) findViewById(R.id.textViewTotaleCustomers)).getText().toString();
        int adultCount = 0;
        if(fieldText != null && ! fieldText.isEmpty())
            adultCount = Integer.parseInt(fieldText);

        fieldText = ((EditText) findViewById(R.id.textViewTotaleRealCustomerCounter)).getText().toString();
        int childCount = 0;
        if(fieldText != null && ! fieldText.isEmpty())
            childCount = Integer.parseInt(fieldText);

        // The counts come from the two count fields, with an empty field counting as 0.
        ClosingCommentLoader loader = new ClosingCommentLoader();
        ArrayList<ClosingRecord> recordList = loader.computeClosingSums(host, database, serviceSelection, endMillis - startMillis, adultCount, childCount);

        ((LinearLayout) findViewById(R.id.layoutReservationPriceChart)).removeAllViews();
        // Reset before summing so that a rebuild does not add onto the old total; the summary
        // record is shown but not added.
        servicesTotal = 0;
        for(ClosingRecord record : recordList)
        {
            if(record.getLabel().equals("S00R00U00N")) // summary line, shown with the total label
            {
                TextView labelView = new TextView(host);
                ThemeHelper.applyTextStyle(host, labelView, R.style.large);
                labelView.setTextColor(ThemeHelper.resolveColor(host, R.attr.info));

                labelView.setSingleLine();
                labelView.setPadding(2 * host.getResources().getDimensionPixelSize(R.dimen.padding), host.getResources().getDimensionPixelSize(R.dimen.padding) / 2, host.getResources().getDimensionPixelSize(R.dimen.padding), host.getResources().getDimensionPixelSize(R.dimen.padding) / 2);
                labelView.setText(getString(R.string.TOTALE) + "  " + record.getDetail());
                ((LinearLayout) findViewById(R.id.layoutReservationPriceChart)).addView(labelView);
                continue;
            }

            servicesTotal += record.getAmount();
            TextView nameView = new TextView(host);
            ThemeHelper.applyTextStyle(host, nameView, R.style.large);
            nameView.setTextColor(ThemeHelper.resolveColor(host, R.attr.textColorTitle));
            nameView.setSingleLine();
            nameView.setPadding(2 * host.getResources().getDimensionPixelSize(R.dimen.padding), host.getResources().getDimensionPixelSize(R.dimen.padding) / 2, host.getResources().getDimensionPixelSize(R.dimen.padding), host.getResources().getDimensionPixelSize(R.dimen.padding) / 2);
            nameView.setText(record.getLabel());
            TextView detailView = new TextView(host);
            ThemeHelper.applyTextStyle(host, detailView, R.style.large);
            detailView.setTextColor(ThemeHelper.resolveColor(host, R.attr.textColorTitle));
            detailView.setPadding(4 * host.getResources().getDimensionPixelSize(R.dimen.padding), host.getResources().getDimensionPixelSize(R.dimen.padding) / 2, host.getResources().getDimensionPixelSize(R.dimen.padding), host.getResources().getDimensionPixelSize(R.dimen.padding) / 2);
            detailView.setText(record.getDetail());
            ((LinearLayout) findViewById(R.id.layoutReservationPriceChart)).addView(nameView);
            ((LinearLayout) findViewById(R.id.layoutReservationPriceChart)).addView(detailView);
        }
        // An empty code makes updateTotals use the currency button's text.
        updateTotals("");
    }

    /**
     * Shows the rate line for rate key newRateId and sets extraTotal. Both rate views are hidden when
     * the key is -1 or when the rate or the service cannot be loaded.
     */
    private void updatePriceSummary(long newRateId)
    {
        // Stored first. After a call with -1, rateId is -1; a key whose rate or service fails to
        // load is still kept.
        rateId = newRateId;
        String settingsValue = StorageManager.lookupValue(host, host.getString(R.string.free_currency));
        // The symbol is the first token of the currency setting, split on commas and spaces, with
        // a leading space; e.g. "EUR, USD" gives " EUR".
        String currencySymbol = " " + settingsValue.trim().split("[,\\ ]")[0];

        ContentValues parameters = AppointmentPrices.loadPrices(newRateId, host, database);
        if(rateId == -1 || parameters == null || parameters.size() == 0)
        {
            ((TextView) host.findViewById(R.id.textViewPriceChartQta)).setText("");
            host.findViewById(R.id.textViewPriceChartQta).setVisibility(View.GONE);
            ((TextView) host.findViewById(R.id.textViewPriceChart)).setText("");
            host.findViewById(R.id.textViewPriceChart).setVisibility(View.GONE);
            return;
        }
        ContentValues rates = ServiceQuery.getService(serviceId, host, database);
        if(rates == null || rates.size() == 0)
        {
            ((TextView) host.findViewById(R.id.textViewPriceChartQta)).setText("");
            host.findViewById(R.id.textViewPriceChartQta).setVisibility(View.GONE);
            ((TextView) host.findViewById(R.id.textViewPriceChart)).setText("");
            host.findViewById(R.id.textViewPriceChart).setVisibility(View.GONE);
            return;
        }

        // The cost adjustment only lowers the rate used for children. For example, 20 with a base
        // rate of 50 gives a factor of 0.8 and a final rate of 40. Adults pay the unadjusted base
        // rate.
        int costAdjustPercent = rates.getAsInteger(getString(R.string.free_cost_adjust));

        String rateDescription = parameters.getAsString(host.getString(R.string.rate_description));
        Double baseRate = parameters.getAsDouble(host.getString(R.string.rate_value));
        double costAdjustment = (100 - costAdjustPercent) / (double) 100;
        double finalRate = baseRate * costAdjustment;
        int rateKind = parameters.getAsInteger(host.getString(R.string.rate_kind));

        String adultQtaText = ((EditText) findViewById(R.id.textViewTotaleCustomers)).getText().toString();
        int adultCount = 0;
        if(adultQtaText != null && ! adultQtaText.isEmpty())
            adultCount = Integer.parseInt(adultQtaText);

        String fieldText = ((EditText) findViewById(R.id.textViewTotaleRealCustomerCounter)).getText().toString();
        int childCount = 0;
        if(fieldText != null && ! fieldText.isEmpty())
            childCount = Integer.parseInt(fieldText);

        String utilizations = "( ";
        String totalLabel = getString(R.string.TOTALE) + " ";
        extraTotal = 0;
        double multiplier = 1.0;
        // The first switch sets the time multiplier and its label. A kind outside both switches
        // keeps the multiplier at 1 and an extra total of 0.
        switch(rateKind)
        {
        // counted in days
        case -9997:
        case -9996:
            // Whole days by integer division: 36 hours give 1 with the singular label, and 71
            // hours give 2 with the plural label. Under 24 hours gives 0, which uses the plural
            // label and prices to 0.
            int amount = (int)((endMillis - startMillis) / (1000 * 60 * 60 * 24));
            if(amount > 0 && amount < 2)
                utilizations = "( " + String.format("%.0f", (double) amount) + " " + getString(R.string.singular_night);
            else
                utilizations = "( " + String.format("%.0f", (double) amount) + " " + getString(R.string.plural_night);
            multiplier = amount;
            break;
        // counted in hours
        case -9998:
        case -9995:
            // Hours keep their fraction, e.g. 90 minutes gives 1.5. The label rounds half up and
            // shows "2", while the price uses 1.5.
            double hours = (endMillis - startMillis) / (double)(1000 * 60 * 60);
            utilizations = "( " + String.format("%.0f",hours) + " " + getString(R.string.hours);
            multiplier = hours;
            break;
        }

        String servicesStr = "";
        // The second switch prices the rate. For the two flat kinds the amount is the base rate
        // times the multiplier, e.g. 50 for 3 days gives 150.
        switch(parameters.getAsInteger(getString(R.string.rate_kind)))
        {
        case -9998:
        case -9997:
            servicesStr = String.format(baseRate % 1 != 0 ? "%.2f" : "%.0f", baseRate) + currencySymbol + " * " + String.format("%.0f", multiplier);
            extraTotal = baseRate * multiplier;
            break;
        // charged per adult and per child
        case -9996:
        case -9995:
            // The per-head kinds charge adults at the base rate and children at the adjusted rate.
            // A base of 50, an adjustment of 20, 3 days, 2 adults and 1 child give 300 + 120 =
            // 420. With both counts at 0 the amount stays 0.
            if(adultCount > 0)
            {
                utilizations += " / " + adultCount + " " + getString(R.string.txPtotal).replace(":", "").toLowerCase();
                servicesStr = String.format(baseRate % 1 != 0 ? "%.2f" : "%.0f", baseRate) + currencySymbol + " * " + String.format("%.0f", multiplier) + " * " + adultCount;
                extraTotal = baseRate * multiplier * adultCount;
            }
            if(childCount > 0)
            {
                utilizations += " / " + childCount + " " + getString(R.string.txCtotal).replace(":", "").toLowerCase();
               if( !servicesStr.isEmpty())
                    servicesStr += " + ";
                servicesStr += String.format(finalRate % 1 != 0 ? "%.2f" : "%.0f", finalRate) + currencySymbol + " * " + String.format("%.0f", multiplier) + " * " + childCount;
                extraTotal += finalRate * multiplier * childCount;
            }
            break;
        }
        // The rate description closes the first label line; the second line shows the arithmetic.
        utilizations += " / \"" + rateDescription + "\" )";
        String description = utilizations + "\n" + servicesStr;

        String extraTotalStr = String.format(extraTotal % 1 != 0 ? "%.2f" : "%.0f", extraTotal);

        totalLabel += extraTotalStr + " " + currencySymbol;

        ((TextView) findViewById(R.id.textViewPriceChart)).setTextColor(ThemeHelper.resolveColor(host, R.attr.info));
        ((TextView) findViewById(R.id.textViewPriceChartQta)).setText(description);
        findViewById(R.id.textViewPriceChartQta).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.textViewPriceChart)).setText(totalLabel);
        findViewById(R.id.textViewPriceChart).setVisibility(View.VISIBLE);

        // updateTotals now sees the new extraTotal.
        updateTotals("");
    }

    /**
     * Writes the start and end dates, the hours and the duration to their buttons from the two
     * calendars, so both calendars must be set before this runs.
     */
    private void updateDateButtons()
    {
        ((Button) findViewById(R.id.buttonReservationDate)).setText(String.format(Locale.getDefault(), "%te %tb %tY", startCalendar, startCalendar, startCalendar));
        ((Button) findViewById(R.id.buttonReservationEndDate)).setText(String.format(Locale.getDefault(), "%te %tb %tY", endCalendar, endCalendar, endCalendar));
        ((Button) findViewById(R.id.buttonReservationHour)).setText(DateFormatter.formatHourMinute(host, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE)));
        ((Button) findViewById(R.id.buttonReservationEndHour)).setText(DateFormatter.formatHourMinute(host, endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE)));
        ((Button) findViewById(R.id.buttonReservationEndTime)).setText(DateFormatter.formatDuration(host, endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis()));
        // A changed date clears the white and red marking set for a dirty row.
        if(dateChanged)
        {
            ((Button) findViewById(R.id.buttonReservationDate)).setTextColor(ThemeHelper.resolveColor(host, R.attr.textColorTitle));
            ((Button) findViewById(R.id.buttonReservationEndDate)).setTextColor(ThemeHelper.resolveColor(host, R.attr.textColorTitle));
            ((Button) findViewById(R.id.buttonReservationHour)).setTextColor(ThemeHelper.resolveColor(host, R.attr.textColorTitle));
            ((Button) findViewById(R.id.buttonReservationEndHour)).setTextColor(ThemeHelper.resolveColor(host, R.attr.textColorTitle));
            ((Button) findViewById(R.id.buttonReservationEndTime)).setTextColor(ThemeHelper.resolveColor(host, R.attr.textColorTitle));
            ((TextView) findViewById(R.id.textViewReservationDuration)).setTextColor(ThemeHelper.resolveColor(host, R.attr.textColorTitle));
        }
        // The "**" marker survives only while nothing was changed and the label already carried
        // it. Either way the label is rebuilt as weekday, date and time.
        if(!dateChanged && ((TextView) findViewById(R.id.textViewReservationDuration)).getText().toString().contains("**"))
            ((TextView) findViewById(R.id.textViewReservationDuration)).setText("** " + DateFormatter.formatWeekday(getApplicationContext(), startCalendar) + " - " + DateFormatter.formatDate(getApplicationContext(), startCalendar) + " - " + DateFormatter.formatTime(getApplicationContext(), startCalendar) + " **");       
        else
            ((TextView) findViewById(R.id.textViewReservationDuration)).setText(DateFormatter.formatWeekday(getApplicationContext(), startCalendar) + " - " + DateFormatter.formatDate(getApplicationContext(), startCalendar) + " - " + DateFormatter.formatTime(getApplicationContext(), startCalendar));

    }

    /**
     * Shows the employee's name and makes id the current employee. -1 is ignored, and an id with
     * no record sets the current employee to -1. An empty last name falls back to company plus
     * first name.
     */
    private void showEmployee(long id)
    {
        if(id == -1)
            return;
        ContentValues employeeData = AbsenceQuery.getEmployee(id, host, database);
        if(employeeData == null || employeeData.size() == 0)
        {
            employeeId = -1;
            return;
        }

        String name;
        name = employeeData.getAsString(host.getString(R.string.ContactLastname));
        // Example: an empty last name, company "Studio" and first name "A" give "Studio A"; with
        // no company the name is just "A".
        if(name.isEmpty())
        {
            String companyName = employeeData.getAsString(host.getString(R.string.CustomerFirm));
            if(!companyName.isEmpty())
                companyName += " ";
            name = companyName + employeeData.getAsString(host.getString(R.string.ContactFirstname));
        }
        ((TextView) host.findViewById(R.id.textContactName)).setText(name);
        // Only a found record changes the current employee.
        employeeId = id;
    }

    /**
     * Shows the currency on the button and on the three labels, then recomputes the totals with
     * it, which in auto mode can rewrite the price.
     */
    private void showCurrency(String description)
    {
        ((Button) findViewById(R.id.btnCurrency)).setText(description);
        ((TextView) findViewById(R.id.textViewCurrency)).setText(description);
        ((TextView) findViewById(R.id.textViewCurrency2)).setText(description);
        ((TextView) findViewById(R.id.textViewCurrency3)).setText(description);
        updateTotals(description);
    }

    private void updateAlarmIcon()
    {
        ((ImageView) findViewById(R.id.imageViewParentsAlarmIcon)).setImageResource(AlarmOptions.optionColor(host, alarmOption));
    }

    private void showServiceColor()
    {
        // A missing service leaves the label and the swatch unchanged.
        ContentValues colors = ServiceQuery.getService(serviceId, host, database);
        if(colors == null || colors.size() == 0)
            return;

        ((TextView) findViewById(R.id.textViewService)).setText(colors.getAsString(host.getString(R.string.free_timeline_abm_text)));

        // A colour of -1 uses the default background drawable instead of a plain colour.
        int textColor = colors.getAsInteger(getString(R.string.free_text_color));
        if(textColor == -1)
            findViewById(R.id.imageViewAppointmStatusColor).setBackgroundResource(R.drawable.background_default);
        else
            findViewById(R.id.imageViewAppointmStatusColor).setBackgroundColor(textColor);
    }

    private void updateSmsAlarmIcon()
    {
        ((ImageView) findViewById(R.id.imageViewChildrenAlarmIcon)).setImageResource(AlarmOptions.optionColor(host, smsAlarmOption));
    }

    private void showServantName(long id)
    {
        // A missing record leaves the button and servantId unchanged.
        ContentValues contact = ColorMapLoader.getRecord(id, host, database);
        if(contact == null)
            return;

        host.findViewById(R.id.buttonReservationContact).setBackgroundResource(ColorMapLoader.getBackgroundResource(host,
            contact.getAsInteger(host.getString(R.string.free_bg_color))));
        ((Button) host.findViewById(R.id.buttonReservationContact)).setTextColor(Color.WHITE);

        ((Button) host.findViewById(R.id.buttonReservationContact)).setText(contact.getAsString(host.getString(R.string.servant_title)) + 
            contact.getAsString(host.getString(R.string.servant_name)));
        servantId = id;
    }

    /**
     * Recomputes the discount percentage and the remainder, which is price minus discount minus
     * extra price. Example: price "100", discount "10" and extra "5" give "10%" and "85". Commas
     * are read as decimal points. Any parse failure, such as an empty price or extra field, is
     * swallowed and leaves the earlier texts in place.
     */
    private void recalcDiscount()
    {
        if(((EditText) findViewById(R.id.editTextReservPriceExtra)).getText().toString() == null)
            return;
        try
        {
            double price = Double.parseDouble(((EditText) findViewById(R.id.editTextReservPrice)).getText().toString().replace(",", "."));
            String fieldText = ((EditText) findViewById(R.id.editTextReservDiscount)).getText().toString();
            double discount;
            if(fieldText != null && !((EditText) findViewById(R.id.editTextReservDiscount)).getText().toString().isEmpty())
            {
                discount = Double.parseDouble(((EditText) findViewById(R.id.editTextReservDiscount)).getText().toString().replace(",", "."));
                // The percentage is capped at 100, so a discount of 30 on a price of 20 shows
                // "100%".
                double discountPercentage = discount == 0 ? 0 : discount * 100 / price;
                if(discountPercentage > 100)
                    discountPercentage = 100;
                String format = discountPercentage % 1 != 0 ? "%.1f" : "%.0f";
                ((TextView) findViewById(R.id.textViewReservDiscountPercent)).setText(String.format(format, discountPercentage) + "%");
            }
            else
            {
                ((TextView) findViewById(R.id.textViewReservDiscountPercent)).setText("");
                discount = 0;
            }
            double remainder = price - discount - Double.parseDouble(((EditText) findViewById(R.id.editTextReservPriceExtra)).getText().toString().replace(",", "."));
            String format = remainder % 1 != 0 ? "%.2f" : "%.0f";
            ((TextView) findViewById(R.id.textViewReservRemainder)).setText(String.format(format, remainder));
        }
        catch(Exception ignored) {}
    }

    /**
     * Writes the automatic price and the totals block. The price field is overwritten only in auto
     * mode and only when the shown currency equals the first token of the currency setting;
     * otherwise the delete-price button is shown instead.
     */
    private void updateTotals(String currencyCode)
    {
        String settingsValue = StorageManager.lookupValue(host, host.getString(R.string.free_currency));
        String currencySymbol = settingsValue.trim().split("[,\\ ]")[0];

        if(currencyCode == null || currencyCode.isEmpty())
            currencyCode = ((Button) findViewById(R.id.btnCurrency)).getText().toString();
        if(currencyCode.trim().equals(currencySymbol.trim()) && priceMode == DefaultValues.MODE_AUTO)
        {
            // Example: a servicesTotal of 30 and an extraTotal of 12.5 write "42.50".
            String formatString = (servicesTotal + extraTotal) % 1 != 0 ? "%.2f" : "%.0f";

            ignoreDiscountChange = true;
            ((EditText) findViewById(R.id.editTextReservPrice)).setText(String.format(formatString, servicesTotal + extraTotal));
            findViewById(R.id.btnDeleteReservPrice).setVisibility(View.GONE);
        }
        else
            findViewById(R.id.btnDeleteReservPrice).setVisibility(View.VISIBLE);

        // A zero total hides the chart button without clearing the old total texts.
        if(servicesTotal + extraTotal == 0)
            findViewById(R.id.buttonViewChart).setVisibility(View.GONE);
        else
        {
            String priceFormat = servicesTotal % 1 != 0 ? "%.2f" : "%.0f";
            ((TextView) findViewById(R.id.textViewReservationPrice)).setText(String.format(priceFormat, servicesTotal));

            priceFormat = extraTotal % 1 != 0 ? "%.2f" : "%.0f";
            ((TextView) findViewById(R.id.textViewReservationPriceExtra)).setText(String.format(priceFormat, extraTotal));

            priceFormat = (servicesTotal + extraTotal) % 1 == 0 ? "%.0f" : "%.2f";

            ((TextView) findViewById(R.id.textViewReservationPriceTot)).setText(String.format(priceFormat, servicesTotal + extraTotal) + "  " + currencySymbol);
            findViewById(R.id.buttonViewChart).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adjusts the adult count after a chip is added or removed, but only while the count still
     * matched the chips. A count of 2 becomes 3 when a third id is added, and 3 becomes 2 when one
     * is removed; other counts stay as typed. Writing the field fires its watcher, which reprices.
     */
    private void updateAdultCount(boolean removed)
    {
        String fieldText = ((EditText) findViewById(R.id.textViewTotaleCustomers)).getText().toString();
        int adultTotal = 0;
        if(fieldText != null && ! fieldText.isEmpty())
            adultTotal = Integer.parseInt(fieldText);

        fieldText = ((EditText) findViewById(R.id.textViewTotaleRealCustomerCounter)).getText().toString();
        int childTotal = 0;
        if(fieldText != null && ! fieldText.isEmpty())
            childTotal = Integer.parseInt(fieldText);

        ArrayList<Long> ids = AppointmentQuery.parseIds(customerIds);
        // keep the adult total in step with the chips, unless a child total was entered
        if(childTotal == 0)
        {
            if(removed && ids.size() == adultTotal - 1)
                ((EditText) findViewById(R.id.textViewTotaleCustomers)).setText(ids.size() + "");
            else
            if(ids.size() == adultTotal + 1)
                ((EditText) findViewById(R.id.textViewTotaleCustomers)).setText(ids.size() + "");
        }
    }

    /**
     * Rebuilds the chip row from scratch. Chips follow the order of the entries from getCustomers,
     * not the order of the ids.
     */
    private void showCustomerChips(String ids)
    {
        LinearLayout.LayoutParams chipParam;
        chipParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        chipParam.topMargin = 0; chipParam.bottomMargin = 0;

        ((LinearLayout) findViewById(R.id.layoutContactChips)).removeAllViews();
        // Walks all customers and keeps those whose id is in ids; a null list returns with the row
        // already emptied.
        ArrayList<AbsenceEntry> list = AppointmentNotifier.getCustomers(host, database);

        ArrayList<Long> customerIds = AppointmentQuery.parseIds(ids);
        if(list == null)
            return; 
        for(AbsenceEntry contact : list)
        {
            if(customerIds.contains(contact.getId()))
            {
                chipParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                chipParam.leftMargin = host.getResources().getDimensionPixelSize(R.dimen.chip_separation_width) * 4;
                chipParam.rightMargin = host.getResources().getDimensionPixelSize(R.dimen.chip_separation_width) * 2;
                
                LinearLayout chip = new LinearLayout(host);
                chip.setPadding(
                    getResources().getDimensionPixelSize(R.dimen.chip_padding_width),
                    getResources().getDimensionPixelSize(R.dimen.chip_initial_height),
                    getResources().getDimensionPixelSize(R.dimen.chip_padding_width),
                    getResources().getDimensionPixelSize(R.dimen.chip_initial_height));
                
                chip.setLayoutParams(chipParam);
                chip.setOrientation(LinearLayout.HORIZONTAL);
                chip.setBackgroundResource(R.drawable.border);
                chip.setClickable(true);

                View servantColor = new View(host);

                // A customer whose colour record is missing or has colour -1 gets no chip,
                // although its id stays in customerIds.
                ContentValues contactDetail = ColorMapLoader.getRecord(contact.getValues().getAsLong(host.getString(R.string.CustomerId)), host, database);
                int color = -1;
                if(contactDetail != null)
                    color = contactDetail.getAsInteger(host.getString(R.string.free_bg_color));
                if(color == -1)
                    continue;
                servantColor.setBackgroundResource(ColorMapLoader.getBackgroundResource(host, color));
                LinearLayout.LayoutParams colorParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.chip_dot_width),
                    getResources().getDimensionPixelSize(R.dimen.chip_dot_height));

                colorParams.topMargin = (int) (host.getResources().getDimensionPixelSize(R.dimen.square_radius) * 0.52f);
                colorParams.bottomMargin = 0;
                servantColor.setLayoutParams(colorParams);

                ServantLabel servantName = new ServantLabel(host, contact.getId());
                
                servantName.setSingleLine();                
                servantName.setText("  " + contact.getValues().getAsString(host.getString(R.string.CustomerFirstname)) + " "
                    + contact.getValues().getAsString(host.getString(R.string.CustomerLastname)));
                
                ThemeHelper.applyTextStyle(host, servantName, R.style.large);
                servantName.setTextColor(ThemeHelper.resolveColor(host, R.attr.textColorTitle));
                servantName.setPadding(0, host.getResources().getDimensionPixelSize(R.dimen.chip_separation_width), 0,
                    host.getResources().getDimensionPixelSize(R.dimen.chip_separation_width));
                // The clicked chip is remembered so onRequestPermissionsResult can click it again.
                // Notify options are offered unless free_notify is "N".
                chip.setOnClickListener(new View.OnClickListener()
                {
                    @Override public void onClick(View v)
                    {
                        pendingClickView = (LinearLayout) v;
                        boolean will_notify = !settings.getAsString(host.getString(R.string.free_notify)).trim().equals("N");
                        ActionPopup.showActionPopup(host, database,
                                contact.getValues().getAsString(host.getString(R.string.CustomerFirstname)) + " "
                                + contact.getValues().getAsString(host.getString(R.string.CustomerLastname)),
                                contact.getValues().getAsString(host.getString(R.string.CustomerPhone)),
                                contact.getId(), will_notify, customerMenuCallback, servantName);
                    }
                });
                chip.addView(servantColor);
                chip.addView(servantName);
                ((LinearLayout) findViewById(R.id.layoutContactChips)).addView(chip, chipParam);
            }
        }

        ArrayList<Long> allIds = AppointmentQuery.parseIds(ids);
        for(int i = 0; i < allIds.size(); i++)
            if(allIds.get(i) == -1)
               allIds.remove(i);
    }

    /**
     * Returns 1 when it has sent the user elsewhere (settings screen, permission request or
     * message) and save must stop, and 0 when nothing blocks the alarms. It does nothing when both
     * alarm options are -1. onResume calls it only until it has run once, so returning from a
     * settings screen does not open it again; each save re-runs the checks.
     */
    private int checkNotifications()
    {
        notificationsChecked = true;
        if(alarmOption != -1 || smsAlarmOption != -1)
        {
            // Exact alarms are checked first on Android 12 (API 31) and later; without them, the
            // package's exact-alarm settings screen opens under requestExactAlarm.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !((AlarmManager) host.getApplicationContext().getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms())
            {
                Intent intentExact = new Intent();
                intentExact.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                intentExact.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentExact.setData(Uri.parse("package:" + getPackageName()));
                // The wait overlay shown by the save click is hidden before each early return, so
                // the form is usable when the user comes back.
                try { findViewById(R.id.relativeWait).setVisibility(View.GONE); } catch(Exception ignored) {}
                startActivityForResult(intentExact, requestExactAlarm);
                return 1;
            }

            if(alarmOption != -1)
            {
                // The runtime notification permission exists from Android 13 (API 33) on. It is
                // requested only when an alarm option is set.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    if(true == PermissionHelper.requestPermission(this, handler, 6))
                    {
                        try { findViewById(R.id.relativeWait).setVisibility(View.GONE); } catch(Exception ignored) {}
                        return 1;
                    }

                // When app notifications are off, the app's notification settings screen opens.
                if(!NotificationManagerCompat.from(host).areNotificationsEnabled())
                {
                    try { findViewById(R.id.relativeWait).setVisibility(View.GONE); } catch(Exception ignored) {}
                    Intent intentNotice = new Intent();
                    intentNotice.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intentNotice.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivityForResult(intentNotice, 9999);
                    return 1;
                }
            }

            final SupportDialog supportDialog = new SupportDialog();
            // When SupportDialog reports it is not available, a message is shown and its callback
            // opens the support dialog.
            if(!supportDialog.isAvailable(host))
            {
                ThemeHelper.showMessage(host, host.getString(R.string.notification_channel_unavailable), null, new Handler.Callback()
                {
                    @Override public boolean handleMessage(Message message)
                    {
                        supportDialog.show(host);
                        return false;
                    }});
                try { findViewById(R.id.relativeWait).setVisibility(View.GONE); } catch(Exception ignored) {}
                return 1;
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                if(((AlarmManager) getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms() == false)
                {
                    Intent intent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
                    try { findViewById(R.id.relativeWait).setVisibility(View.GONE); } catch(Exception ignored) {}
                    host.startActivity(intent);
                    return 1;
                }
        }
        return 0;
    }

    /**
     * Returns true when the chosen times conflict with another booking; the save button is then
     * disabled and dimmed. Without an employee or a service it returns false and leaves the button
     * as it is.
     */
    private boolean updateSaveButton()
    {
        if(AddReservationActivity.employeeId == -1)
            return false;
        if(AddReservationActivity.serviceId == -1)
            return false;

        // The check receives the current appointment id, the two times, the service and the
        // employee. Any result other than CONFLICT_NONE counts as a conflict.
        long conflictResult = AppointmentQuery.checkConflict(host, database, AddReservationActivity.appointmentId,
                AddReservationActivity.this.startCalendar.getTimeInMillis(),
                AddReservationActivity.this.endCalendar.getTimeInMillis(),
                AddReservationActivity.serviceId, AddReservationActivity.employeeId);
        if(conflictResult != AppointmentQuery.CONFLICT_NONE)
        {
            findViewById(R.id.btnSaveAppointment).setEnabled(false);
            findViewById(R.id.btnSaveAppointment).setAlpha(.7f);
            return true;
        }
        findViewById(R.id.btnSaveAppointment).setEnabled(true);
        findViewById(R.id.btnSaveAppointment).setAlpha(1.0f);
        return false;
    }

    /**
     * Resets the placeholder row of a new appointment by setting its timer and deleted columns to
     * 0; existing appointments return at once. ChangeGuard is set to 0 for the update and back to
     * 1 after it. It runs on save, after the placeholder's values were copied, and in onDestroy.
     */
    private void deleteIfEmpty()
    {
        if (appointmentId >= 0)
            return;

        ContentValues updateParams = new ContentValues();

        updateParams.put(getString(R.string.dex_timer), 0);
        updateParams.put(getString(R.string.dex_deleted), 0);

        ChangeGuard.setGuard(host, database, 0);
        AppointmentQuery.update(reservationId, updateParams, host, database);
        ChangeGuard.setGuard(host, database, 1);
    }

    /**
     * Makes sure a row with _id 0 exists for the timer of a new appointment. If row 0 is missing
     * or empty, a row with only _id set is inserted and reservationId takes the insert's result;
     * otherwise reservationId stays 0.
     */
    private void createPlaceholder()
    {
        reservationId = 0;
        ContentValues existingRow = AppointmentQuery.getById(0, host, database);
        if(existingRow == null || existingRow.size() == 0)
        {
            ContentValues newRow = existingRow;
            if(newRow == null)
                newRow = new ContentValues();
            newRow.clear();
            newRow.put("_id", 0);

            ChangeGuard.setGuard(host, database, 0);
            reservationId = AppointmentQuery.insert(newRow, host, database);
            ChangeGuard.setGuard(host, database, 1);
        }
    }

    /**
     * Returns the first non-empty token of the currency setting, split on commas and spaces, e.g.
     * " EUR, USD" gives "EUR". A null or empty setting gives the dynServant string.
     */
    private String defaultCurrency()
    {
        String result = host.getString(R.string.dynServant);
        String settingsValue = StorageManager.lookupValue(host, host.getString(R.string.free_currency));
        if(settingsValue != null && ! settingsValue.isEmpty())
            for(String token : settingsValue.split("[,\\ ]"))
                if(!token.isEmpty())
                {
                    result = token;
                    break;
                }
        return result;
    }

    /// MAIN - BUTTON CLICKED
//-------------------------
    public boolean onSaveClicked(View view)
    {
        // Handles both save and abort. Save walks a chain of gates in a fixed order: employee,
        // service, active servant, notification readiness, SMS readiness, then time conflict. A
        // gate that stops returns early, leaving the form as it is so save can be pressed again.
        String appointmentTableName;
        // Carries the new date back to the caller when the date changed.
        Intent data = new Intent();

        if(view.getId() == R.id.btnSaveAppointment)
        {
        /// SELECT EMPLOYEE
        //------------------

            if(employeeId == -1)
            {
                // With no employee, the contact picker opens; its callback reruns the conflict
                // check, and save must be pressed again.
                findViewById(R.id.relativeWait).setVisibility(View.GONE);
                ContactPicker.show(host, database, view, host.getString(R.string.singular_contact), false, employeeCallback);
                return true;
            }

        /// SELECT SERVICE
        //-----------------

            if(serviceId == -1)
            {
                // With no service, the service picker opens, following the same flow as the
                // employee picker.
                ServicePicker.showServicePicker(host, findViewById(R.id.btnSaveAppointment), database, serviceCallback);
                findViewById(R.id.relativeWait).setVisibility(View.GONE);
                return true;
            }

        /// SELECT SERVANT
        //-----------------

            ContentValues contact = ColorMapLoader.getRecord(servantId, host, database);
            // A servant record that is missing or inactive stops save with a message.
            if(contact == null || contact.getAsInteger(getString(R.string.servant_active)) == 0)
            {
                ThemeHelper.showToast(host, getString(R.string.no_servant_selected));
                findViewById(R.id.relativeWait).setVisibility(View.GONE);
                return true;
            }

        /// SYSTEM NOTIFICATION GRANTED
        //------------------------------

            if(alarmOption != -1 || smsAlarmOption != -1)
                if(1 == checkNotifications())
                    return false;

            // SMS readiness is checked only when an SMS alarm option is set and the device can
            // send SMS.
            if(PhoneIntents.isSmsCapable(host) && smsAlarmOption != -1)
            {
                SmsServiceHelper smsHelper = new SmsServiceHelper();
                // When the SMS service is missing, its about link opens. When its permissions are
                // missing, ItemsListAct of the free_pkg package opens with the "po" and theme
                // extras. Either way save stops.
                if(SmsServiceHelper.isServiceAvailable(host) == false)
                {
                    handler.post(new Runnable()
                    {
                        @Override public void run()
                        {
                            SmsServiceHelper.openAboutLink(host);
                        }});
                    return true;
                }
                if(!SmsServiceHelper.hasRequiredPermissions(host))
                {
                    Intent intentPermit = new Intent();
                    intentPermit.setClassName(host.getString(R.string.free_pkg), host.getString(R.string.free_pkg) + ".ItemsListAct");
                    intentPermit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentPermit.putExtra("po", true);
                    intentPermit.putExtra("thi", ThemeHelper.getThemeIndex(host));
                    host.startActivity(intentPermit);
                    findViewById(R.id.relativeWait).setVisibility(View.GONE);
                    return true; 
                }
            }

        /// DURATION, CHANGE ELEMENTS
        //----------------------------

            long durationMillis = endMillis - startMillis;
            // A zero or negative duration, e.g. after the end was moved before the start, is saved
            // as one hour (3,600,000 ms).
            if(durationMillis <= 0)
                durationMillis = 60 * 60 * 1000;
            appointmentTableName = getApplicationContext().getResources().getString(R.string.dex_table);

            ContentValues values = new ContentValues();

            Calendar calendar = Calendar.getInstance();
            // The year, month and day of the new start go back as y, m and d extras.
            if(dateChanged)
            {
                calendar.setTimeInMillis(startMillis);
                data.putExtra("y", calendar.get(Calendar.YEAR));
                data.putExtra("m", calendar.get(Calendar.MONTH));
                data.putExtra("d", calendar.get(Calendar.DAY_OF_MONTH));
            }

        /// CHECK CONFLICT
        //-------------------------------

            if(updateSaveButton())
            {
                // updateSaveButton has just rerun the conflict check; a conflict stops save and
                // leaves the button disabled.
                findViewById(R.id.relativeWait).setVisibility(View.GONE);
                return true;
            }

            values.clear();
            values.put(getResources().getString(R.string.dex_start), startMillis);
            values.put(getResources().getString(R.string.dex_duration), durationMillis);
            values.put(getResources().getString(R.string.dex_service), serviceId);
            values.put(getResources().getString(R.string.dex_title), ((EditText) findViewById(R.id.editTextReservTitle)).getText().toString().trim());

            String notesValue = notesInput.getText().toString().trim();
            values.put(getResources().getString(R.string.dex_notes), notesValue);
            // The app and SMS alarm options go into dex_adults and dex_children, the columns
            // loadReservation reads them from.
            values.put(getResources().getString(R.string.dex_adults), alarmOption);
            values.put(getResources().getString(R.string.dex_children), smsAlarmOption);
            values.put(getResources().getString(R.string.dex_custOrder), ((EditText) findViewById(R.id.titleAlert)).getText().toString().trim());

            values.put(getResources().getString(R.string.dex_tag_customers), customerIds);
            values.put(getResources().getString(R.string.dex_servant_id), servantId);
            values.put(getResources().getString(R.string.dex_customer_id), employeeId);

            values.put(getResources().getString(R.string.dex_price_mode), priceMode);
            // Each price value is parsed on its own, with commas read as decimal points. A value
            // that fails to parse is left out of values and its stack trace printed, while the
            // rest is still saved.
            try
            {
                String fieldText = ((Button) findViewById(R.id.btnCurrency)).getText().toString();
                if(fieldText == null)
                    fieldText = "";
                values.put(getResources().getString(R.string.dex_currency), fieldText.trim());
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            try
            {
                String fieldText = ((EditText) findViewById(R.id.editTextReservPrice)).getText().toString();
                if(fieldText == null || fieldText.isEmpty())
                    fieldText = "0";
                values.put(getResources().getString(R.string.dex_base_price), Double.parseDouble(fieldText.replace(",", ".")));
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            try
            {
                String fieldText = ((EditText) findViewById(R.id.editTextReservDiscount)).getText().toString();
                if(fieldText == null || fieldText.isEmpty())
                    fieldText = "0";
                values.put(getResources().getString(R.string.dex_discount), Double.parseDouble(fieldText.replace(",", ".")));
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            try
            {
                String fieldText = ((EditText) findViewById(R.id.editTextReservPriceExtra)).getText().toString();
                if(fieldText == null || fieldText.isEmpty())
                    fieldText = "0";
                values.put(getResources().getString(R.string.dex_extra_price), Double.parseDouble(fieldText.replace(",", ".")));
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            try
            {
                String fieldText = ((EditText) findViewById(R.id.editTextReservExtraCount)).getText().toString();
                if(fieldText == null || fieldText.isEmpty())
                    fieldText = "0";
                values.put(getResources().getString(R.string.dex_rextra_rate), Double.parseDouble(fieldText.replace(",", ".")));
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }

            // A selection still at "?" is left out of values.
            if(!serviceSelection.equals("?"))
                values.put(getResources().getString(R.string.dex_rtag_visits), serviceSelection);
            values.put(getResources().getString(R.string.dex_rate), rateId);
            // A date change sets the flag column to flagChanged; an insert below always sets it.
            if(dateChanged)
                values.put(getResources().getString(R.string.dex_flag), getResources().getInteger(R.integer.flagChanged));

            // Empty counts are saved as 0.
            String fieldText = ((EditText) findViewById(R.id.textViewTotaleCustomers)).getText().toString();
            int adultTotal = 0;
            if(fieldText != null && ! fieldText.isEmpty())
                adultTotal = Integer.parseInt(fieldText);
            values.put(getResources().getString(R.string.dex_adult_total), adultTotal);

            fieldText = ((EditText) findViewById(R.id.textViewTotaleRealCustomerCounter)).getText().toString();
            int childTotal = 0;
            if(fieldText != null && ! fieldText.isEmpty())
                childTotal = Integer.parseInt(fieldText);
            values.put(getResources().getString(R.string.dex_child_total), childTotal);

            // For an existing appointment, the row is updated in place, with reminder calls before
            // and after the update.
            if(appointmentId != -1)
            {
                boolean phoneAlarmStart = false;
                try
                {
                   // The setting holds a template. A service change sends reminders only when the
                   // template contains the dynNotes placeholder; a failed lookup counts as false.
                   phoneAlarmStart = StorageManager.lookupValue(host, getString(R.string.free_alarm_start)).contains(getString(R.string.dynNotes));
                }
                catch(Exception ignored) {}

                // This reads as (template uses notes and the service changed) or the date changed,
                // in each case only for a non-dirty row. Example: if only the date changed,
                // sendTimedReminder runs with 2 before the update and with 1 after it.
                if((phoneAlarmStart && originalServiceId.longValue() != serviceId || dateChanged) && rowFlag != getResources().getInteger(R.integer.flagDirty))
                    TimedReminderSender.sendTimedReminder(appointmentId, 2, host, database);
                // An employee different from the one first loaded triggers the single-reminder
                // pair around the update, unless the timed reminder, which sends it too, went out.
                else if(originalEmployeeId.longValue() != employeeId && rowFlag != getResources().getInteger(R.integer.flagDirty))
                    SingleReminderSender.sendSingleReminder(appointmentId, 2, host, database);

                String dbg = "" + appointmentId;

                AppointmentQuery.update(appointmentId, values, host, database);
                phoneAlarmStart = false;
                try
                {
                    phoneAlarmStart = StorageManager.lookupValue(host, getString(R.string.free_alarm_res)).contains(getString(R.string.dynNotes));
                }
                catch(Exception ignored) {}
                // The same choice is made after the update, checked against the free_alarm_res
                // template and called with 1.
                if((phoneAlarmStart && originalServiceId.longValue() != serviceId || dateChanged) && rowFlag != getResources().getInteger(R.integer.flagDirty))
                    TimedReminderSender.sendTimedReminder(appointmentId, 1, host, database);
                else if(originalEmployeeId.longValue() != employeeId && rowFlag != getResources().getInteger(R.integer.flagDirty))
                    SingleReminderSender.sendSingleReminder(appointmentId, 1, host, database);
            }
            else
            {
                // For a new appointment, the placeholder's timer and deleted values are copied
                // into the new row, then deleteIfEmpty resets the placeholder.
                ContentValues currentRow = AppointmentQuery.getById(reservationId, host, database);
                if(currentRow != null && currentRow.size() > 0)
                {
                    values.put(getString(R.string.dex_timer), currentRow.getAsLong(getString(R.string.dex_timer)));
                    values.put(getString(R.string.dex_deleted), currentRow.getAsLong(getString(R.string.dex_deleted)));
                    deleteIfEmpty();
                }
                values.put(getResources().getString(R.string.dex_flag), getResources().getInteger(R.integer.flagChanged));

                // After the insert, ChangeGuard begin and end run, a sync is recorded, and a timed
                // reminder with 1 is sent for the new id.
                long newId = AppointmentQuery.insert(values, host, database);
                ChangeGuard.beginChange(host, database);
                ChangeGuard.endChange(host, database);
                new SyncState().recordSync(host, System.currentTimeMillis(), 2);
                TimedReminderSender.sendTimedReminder(newId, 1, host, database);
            }

            // If start, end, service, servant or row flag differs from its first loaded value,
            // another sync is recorded. A null original never counts as a change.
            boolean changedCritical = false;
            changedCritical |= originalStartMillis != null && originalStartMillis.longValue() != startMillis;
            changedCritical |= originalEndMillis != null && originalEndMillis.longValue() != endMillis;
            changedCritical |= originalServiceId != null && originalServiceId.longValue() != serviceId;
            changedCritical |= originalServantId != null && originalServantId.longValue() != servantId;
            changedCritical |= originalRowFlag != null && originalRowFlag.intValue() != rowFlag;

            if(changedCritical)
                new SyncState().recordSync(host, System.currentTimeMillis(), 2);

            // The cache is invalidated on every successful save, just before the result is set and
            // the activity finishes.
            new CacheInvalidator().invalidate(getApplicationContext(), database);
            setResult(RESULT_OK, data);
            finish();
        }
        // Abort saves nothing and returns -1 ids with RESULT_CANCELED.
        if(view.getId() == R.id.btnAbortAppointment)
        {
            data.putExtra("appointment_db_id", -1L);
            data.putExtra("user_id", -1L);

            setResult(RESULT_CANCELED, data);
            finish();
        }
        return true;
    }

    /// ON ACTIVITY RESULT
    //----------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A result that is not RESULT_OK is ignored for every request.
        if(resultCode != RESULT_OK)
            return;

        int REQUEST_ADDRESSBOOKUSER = getApplicationContext().getResources().getInteger(R.integer.REQ_EDIT_USER);

        getApplicationContext().getResources().getInteger(R.integer.REQ_SERVANT);

        // For an edit-user result, customers are reloaded so the new name is searchable. A
        // returned id of -1 closes this activity; any other id is added to customerIds, as in the
        // suggestion click.
        if(requestCode == REQUEST_ADDRESSBOOKUSER)
        {
            loadCustomers();

            selectedCustomerId = data.getLongExtra("user_db_id", -1);
            if(selectedCustomerId == -1)
            {
                finish();
            }
            else
            {
                if(!AppointmentQuery.parseIds(customerIds).contains(selectedCustomerId))
                    if(customerIds.length() == 0)
                        customerIds = selectedCustomerId + "";
                    else
                        customerIds += "," + selectedCustomerId;
                // Posted so the views are updated after the result handling;
                // updateAdultCount(false) may raise the adult count by one.
                handler.post(new Runnable()
                {
                    @Override public void run()
                    {
                        selectedCustomerId = -1;
                        customerInput.setText("");
                        showCustomerChips(customerIds);
                        updateAdultCount(false);
                    }
                });
            }
        }

        int REQUEST_CUSTOMER_IDS = host.getResources().getInteger(R.integer.REQ_CUSTOMER_IDS);
        // For a customer-ids result, the "iss" string replaces customerIds as a whole, then the
        // adult count is adjusted.
        if(requestCode == REQUEST_CUSTOMER_IDS)
        {
            if(!data.hasExtra("iss"))
                return;
            if(!data.getStringExtra("iss").isEmpty())
            {
                ArrayList<Long> ids = AppointmentQuery.parseIds(data.getStringExtra("iss"));
                for (int i = 0; i < ids.size(); i++)
                    if (ids.get(i) == -1)
                        ids.remove(i);
            }
            customerIds = data.getStringExtra("iss");
            updateAdultCount(false);
        }

        // The service selection screen returns the new selection in "svi"; only the service lines
        // are rebuilt here.
        if(requestCode == requestServiceSelect)
            if(data != null && data.hasExtra("svi"))
            {
                serviceSelection = data.getStringExtra("svi");
                refreshServiceList();
            }

        // Date picker result, shared by both date buttons. It is ignored unless all six extras
        // exist, the y, m and d values differ from fy, fm and fd, none is -1, and the year lies
        // from 1971 to 2100.
        if(requestCode == 13926 )
        {
            if(!data.hasExtra("y") || ! data.hasExtra("fy") || ! data.hasExtra("m") || ! data.hasExtra("fm") || ! data.hasExtra("d") || !data.hasExtra("fd"))
                return;
            if(data.getIntExtra("y", -1) == data.getIntExtra("fy", -1) && data.getIntExtra("m", -1) == data.getIntExtra("fm", -1) && data.getIntExtra("d", -1) == data.getIntExtra("fd", -1))
                return;
            if(data.getIntExtra("y", -1) == -1 || data.getIntExtra("m", -1) == -1 || data.getIntExtra("d", -1) == -1)
                return;
            if(data.getIntExtra("y", -1) < 1971 || data.getIntExtra("y", -1) > 2100)
                return;

            // svi says which button opened the picker. Only that calendar's date changes; its time
            // of day is kept and the other end does not move. Moving the start from day 10 to day
            // 12 with the end on day 11 gives a negative duration, so refreshServiceList keeps the
            // previous lines and save stores one hour.
            if(data.getIntExtra("svi", -1) == R.id.buttonReservationDate  || data.getIntExtra("svi", -1) == R.id.buttonReservationEndDate)
            {
                Calendar calendar = Calendar.getInstance();
                if(data.getIntExtra("svi", -1) == R.id.buttonReservationDate)
                    calendar.setTimeInMillis(startMillis);
                else
                    calendar.setTimeInMillis(endMillis);

                calendar.set(Calendar.YEAR, data.getIntExtra("y", -1));
                calendar.set(Calendar.MONTH, data.getIntExtra("m", -1));
                calendar.set(Calendar.DAY_OF_MONTH, data.getIntExtra("d", -1));
                if(data.getIntExtra("svi", -1) == R.id.buttonReservationDate)
                {
                    startMillis = calendar.getTimeInMillis();
                    startCalendar.setTimeInMillis(startMillis);
                    ((Button) findViewById(R.id.buttonReservationDate)).setText(DateFormatter.formatDate(host, calendar));

                    ContentValues appointmentDetails = ServiceQuery.getService(serviceId, host, database);
                    String appointmentName = "";
                    if(appointmentDetails != null && appointmentDetails.size() > 0)
                        appointmentName = appointmentDetails.getAsString(host.getString(R.string.free_timeline_abm_text));

                    ((TextView) findViewById(R.id.textViewReservationDuration)).setText(appointmentName + " / " + DateFormatter.formatDateTime(host, startCalendar));
                    // dateText feeds the start placeholder of the email and SMS template.
                    dateText = DateFormatter.formatDateTime(host, startCalendar);
                }
                else
                {
                    endMillis = calendar.getTimeInMillis();
                    endCalendar.setTimeInMillis(endMillis);
                    ((Button) findViewById(R.id.buttonReservationEndDate)).setText(DateFormatter.formatDate(host, calendar));
                }
                ((Button) findViewById(R.id.buttonReservationEndTime)).setText(DateFormatter.formatDuration(host, endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis()));

                // Same order as in durationCallback: totals first, then the conflict check, then
                // dateChanged before updateDateButtons.
                refreshServiceList();
                updatePriceSummary(rateId);
                updateSaveButton();
                dateChanged = true;
                updateDateButtons();
            }
        }

        // Time picker result, shared by both hour buttons. It is ignored unless h, m, fh and fm
        // exist, the time differs from fh and fm, and neither value is -1.
        if(requestCode == 12763 )
        {
            if(! data.hasExtra("h") || ! data.hasExtra("fh") || ! data.hasExtra("m") || ! data.hasExtra("fm"))
                return;
            if(data.getIntExtra("h", -1) == data.getIntExtra("fh", -1) && data.getIntExtra("m", -1) == data.getIntExtra("fm", -1))
               return;
            if(data.getIntExtra("h", -1) == -1 || data.getIntExtra("m", -1) == -1)
               return;

            if(data.getIntExtra("svi", -1) == R.id.buttonReservationHour || data.getIntExtra("svi", -1) == R.id.buttonReservationEndHour)
            {
               Calendar calendar = Calendar.getInstance();
                if(data.getIntExtra("svi", -1) == R.id.buttonReservationHour)
                    calendar.setTimeInMillis(startMillis);
                else
                    calendar.setTimeInMillis(endMillis);

                // Seconds are zeroed and only the hour and minute change; the date of the chosen
                // calendar stays.
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.HOUR_OF_DAY, data.getIntExtra("h", -1));
                calendar.set(Calendar.MINUTE, data.getIntExtra("m", -1));
                if(data.getIntExtra("svi", -1) == R.id.buttonReservationHour)
                {
                    startMillis = calendar.getTimeInMillis();
                    startCalendar.setTimeInMillis(startMillis);
                    ((Button) findViewById(R.id.buttonReservationHour)).setText(DateFormatter.formatTime(host, calendar));

                    ContentValues appointmentDetails = ServiceQuery.getService(serviceId, host, database);
                    String appointmentName = "";
                    if(appointmentDetails != null && appointmentDetails.size() > 0)
                        appointmentName = appointmentDetails.getAsString(host.getString(R.string.free_timeline_abm_text));

                    ((TextView) findViewById(R.id.textViewReservationDuration)).setText(appointmentName + " / " + DateFormatter.formatDateTime(host, startCalendar));
                    dateText = DateFormatter.formatDateTime(host, startCalendar);
                }
                else
                {
                    endMillis = calendar.getTimeInMillis();
                    endCalendar.setTimeInMillis(endMillis);
                    ((Button) findViewById(R.id.buttonReservationEndHour)).setText(DateFormatter.formatTime(host, calendar));
                }
                ((Button) findViewById(R.id.buttonReservationEndTime)).setText(DateFormatter.formatDuration(host, endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis()));

                refreshServiceList();
                updatePriceSummary(rateId);
                updateSaveButton();
                dateChanged = true;
                updateDateButtons();
            }
        }

        int REQUEST_CONTACT_LIST = host.getResources().getInteger(R.integer.REQ_CONTACT_LIST);
    
        // For a contact-list result, customers are reloaded first, so a customer created there
        // becomes searchable even when no id comes back. A missing or -1 pid adds nothing.
        if(requestCode == REQUEST_CONTACT_LIST)
        {
            loadCustomers();
            if(data == null || !data.hasExtra("pid"))
                return;
            if(data.getLongExtra("pid", -1) == -1)
                return;


            long pickedCustomerId = data.getLongExtra("pid", -1);
            if(!AppointmentQuery.parseIds(customerIds).contains(pickedCustomerId))
                if(customerIds.length() == 0)
                    customerIds = pickedCustomerId + "";
                else
                    customerIds += "," + pickedCustomerId;
            new Handler().post(new Runnable()
            {
                @Override public void run()
                {
                    selectedCustomerId = -1;
                    customerInput.setText("");
                    showCustomerChips(customerIds);
                    updateAdultCount(false);
                }
            });
        }
    }

    /// ON CREATE
    //--------------------------------------------------
    @Override public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        ThemeHelper.applyFrame(host, R.id.mainLayout);
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout is inflated with it.
        ThemeHelper.applyTheme(host);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_appointment);

        ThemeHelper.applyFrame(host, R.id.mainLayout);
        // The ad banner is shown unless NetworkChecker reports the app as ad-free.
        if(!NetworkChecker.isAdFree(host))
        {
            findViewById(R.id.layoutAds).setVisibility(View.VISIBLE);
            BannerAds ads = new BannerAds();
            ads.showNonPersonalizedBanner(host, (LinearLayout) findViewById(R.id.layoutAds));
        }
        else
            findViewById(R.id.layoutAds).setVisibility(View.GONE);

        database = new DatabaseHelper(getApplicationContext());
        
        // Static state outlives the previous instance, so every id and flag is reset here before
        // the intent is read.
        tableName = getApplicationContext().getResources().getString(R.string.dex_table);
        selectedServantId = -1;
        selectedCustomerId = -1;
        pendingCustomerId = -1;
        pendingServantId = -1;
        servantId = -1;
        employeeId = -1;
        dateChanged = false;
        serviceId = -1;
        rowFlag = -1;
        Intent intent = getIntent();
        appointmentId = getIntent().getLongExtra("appointment_db_id", -1);

        // An intent can preset the service through the "srvc_id" extra.
        serviceId = intent.getLongExtra("srvc_id", -1); 
        String serviceName = intent.getStringExtra("srvc_sname");

        // The remove button is hidden for a new appointment. For a saved one it asks for
        // confirmation, and deleteCallback does the delete.
        if(appointmentId == -1)
            findViewById(R.id.btnRemoveFromAppointment).setVisibility(View.GONE);
        else
            findViewById(R.id.btnRemoveFromAppointment).setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View view)
                {
                    ConfirmDialog.showDialog(view, "", getString(R.string.btnPostpone), deleteCallback, false);
                }});

        // For a new appointment, the start date is taken from the year, month and day extras,
        // applied only when all three are present. The hour comes from its extra or the free_hours
        // setting, the minutes from "mins" or 0, and the seconds are zeroed.
        if(appointmentId == -1)
        {
            startCalendar = Calendar.getInstance();
            endCalendar = Calendar.getInstance();
            startCalendar.set(Calendar.SECOND, 0);
            endCalendar.set(Calendar.SECOND, 0);

            if(intent.getIntExtra("year", -1) != -1 && intent.getIntExtra("month", -1) != -1 && intent.getIntExtra("day", -1) != -1)
            {
                startCalendar.set(Calendar.YEAR, intent.getIntExtra("year", -1));
                startCalendar.set(Calendar.MONTH, intent.getIntExtra("month", -1));
                startCalendar.set(Calendar.DAY_OF_MONTH, intent.getIntExtra("day", -1));
            }
            if(intent.getIntExtra("hour", -1) != -1)
                startCalendar.set(Calendar.HOUR_OF_DAY, intent.getIntExtra("hour", -1));
            else
                startCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(StorageManager.lookupValue(host, getString(R.string.free_hours))));

            if(intent.getIntExtra("mins", -1) != -1)
                startCalendar.set(Calendar.MINUTE, intent.getIntExtra("mins", -1));
            else
                startCalendar.set(Calendar.MINUTE, 0);
            // The start is then rounded by roundToMinutes with a step of 15 before the end is
            // derived from it.
            DateFormatter.roundToMinutes(startCalendar, 15);

            startMillis = startCalendar.getTimeInMillis();
            endCalendar.setTimeInMillis(startCalendar.getTimeInMillis());

            // The end begins one day after the start, e.g. 09:00 on day 4 gives 09:00 on day 5.
            endCalendar.add(Calendar.DAY_OF_MONTH, 1);
            endMillis = endCalendar.getTimeInMillis();
            isNew = true;
        }

        settingsStore = new StorageManager(getApplicationContext());
        settings = StorageManager.readSettings(getApplicationContext());

        notesInput = findViewById(R.id.notesTitle);

        customerInput = findViewById(R.id.editTextNameOfContact);
        customerInput.setHint(getString(R.string.singularCustomerInput));

        // With empty input and no match, the customer list opens under REQ_CONTACT_LIST. Otherwise
        // CreateUserActivity opens under REQ_EDIT_USER, with the matched id (or -1) and the typed
        // text passed as the last name.
        findViewById(R.id.imageViewReservApplyBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String nameAndLastname = customerInput.getText().toString().trim();
                if(selectedCustomerId == -1 && nameAndLastname.isEmpty())
                {
                    Intent intent2 = new Intent(getApplicationContext(), CustomersActivity.class);
                    intent2.putExtra("ppm", true);
                    startActivityForResult(intent2, getApplicationContext().getResources().getInteger(R.integer.REQ_CONTACT_LIST));
                }
                else
                {
                    Intent nameIntent = new Intent(getApplicationContext(), CreateUserActivity.class);
                    nameIntent.putExtra("user_db_id", selectedCustomerId);
                    nameIntent.putExtra(host.getString(R.string.CustomerLastname), customerInput.getText().toString().trim());
                    startActivityForResult(nameIntent, getApplicationContext().getResources().getInteger(R.integer.REQ_EDIT_USER));
                }
            }});

        // The servant button's menu reports back through servantCallback.
        findViewById(R.id.buttonReservationContact   ).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ContactActions.showContactMenu(host, view, database, servantCallback);
            }});
        findViewById(R.id.imageViewCashRegister).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getApplicationContext(), UpdateServantActivity.class);
                intent.putExtra("servant_id", servantId);
                startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.REQ_SERVANT));
            }});
        // Choosing an employee here goes through employeeCallback, which also reruns the conflict
        // check.
        findViewById(R.id.userPickerB ).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ContactPicker.show(host, database, view, host.getString(R.string.singular_contact), false, employeeCallback);
            }});

        // The duration picker gets the current ids, the start and the duration, and answers
        // through durationCallback.
        findViewById(R.id.buttonReservationEndTime ).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                DateTimePicker.show(host, view, database, true, 3, appointmentId, serviceId, 
                    employeeId, startMillis, endMillis - startMillis, durationCallback);
            }});

        // reservationId must be set before timerDisplay is built below, since the timer is bound
        // to it.
        if(appointmentId >= 0) 
            reservationId = appointmentId;
        else
            createPlaceholder();

        findViewById(R.id.layoutTimer).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                CallTimer dialog = new CallTimer();
                // After the timer dialog reports back, the timer text is refreshed for
                // reservationId.
                dialog.show(host, view, database, handler, new Handler.Callback()
                {
                    @Override public boolean handleMessage(Message message)
                    {
                        if(timerDisplay != null)
                            timerDisplay.refresh(host, database, handler, null,  (TextView) findViewById(R.id.txTimerRead), reservationId, true);
                        return false;
                    }}, reservationId);
            }});

        timerDisplay = new TimerDisplay(host, database, handler, null, (TextView) findViewById(R.id.txTimerRead), reservationId, true);
        // The date and hour buttons open pickers with the current value. svi names the button, so
        // onActivityResult knows whether the start or the end changed.
        findViewById(R.id.buttonReservationDate).setOnClickListener(new View.OnClickListener()
        {
            @Override 
            public void onClick(View view)
            {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(startMillis);

                Intent data = new Intent(getApplicationContext(), DatePickerAct.class);
                data.putExtra("svi", R.id.buttonReservationDate);
                data.putExtra("y", calendar.get(Calendar.YEAR));
                data.putExtra("m", calendar.get(Calendar.MONTH));
                data.putExtra("d", calendar.get(Calendar.DAY_OF_MONTH));
                startActivityForResult(data, 13926);
            }});
        findViewById(R.id.buttonReservationHour).setOnClickListener(new View.OnClickListener()
        {
            @Override 
            public void onClick(View view)
            {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(startMillis);

                Intent data = new Intent(getApplicationContext(), TimePickerDlgAct.class);
                data.putExtra("h", calendar.get(Calendar.HOUR_OF_DAY));
                data.putExtra("m", calendar.get(Calendar.MINUTE));
                data.putExtra("mg", 5);
                data.putExtra("svi", R.id.buttonReservationHour);
                data.putExtra("tt", "");
                startActivityForResult(data, 12763);
            }});
        findViewById(R.id.buttonReservationEndDate  ).setOnClickListener(new View.OnClickListener()
        {
            @Override 
            public void onClick(View view)
            {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(endMillis);

                Intent data = new Intent(getApplicationContext(), DatePickerAct.class);
                data.putExtra("svi", R.id.buttonReservationEndDate);
                data.putExtra("y", calendar.get(Calendar.YEAR));
                data.putExtra("m", calendar.get(Calendar.MONTH));
                data.putExtra("d", calendar.get(Calendar.DAY_OF_MONTH));
                startActivityForResult(data, 13926);
            }});
        findViewById(R.id.buttonReservationEndHour ).setOnClickListener(new View.OnClickListener()
        {
            @Override 
            public void onClick(View view)
            {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(endMillis);

                Intent data = new Intent(getApplicationContext(), TimePickerDlgAct.class);
                data.putExtra("h", calendar.get(Calendar.HOUR_OF_DAY));
                data.putExtra("m", calendar.get(Calendar.MINUTE));
                data.putExtra("mg", 5);
                data.putExtra("svi", R.id.buttonReservationEndHour);
                data.putExtra("tt", "");
                startActivityForResult(data, 12763);
            }});

            // Tapping the price chart opens the service picker, which reports through
            // serviceCallback.
            findViewById(R.id.rrPriceChart).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ServicePicker.showServicePicker(host, v, database, serviceCallback);        
                }});

            // App alarm options; the listed ids are the menu choices, and the pick returns through
            // alarmCallback.
            findViewById(R.id.rrContact).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AlarmOptions.showOptionMenu(host, view, host.getString(R.string.dynAdults), R.layout.menuAlertOptions,
                            new int[]{R.id.apbtnNoAlarm, R.id.apbtn5min, R.id.apbtn15min, R.id.apbtn30min
                              , R.id.apbtn1hour, R.id.apbtn2hours, R.id.apbtn4hours,
                              R.id.apbtn1day8, R.id.apbtn1day11, R.id.apbtn1day16, R.id.apbtn1day19}, alarmCallback);
                }});
            // SMS alarm options need an SMS-capable device and an available SMS service. Without a
            // capable device nothing opens; without the service, its about link opens instead.
            findViewById(R.id.rrAlertPriceAbstract).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(!PhoneIntents.isSmsCapable(host))
                        return;

                    SmsServiceHelper smsHelper = new SmsServiceHelper();
                    if(SmsServiceHelper.isServiceAvailable(host) == false)
                    {
                        handler.post(new Runnable()
                        {
                            @Override public void run()
                            {
                                SmsServiceHelper.openAboutLink(host);
                            }});
                        return;
                    }

                    AlarmOptions.showOptionMenu(host, v, host.getString(R.string.btnAdjustAlarm), R.layout.menuAlertOptionsShort,
                        new int[]{R.id.apbtnNoAlarm, R.id.apbtn15min, R.id.apbtn30min, R.id.apbtn1hour, R.id.apbtn2hours, R.id.apbtn4hours,
                                  R.id.apbtn1day8, R.id.apbtn1day11, R.id.apbtn1day16, R.id.apbtn1day19}, smsAlarmCallback);
                }});

        // A new appointment starts with the default alarm options from the free_timer_res and
        // free_timer_visit settings. A missing or non-numeric value leaves -1, meaning no alarm.
        if(appointmentId == -1)
        {
            alarmOption = -1;
            try
            {
                alarmOption = Integer.parseInt(StorageManager.lookupValue(host, getString(R.string.free_timer_res)));
            }
            catch(Exception ignored) {}
            ((TextView) findViewById(R.id.textViewParentsAlarmDesc)).setText(AlarmOptions.describeOption(host, alarmOption));
            updateAlarmIcon();
    
            smsAlarmOption = -1;
            try
            {
                smsAlarmOption = Integer.parseInt(StorageManager.lookupValue(host, getString(R.string.free_timer_visit)));
            }
            catch(Exception ignored) {}
            ((TextView) findViewById(R.id.textViewChildrenAlarmDesc)).setText(AlarmOptions.describeOption(host, smsAlarmOption));
            updateSmsAlarmIcon();
        }
        // The SMS alarm controls are hidden when the device cannot send SMS or when notifying is
        // set to "N".
        if(!PhoneIntents.isSmsCapable(host) || settings.getAsString(host.getString(R.string.free_notify)).trim().equals("N"))
        {
            findViewById(R.id.rrChildrenAlarmLabel).setVisibility(View.GONE);
            findViewById(R.id.rrAlertPriceAbstract).setVisibility(View.GONE);
        }

        // The note buttons append a separator or a date-time stamp to the notes field or to the
        // titleAlert field.
        findViewById(R.id.imageViewAppend).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((EditText) findViewById(R.id.notesTitle)).append("\n------\n");
            }});
        findViewById(R.id.imageViewTime).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(host.getApplicationContext());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(host.getApplicationContext());

                ((EditText) findViewById(R.id.notesTitle)).append(" * " + dateFormat.format(new Date()) + " " + timeFormat.format(new Date()) + " *  ");
            }});

        findViewById(R.id.imageViewRemoveAppend).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((EditText) findViewById(R.id.titleAlert)).append("\n------\n");
            }});
        findViewById(R.id.imageViewClockRtot).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(host.getApplicationContext());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(host.getApplicationContext());

                ((EditText) findViewById(R.id.titleAlert)).append(" * " + dateFormat.format(new Date()) + " " + timeFormat.format(new Date()) + " *  ");
            }});

        // A rate picked in ServiceSelector is shown through updatePriceSummary; a null obj keeps
        // the current rate.
        findViewById(R.id.imageViewService).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ServiceSelector.show(serviceId, host, view, settingsStore, database, new Handler.Callback()
                {
                    @Override public boolean handleMessage  (Message message)
                    {
                        if(message.obj == null)
                            return false;
                        updatePriceSummary((long)message.obj);
                        return false;
                    }});
            }});

        StorageManager.lookupValue(host, host.getString(R.string.free_currency));

        ((EditText) findViewById(R.id.textViewTotaleCustomers)).addTextChangedListener(new TextWatcher()
        {
            // Any edit of the adult count reprices both the service lines and the rate line.
            public void afterTextChanged(Editable s)
            {

                refreshServiceList();
                updatePriceSummary(rateId);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });
       ((EditText) findViewById(R.id.textViewTotaleRealCustomerCounter)).addTextChangedListener(new TextWatcher()
        {
            // Any edit of the second count reprices the same way.
            public void afterTextChanged(Editable s)
            {

                refreshServiceList();
                updatePriceSummary(rateId);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });

        // The currency menu returns a price mode in arg1 and the currency text in obj; an empty
        // choice changes nothing.
        findViewById(R.id.btnCurrency).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                DefaultValues.showPriceMenu(host, view, settingsStore, new Handler.Callback()
                {
                    @Override public boolean handleMessage(Message message)
                    {
                        if(message.obj == null || ((String)message.obj).isEmpty())
                            return false;

                        priceMode = message.arg1;
                        showCurrency(((String)message.obj).trim());
                        return false;
                    }});
            }});

        ignoreDiscountChange = false;
        ((EditText) findViewById(R.id.editTextReservPrice)).addTextChangedListener(new TextWatcher()
        {
            // recalcDiscount runs on every change. A typed price switches to manual mode and shows
            // the delete button, and clearing the field returns to auto mode. A write by the code
            // itself, marked with ignoreDiscountChange, skips the switch once and clears the mark.
            public void afterTextChanged(Editable s)
            {
                recalcDiscount();
                if(!ignoreDiscountChange)
                {
                    if(!s.toString().isEmpty())
                    {
                        priceMode = DefaultValues.MODE_MANUAL;
                        findViewById(R.id.btnDeleteReservPrice).setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        priceMode = DefaultValues.MODE_AUTO;
                        findViewById(R.id.btnDeleteReservPrice).setVisibility(View.GONE);
                    }
                }
                else
                    ignoreDiscountChange = false;
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });

        ((EditText) findViewById(R.id.editTextReservDiscount)).addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                recalcDiscount();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });
        ((EditText) findViewById(R.id.editTextReservPriceExtra)).addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                recalcDiscount();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });

        // Opens the service selection screen with the current selection, duration and counts. It
        // does nothing while the duration is zero or negative.
        findViewById(R.id.imageViewChart).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if((endMillis - startMillis) <= 0)
                    return;

                String fieldText = ((EditText) findViewById(R.id.textViewTotaleCustomers)).getText().toString();
                int adultCount = 0;
                if(fieldText != null && ! fieldText.isEmpty())
                    adultCount = Integer.parseInt(fieldText);
                fieldText = ((EditText) findViewById(R.id.textViewTotaleRealCustomerCounter)).getText().toString();
                int childCount = 0;
                if(fieldText != null && ! fieldText.isEmpty())
                    childCount = Integer.parseInt(fieldText);
                Intent data = new Intent(getApplicationContext(), ServiceSelectAct_dds.class);
                data.putExtra("svi", serviceSelection);
                data.putExtra("dr", endMillis - startMillis);
                data.putExtra("adc", adultCount);
                data.putExtra("chc", childCount);
                startActivityForResult(data, requestServiceSelect);
            }});

        // The wait overlay starts hidden; the save click shows it.
        findViewById(R.id.relativeWait).setVisibility(View.GONE);

        findViewById(R.id.btnSaveAppointment).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The overlay is shown first and save runs 20 ms later on the handler, so the
                // overlay can be drawn before the save work starts.
                findViewById(R.id.relativeWait).setVisibility(View.VISIBLE);
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onSaveClicked(view);
                    }
                }, 20);
            }});

        findViewById(R.id.btnAbortAppointment).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Abort runs at once, without the overlay.
                onSaveClicked(view);
            }});
        adBanner = new AdBanner();
        adBanner.attach(host);
    }

    @Override
    protected void onDestroy()
    {
        // Stops the timer updates, resets the placeholder row when the activity was for a new
        // appointment, and releases the ad view and the database.
        if(timerDisplay != null)
            timerDisplay.stopUpdater();
        if(appointmentId == -1)
            deleteIfEmpty();

        if(adView != null)
            adView.destroy();
        if(database != null)
            database.close();
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        if(adView != null)
            adView.pause();
        super.onPause();
    }

    /**
     * Last clicked chip; onRequestPermissionsResult clicks it again.
     */
    private LinearLayout pendingClickView;

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // A non-zero result from handleResult ends here; for request 3894 on Android 13 (API 33)
        // and later, the notification settings screen opens under request 9999. Otherwise a
        // remembered chip click is replayed once, except for request 3894.
        if(PermissionHelper.handleResult(this, new Handler(), requestCode, permissions, grantResults) != 0)
        {
            if(requestCode == 3894 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                Intent intentSkip = new Intent();
                intentSkip.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intentSkip.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivityForResult(intentSkip, 9999);
            }
            return;
        }
        if(requestCode == 3894)
            return;
        if(pendingClickView != null)
        {
            pendingClickView.performClick();
            pendingClickView = null;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Checked on resume until the checks have run once; a return from a settings or permission
        // screen does not open it again.
        if((alarmOption != -1 || smsAlarmOption != -1) && !notificationsChecked)
            checkNotifications();
        if(adView != null)
            adView.resume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Each return to view re-reads the settings, the customers and the row; loadReservation
        // keeps form values that are already set.
        settings = StorageManager.readSettings(getApplicationContext());
        loadCustomers();
        loadReservation(appointmentId);

        if(pendingCustomerId != -1)
        {
            try
            {
                this.customerInput.setText(AddReservationActivity.customerMap.get(pendingCustomerId));
            }
            catch(Exception ignored) {}
            pendingCustomerId = -1;
        }
 
        // An option still at -2 after loading means no row was found to fill it, so it becomes -1,
        // meaning no alarm.
        if(alarmOption == -2)
        {
            alarmOption = -1;
            ((TextView) findViewById(R.id.textViewParentsAlarmDesc)).setText(AlarmOptions.describeOption(host, alarmOption));      
            updateAlarmIcon();
        }

        if(smsAlarmOption == -2)
        {
            smsAlarmOption = -1;
            ((TextView) findViewById(R.id.textViewChildrenAlarmDesc)).setText(AlarmOptions.describeOption(host, smsAlarmOption));  
            updateSmsAlarmIcon();
        }

        // The servant list and the default servant are reloaded each time.
        servantMap = ServantStore.loadServantMap(getApplicationContext());
        defaultServantId = ServantStore.getDefaultServantId(getApplicationContext());

        int idx = 0;
        String[] servantColors = new String[servantMap.size()];
        idx = 0;
        for(String string : servantMap.values())
            servantColors[idx++] = string;
        servantAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, servantColors);
        if((appointmentId != -1 && selectedServantId != -1) || pendingServantId != -1)
        {
            if(pendingServantId != -1)
                selectedServantId = pendingServantId;
            ContentValues values = ServantStore.loadServant(getApplicationContext(), selectedServantId);
            int bgMode = values.getAsInteger(getApplicationContext().getResources().getString(R.string.free_bg_color));
        }
        else
            if (pendingServantId == -1)
                selectedServantId = defaultServantId;
        // Runs last so the buttons and the conflict state match what was just loaded; both need
        // startCalendar and endCalendar to be set.
        updateDateButtons();
        updateSaveButton();
    }
}
