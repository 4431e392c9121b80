/*
 * Drives AddReservationActivity through Robolectric on one fixed future day, with one employee and
 * one service stored in setUp. Helpers insert employees and reservations directly into the
 * database, open the form for a new slot or an existing reservation, and pick an employee in the
 * popup. They also run the main looper for 100 ms so posted work finishes. Each test then taps
 * through the form and checks the stored rows, the scheduled alarms, the started SMS intents or
 * the visible views.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.absence.AppointmentQuery;
import app.absence.DatabaseHelper;
import app.absence.DateTimePicker;
import app.absence.StorageManager;

@RunWith(RobolectricTestRunner.class)
public class AddReservationActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DatabaseHelper db;
    /**
     * Ids of the rows made in setUp; employee is also what addReservation stores in the customer
     * column.
     */
    private long employee;
    private long service;
    private ActivityController<AddReservationActivity> controller;

    @Before
    public void setUp() {
        db = new DatabaseHelper(app);
        employee = addEmployee("Aaron", "555100100");
        ContentValues values = new ContentValues();
        values.put(app.getString(R.string.tag_tablecolumn_servicename_key), "Room 9");
        values.put(app.getString(R.string.tag_tablecolumn_colorcode_key), -1);
        values.put(app.getString(R.string.tag_tablecolumn_showtile_key), 1);
        values.put(app.getString(R.string.tag_tablecolumn_servicedeadoff_key), 0);
        service = db.getWritableDatabase().insert(app.getString(R.string.tbl_nm_services), null, values);
    }

    private long addEmployee(String name, String phone) {
        ContentValues values = new ContentValues();
        values.put(app.getString(R.string.col_name), name);
        values.put(app.getString(R.string.col_names_phone), phone);
        return db.getWritableDatabase().insert(app.getString(R.string.tb_employees), null, values);
    }

    /**
     * clear drops the current seconds and milliseconds, so equal hours and minutes give equal
     * times and the exact-match queries below can find rows.
     */
    private static long at(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2031, Calendar.MAY, 12, hour, minute);
        return calendar.getTimeInMillis();
    }

    /** A placed reservation of the test's service and employee, with an alarm option (-1 none). */
    private long addReservation(long start, long duration, int alarmOption) {
        ContentValues values = new ContentValues();
        values.put(app.getString(R.string.dex_start), start);
        values.put(app.getString(R.string.dex_duration), duration);
        values.put(app.getString(R.string.dex_service), service);
        values.put(app.getString(R.string.dex_customer_id), employee);
        // The alarm option is stored in the dex_adults column; -1 means no alarm.
        values.put(app.getString(R.string.dex_adults), alarmOption);
        return AppointmentQuery.insert(values, app, db);
    }

    private AddReservationActivity startNew(int hour) {
        Intent intent = new Intent(app, AddReservationActivity.class);
        intent.putExtra("year", 2031);
        intent.putExtra("month", Calendar.MAY);
        intent.putExtra("day", 12);
        intent.putExtra("hour", hour);
        intent.putExtra("srvc_id", service);
        // setup runs create, start and resume, so the form is on screen when it is returned;
        // controller is replaced on every start.
        controller = Robolectric.buildActivity(AddReservationActivity.class, intent).setup();
        return controller.get();
    }

    private AddReservationActivity startEdit(long id) {
        Intent intent = new Intent(app, AddReservationActivity.class).putExtra("appointment_db_id", id);
        controller = Robolectric.buildActivity(AddReservationActivity.class, intent).setup();
        return controller.get();
    }

    private void idle() {
        // Advances the paused main looper by 100 ms and runs whatever falls due, including work
        // posted with short delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Picks the test's employee in the employee popup. */
    private void pickEmployee(Activity activity, String name) {
        // Every row whose text equals name is clicked, so two employees with that name would both
        // be clicked.
        activity.findViewById(R.id.userPickerB).performClick();
        LinearLayout rows = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.srvcBtnLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((Button) rows.getChildAt(i)).getText().toString().equals(name)) {
                rows.getChildAt(i).performClick();
            }
        }
        idle();
    }

    @Test
    public void aReservationIsCreatedEditedAndDeleted() {
        AddReservationActivity activity = startNew(9);

        // the start hour comes from the time picker
        activity.findViewById(R.id.buttonReservationHour).performClick();
        // The form asks the time picker for a result. The picker is built from that same intent,
        // and its result is handed back by hand with receiveResult.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        TimePickerDlgAct picker = Robolectric.buildActivity(TimePickerDlgAct.class, ask).setup().get();
        ((NumberPicker) picker.findViewById(R.id.tpd_hour)).setValue(10);
        ((NumberPicker) picker.findViewById(R.id.tpd_minute)).setValue(6);
        picker.findViewById(R.id.tpd_ok).performClick();
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        pickEmployee(activity, "Aaron");
        activity.findViewById(R.id.btnSaveAppointment).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // 10:06 was picked, but the row is looked up at 10:30, the start the form is expected to
        // store for that pick.
        ContentValues saved = db.queryRow(app.getString(R.string.dex_table), app.getString(R.string.dex_start) + " = ? AND "
                + app.getString(R.string.dex_service) + " = ? AND " + app.getString(R.string.dex_customer_id) + " = ?",
                new String[]{String.valueOf(at(10, 30)), String.valueOf(service), String.valueOf(employee)}, null);
        long id = saved.getAsLong("_id");
        // The expected duration runs to 9:00 the next day: 24 h minus 1.5 h is 22.5 h, or 81000000
        // ms.
        assertEquals(at(9, 0) + 86400000L - at(10, 30),
                (long) saved.getAsLong(app.getString(R.string.dex_duration)));

        // Reopening by id and saving a new title updates the same row rather than adding one.
        activity = startEdit(id);
        ((EditText) activity.findViewById(R.id.editTextReservTitle)).setText("Late arrival");
        activity.findViewById(R.id.btnSaveAppointment).performClick();
        idle();
        assertEquals("Late arrival", AppointmentQuery.getById(id, app, db).getAsString(app.getString(R.string.dex_title)));

        activity = startEdit(id);
        activity.findViewById(R.id.btnRemoveFromAppointment).performClick();
        // The confirm dialog's default key deletes the row, and the form still reports RESULT_OK.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_default_key).performClick();
        idle();
        assertNull(AppointmentQuery.getById(id, app, db));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** The reservations whose reminder alarms are set. */
    private List<Long> alarmed() {
        List<Long> ids = new ArrayList<>();
        // Reads the id extra from each scheduled alarm's PendingIntent (-1 when it is missing), in
        // the alarm manager's list order.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            ids.add(shadowOf(alarm.operation).getSavedIntent().getLongExtra("id", -1));
        return ids;
    }

    @Test
    public void noAlarmAndDeleteInTheFormLeaveNoAlarmSetForTheReservation() {
        // the user allowed exact alarms and notifications
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Three reservations with alarm option 4 at 8, 10 and 12; after one save all three are
        // expected among the alarms, in that order.
        long kept = addReservation(at(8, 0), 3600000L, 4);
        long unset = addReservation(at(10, 0), 3600000L, 4);
        long deleted = addReservation(at(12, 0), 3600000L, 4);
        AddReservationActivity activity = startEdit(deleted);
        activity.findViewById(R.id.btnSaveAppointment).performClick();
        idle();
        assertEquals(Arrays.asList(kept, unset, deleted), alarmed());

        activity = startEdit(unset);
        // The contact area opens the alarm popup; its no-alarm button, followed by a save, removes
        // that reservation's alarm.
        activity.findViewById(R.id.rrContact).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.apbtnNoAlarm).performClick();
        idle();
        activity.findViewById(R.id.btnSaveAppointment).performClick();
        idle();
        assertEquals(Arrays.asList(kept, deleted), alarmed());

        activity = startEdit(deleted);
        // Deleting through the form removes the alarm too, leaving only kept.
        activity.findViewById(R.id.btnRemoveFromAppointment).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_default_key).performClick();
        idle();
        assertEquals(Arrays.asList(kept), alarmed());
    }

    @Test
    public void aTimeTakenByTheSameServiceAndEmployeeCannotBeSaved() {
        // This booking covers 9:00 to 11:00, so a new 10:00 slot for the same service and employee
        // overlaps it.
        addReservation(at(9, 0), 2 * 3600000L, -1);
        AddReservationActivity activity = startNew(10);
        pickEmployee(activity, "Aaron");

        // The save button is disabled; a click anyway neither finishes the form nor stores a
        // second row for the service.
        assertFalse(activity.findViewById(R.id.btnSaveAppointment).isEnabled());
        activity.findViewById(R.id.btnSaveAppointment).performClick();
        idle();
        assertFalse(activity.isFinishing());
        assertEquals(1, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), app.getString(R.string.dex_table),
                app.getString(R.string.dex_service) + " = ?", new String[]{String.valueOf(service)}));
    }

    @Test
    public void aMovedReservationWithAnotherEmployeeSendsEachEmployeeOneSms() {
        shadowOf(app.getSystemService(TelephonyManager.class)).setIsSmsCapable(true);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(
                new ComponentName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc"));
        StorageManager.updateValue(app, app.getString(R.string.csmm_sas_acw_k), "Y");
        // Values under csmm_sas_acw_k and csmm_ph_k are stored before the form opens.
        StorageManager.updateValue(app, app.getString(R.string.csmm_ph_k), "1");
        addEmployee("Beth", "555200200");
        AddReservationActivity activity = startEdit(addReservation(at(9, 0), 3600000L, -1));

        activity.findViewById(R.id.buttonReservationHour).performClick();
        // The result handed back for the hour button (svi) carries 11:00 in h and m and 9:00 in fh
        // and fm.
        Intent moved = new Intent().putExtra("svi", R.id.buttonReservationHour)
                .putExtra("h", 11).putExtra("m", 0).putExtra("fh", 9).putExtra("fm", 0);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, moved);
        pickEmployee(activity, "Beth");
        activity.findViewById(R.id.btnSaveAppointment).performClick();
        idle();

        ArrayList<String> numbers = new ArrayList<String>();
        // Every started service is drained. The old and the new employee must each appear exactly
        // once, old first.
        for (Intent sms = shadowOf(app).getNextStartedService(); sms != null; sms = shadowOf(app).getNextStartedService()) {
            numbers.addAll(sms.getStringArrayListExtra("tn"));
        }
        assertEquals(Arrays.asList("555100100", "555200200"), numbers);
    }

    @Test
    public void noDiscountOnAFreeReservationIsZeroPercent() {
        // A zero price gives no base for a percentage, yet the label must still read 0%.
        AddReservationActivity activity = startNew(9);
        ((EditText) activity.findViewById(R.id.editTextReservPrice)).setText("0");
        ((EditText) activity.findViewById(R.id.editTextReservDiscount)).setText("0");
        assertEquals("0%", ((TextView) activity.findViewById(R.id.textViewReservDiscountPercent)).getText().toString());
        // back from a picker screen the typed discount is still there
        controller.pause().stop().restart().start().resume();
        assertEquals("0", ((EditText) activity.findViewById(R.id.editTextReservDiscount)).getText().toString());
        assertEquals("0%", ((TextView) activity.findViewById(R.id.textViewReservDiscountPercent)).getText().toString());
    }

    @Test
    public void withoutExactAlarmsTheSettingsOpenOnceAndSaveLeavesTheFormUncovered() {
        // With exact alarms refused, opening a reservation that has an alarm option starts the
        // system request screen once, and returning through restart must not start it again.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        AddReservationActivity activity = startEdit(addReservation(at(9, 0), 3600000L, 4));
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).getNextStartedActivity().getAction());
        controller.pause().stop().restart().start().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Saving must still hide the relativeWait overlay even though no exact alarm can be set.
        activity.findViewById(R.id.btnSaveAppointment).performClick();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.relativeWait).getVisibility());
    }

    @Test
    public void theAlarmOptionShowsItsIcon() {
        AddReservationActivity activity = startEdit(addReservation(at(9, 0), 3600000L, 4));
        ImageView icon = activity.findViewById(R.id.imageViewParentsAlarmIcon);
        // The check uses the resource the drawable was created from: option 4 must give
        // alarm_option_4.
        assertEquals(R.drawable.alarm_option_4, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /** A duration picker without a duration, opened after the form's picker of a 26 h reservation, starts at 0 days. */
    @Test
    public void aDurationPickerWithoutADurationStartsAtNoDays() {
        // The form's own end-time picker is opened first; the second picker, given no duration,
        // must still start at 0 days.
        AddReservationActivity activity = startEdit(addReservation(at(9, 0), 26 * 3600000L, 4));
        activity.findViewById(R.id.buttonReservationEndTime).performClick();
        final long[] result = new long[2];
        // Copies the message's obj (a Long) and arg1 into result; returning true marks the message
        // handled.
        Handler.Callback callback = m -> { result[0] = (Long) m.obj; result[1] = m.arg1; return true; };
        DateTimePicker.show(activity, activity.findViewById(R.id.buttonReservationEndTime), db, true, 3, -1, -1, -1, at(9, 0), -1, callback);
        View picker = shadowOf(app).getLatestPopupWindow().getContentView();
        assertTrue(((TextView) picker.findViewById(R.id.time_span_days)).getText().toString().startsWith("0 "));
        picker.findViewById(R.id.picker_popup_ok).performClick();
        idle();
        // OK with nothing changed must give less than a day, with arg1 at 1.
        assertTrue(result[0] < 86400000L);
        assertEquals(1, result[1]);
    }
}
