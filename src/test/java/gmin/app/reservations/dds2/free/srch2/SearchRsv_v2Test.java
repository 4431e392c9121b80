/*
 * Drives the reservation search screen over a fixed set of rows. setUp empties the reservations
 * table and adds a service, an employee, a customer and three one-hour bookings: one tomorrow at
 * 10 for the customer, one two days before it and one two hours after it. Tests start SearchRsv_v2
 * with different extras, read the result rows from the single child of the list view and click a
 * row to expand it before reading its detail views. Between them they cover the future and
 * all-rows modes, text search and its highlight spans, the highlight settings popup, the customer
 * mode with its day link and export, and deleting ticked rows.
 */
package gmin.app.reservations.dds2.free.srch2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import app.absence.AppointmentQuery;
import app.absence.DatabaseHelper;
import app.absence.StorageManager;
import gmin.app.reservations.dds2.free.CsAppMl22Activity;
import gmin.app.reservations.dds2.free.R;

@RunWith(RobolectricTestRunner.class)
public class SearchRsv_v2Test {

    private Context app;
    private DatabaseHelper db;
    private long customer;
    private long piano;
    private Calendar tomorrow;

    /**
     * Takes column-name resource ids and values in alternating pairs. Every value is stored as
     * text through String.valueOf, so numbers such as start times go in as strings. An odd number
     * of arguments throws ArrayIndexOutOfBoundsException on the last name.
     */
    private long insert(int table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2)
            values.put(app.getString((Integer) columnsAndValues[i]), String.valueOf(columnsAndValues[i + 1]));
        return db.getWritableDatabase().insert(app.getString(table), null, values);
    }

    /**
     * Each booking lasts 3600000 ms and has appointment_group 1. The customers tag holds customer
     * ids as text and is empty for the two bookings not tied to Kim. The employee argument is
     * written to the dex_customer_id column.
     */
    private long booking(String title, String notes, String customers, long start, long service, long employee) {
        return insert(R.string.dex_table, R.string.dex_title, title, R.string.dex_notes, notes,
                R.string.dex_tag_customers, customers, R.string.dex_start, start, R.string.dex_duration, 3600000,
                R.string.dex_service, service, R.string.dex_customer_id, employee, R.string.appointment_group, 1);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(app);
        // Emptying the reservations table first keeps the counts below down to the three bookings
        // added here.
        db.getWritableDatabase().delete(app.getString(R.string.dex_table), null, null);
        long service = insert(R.string.tbl_nm_services, R.string.tag_tablecolumn_servicename_key, "Studio");
        long employee = insert(R.string.tb_employees, R.string.col_name, "Eva");
        customer = insert(R.string.tbl_nm_person_crd, R.string.CustomerFirstname, "Kim", R.string.CustomerLastname, "Lane",
                R.string.d49, "");
        tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Only the hour is set, so minutes and seconds keep the current time; the assertions
        // compare dates and counts, not exact times.
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        piano = booking("Piano lesson", "bring the sheet music", String.valueOf(customer), tomorrow.getTimeInMillis(), service, employee);
        // Old lesson falls two days before tomorrow, which is yesterday. Future mode therefore
        // lists 2 rows and the default mode lists all 3.
        booking("Old lesson", "", "", tomorrow.getTimeInMillis() - 2 * 86400000L, service, employee);
        booking("Guitar", "", "", tomorrow.getTimeInMillis() + 7200000, service, employee);
    }

    @After
    public void tearDown() {
        db.close();
    }

    private SearchRsv_v2 start(Intent intent) {
        intent.setClass(app, SearchRsv_v2.class);
        // setClass lets callers build the extras first; setup() runs the lifecycle, so the list is
        // filled when this returns.
        return Robolectric.buildActivity(SearchRsv_v2.class, intent).setup().get();
    }

    private ViewGroup rows(SearchRsv_v2 activity) {
        // The rows sit inside one child group of srch_list, so counts and rows come from that
        // inner group.
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.srch_list)).getChildAt(0);
    }

    @Test
    public void futureAllAndTextSearchesListTheirReservationsWithTheTextHighlighted() {
        assertEquals(2, rows(start(new Intent().putExtra("m", SearchRsv_v2.futureSearch))).getChildCount());
        SearchRsv_v2 activity = start(new Intent());
        assertEquals(3, rows(activity).getChildCount());

        ((EditText) activity.findViewById(R.id.srch_text)).setText("piano");
        // Lower-case "piano" matches "Piano lesson". The one background span runs from 0 to 5, the
        // five matched characters.
        activity.findViewById(R.id.srch_search).performClick();
        assertEquals(1, rows(activity).getChildCount());
        View row = rows(activity).getChildAt(0);
        // Clicking the row expands it. Its details, including the title view, are read from
        // extra_details_lnl afterwards.
        row.findViewById(R.id.app_list_row_linout).performClick();

        TextView title = (TextView) row.findViewById(R.id.extra_details_lnl).findViewById(R.id.app_bc231_3_tv);
        assertEquals("Piano lesson", title.getText().toString());
        Spanned shown = (Spanned) title.getText();
        BackgroundColorSpan[] marks = shown.getSpans(0, shown.length(), BackgroundColorSpan.class);
        assertEquals(1, marks.length);
        assertEquals(0, shown.getSpanStart(marks[0]));
        assertEquals(5, shown.getSpanEnd(marks[0]));
    }

    private int marks(View row, int viewId) {
        // The cast to Spanned requires the detail text to have been set with spans, even when it
        // has no marks.
        Spanned shown = (Spanned) ((TextView) row.findViewById(R.id.extra_details_lnl).findViewById(viewId)).getText();
        return shown.getSpans(0, shown.length(), BackgroundColorSpan.class).length;
    }

    @Test
    public void theNotesSwitchOfTheHighlightSettingsTurnsTheMarkInTheNotesOff() {
        SearchRsv_v2 activity = start(new Intent());
        ((EditText) activity.findViewById(R.id.srch_text)).setText("music");
        // "music" occurs only in the notes of Piano lesson, so the first row is that booking and
        // its notes view carries one mark.
        activity.findViewById(R.id.srch_search).performClick();
        rows(activity).getChildAt(0).findViewById(R.id.app_list_row_linout).performClick();
        assertEquals(1, marks(rows(activity).getChildAt(0), R.id.app_bc231_text_tv));

        activity.findViewById(R.id.srch_highlight).performClick();
        // The highlight button opens a PopupWindow. Clearing cb_section3 in it removes the mark
        // from the notes view, as asserted below.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((CheckBox) popup.findViewById(R.id.cb_section3)).setChecked(false);
        popup.findViewById(R.id.close_imgbtn).performClick();
        // The looper is idled after closing the popup so that any posted refresh of the rows runs
        // before the marks are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, marks(rows(activity).getChildAt(0), R.id.app_bc231_text_tv));
    }

    @Test
    public void aCustomersReservationShowsItsDayAndReportAndTickedRowsAreDeleted() throws Exception {
        // With "cid" only that customer's bookings are listed, and the title shows the customer's
        // first and last name.
        SearchRsv_v2 activity = start(new Intent().putExtra("cid", customer));
        assertEquals("Kim Lane", ((TextView) activity.findViewById(R.id.srch_title)).getText().toString());
        assertEquals(1, rows(activity).getChildCount());

        View row = rows(activity).getChildAt(0);
        row.findViewById(R.id.app_list_row_linout).performClick();
        // The make-new button of the expanded row opens CsAppMl22Activity on the booking's day,
        // passing year, zero-based month and day.
        row.findViewById(R.id.app_list_row_makenew_btn).performClick();
        Intent day = shadowOf(activity).getNextStartedActivity();
        assertEquals(CsAppMl22Activity.class.getName(), day.getComponent().getClassName());
        assertEquals(tomorrow.get(Calendar.YEAR), day.getIntExtra("y", -1));
        assertEquals(tomorrow.get(Calendar.MONTH), day.getIntExtra("m", -1));
        assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH), day.getIntExtra("d", -1));

        // the search report of the customer
        activity.findViewById(R.id.srch_export).performClick();
        // The first file listed is taken as the export, so the HTML folder must hold only this
        // report.
        File[] reports = new File(StorageManager.lookupValue(app, app.getString(R.string.key_utility_path)), "HTML").listFiles();
        String report = new String(Files.readAllBytes(reports[0].toPath()), "UTF-8");
        // Guitar has no customer, so its absence shows the export is limited to the customer's
        // bookings. The whole report is the failure message.
        assertTrue(report, report.contains("Kim") && report.contains("Piano lesson") && !report.contains("Guitar"));

        // Select mode makes the rows tickable; the row view found earlier is still the one on
        // screen.
        activity.findViewById(R.id.srch_select).performClick();
        ((CheckBox) row.findViewById(R.id.checkBox)).setChecked(true);
        activity.findViewById(R.id.srch_delete).performClick();
        // Nothing is deleted until the confirm dialog's default button is pressed. Idling the
        // looper then lets the list refresh, leaving no rows and showing srch_empty.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_default_key).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(AppointmentQuery.getById(piano, app, db));
        assertEquals(0, rows(activity).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.srch_empty).getVisibility());
    }
}
