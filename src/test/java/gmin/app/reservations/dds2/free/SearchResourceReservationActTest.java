/*
 * Tests the reservation search screen in its three modes, started with "m": 0 by service, 1 by
 * category, 2 by employee. It checks the listed rows, opening a day, the HTML export and
 * cancelling. setUp runs async tasks inline, empties the reservation table and seeds three
 * bookings for tomorrow. Alpha has Room Test, Ann and Blue; Beta has Room Test, Bob and Blue;
 * Gamma has Hall Test, Ann and Red, an hour later. Each assertion then expects exactly the
 * bookings that share the chosen subject.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.absence.DatabaseHelper;
import app.absence.StorageManager;
import app.files.FileChooser;
import app.files.SystemPickers;

@RunWith(RobolectricTestRunner.class)
public class SearchResourceReservationActTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DatabaseHelper db;
    private long employee;
    /**
     * Tomorrow at hour 10, keeping the current minutes and seconds. It sets the booking starts and
     * the day the list is expected to open.
     */
    private Calendar alphaStart;

    /**
     * Same pattern as the other tests: alternating column resource ids and values, each value
     * stored as text.
     */
    private long insert(int table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2)
            values.put(app.getString((Integer) columnsAndValues[i]), String.valueOf(columnsAndValues[i + 1]));
        return db.getWritableDatabase().insert(app.getString(table), null, values);
    }

    /**
     * The employee goes into the dex_customer_id column. Every booking lasts 3600000 ms, one hour.
     */
    private void booking(String title, long serviceId, long employeeId, long categoryId, long start) {
        insert(R.string.dex_table, R.string.dex_title, title, R.string.dex_notes, title + " notes",
                R.string.dex_service, serviceId, R.string.dex_customer_id, employeeId,
                R.string.appointment_group, categoryId, R.string.dex_start, start, R.string.dex_duration, 3600000);
    }

    @Before
    public void setUp() {
        // the search task runs at once, on the main thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The task executor was overridden before the helper was created. The reservation table is
        // then emptied so the lists hold only the three bookings below.
        db = new DatabaseHelper(app);
        db.getWritableDatabase().delete(app.getString(R.string.dex_table), null, null);
        long service = insert(R.string.tbl_nm_services, R.string.tag_tablecolumn_servicename_key, "Room Test",
                R.string.tag_tablecolumn_showtile_key, 1);
        long otherService = insert(R.string.tbl_nm_services, R.string.tag_tablecolumn_servicename_key, "Hall Test",
                R.string.tag_tablecolumn_showtile_key, 1);
        employee = insert(R.string.tb_employees, R.string.col_name, "Ann");
        long otherEmployee = insert(R.string.tb_employees, R.string.col_name, "Bob");
        // Both categories share the title "Cat". The later pick of "CatBlue" expects the entry
        // label to be the title followed by the name.
        long category = insert(R.string.tbl_nm_cal_colors, R.string.servant_title, "Cat", R.string.servant_name, "Blue",
                R.string.free_bg_color, 3);
        long otherCategory = insert(R.string.tbl_nm_cal_colors, R.string.servant_title, "Cat", R.string.servant_name, "Red",
                R.string.free_bg_color, 4);
        alphaStart = Calendar.getInstance();
        // Adding the day before setting the hour lets the date roll over correctly. From the last
        // day of a month, for example, it moves into the next month, which is why the day test
        // checks both day and month.
        alphaStart.add(Calendar.DAY_OF_MONTH, 1);
        alphaStart.set(Calendar.HOUR_OF_DAY, 10);
        booking("Alpha", service, employee, category, alphaStart.getTimeInMillis());
        booking("Beta", service, otherEmployee, category, alphaStart.getTimeInMillis());
        booking("Gamma", otherService, employee, otherCategory, alphaStart.getTimeInMillis() + 3600000);
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * A presetId of -1 means no "cid" extra. Idling after setup lets the first search post its
     * rows.
     */
    private SearchResourceReservationAct start(int mode, long presetId) {
        Intent intent = new Intent(app, SearchResourceReservationAct.class).putExtra("m", mode);
        if (presetId != -1)
            intent.putExtra("cid", presetId);
        SearchResourceReservationAct activity = Robolectric.buildActivity(SearchResourceReservationAct.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The texts of each listed row, one line a row. */
    private String rows(Activity activity) {
        StringBuilder text = new StringBuilder();
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.layoutListCustom);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++)
                if (row.getChildAt(j) instanceof TextView)
                    text.append(((TextView) row.getChildAt(j)).getText()).append(' ');
            text.append('\n');
        }
        return text.toString();
    }

    /** Clicks the entry of the popup that shows text (or the row around it). */
    private void pick(String text) {
        View view = find(shadowOf(app).getLatestPopupWindow().getContentView(), text);
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A depth-first search in child order that returns the first TextView with exactly this text,
     * or null.
     */
    private View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Exports through the date range popup and returns the report written for the subject. */
    private String export(SearchResourceReservationAct activity, String subject) throws Exception {
        activity.findViewById(R.id.dateBox).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.exportButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File folder = new File(StorageManager.lookupValue(activity, activity.getString(R.string.key_utility_path)), "HTML");
        for (File file : folder.exists() ? folder.listFiles() : new File[0])
            if (file.getName().startsWith(subject + "-"))
                return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        return "";
    }

    @Test
    public void anEmployeesReservationsAreListedOpenTheirDayAndExport() throws Exception {
        SystemPickers.install();
        SearchResourceReservationAct activity = start(2, employee);

        assertEquals("Ann", ((TextView) activity.findViewById(R.id.subjectBox)).getText().toString());
        String listed = rows(activity);
        // The row text is the failure message. Ann's bookings are Alpha and Gamma; Bob's Beta must
        // be absent.
        assertTrue(listed, listed.contains("Alpha") && listed.contains("Gamma") && !listed.contains("Beta"));

        // started with "cid", a row opens its day on the main screen
        ((ViewGroup) activity.findViewById(R.id.layoutListCustom)).getChildAt(0).performClick();
        Intent day = shadowOf(activity).getNextStartedActivity();
        assertEquals(CsAppMl22Activity.class.getName(), day.getComponent().getClassName());
        // Both sides use Calendar's zero-based MONTH, so the extra is expected in the same base.
        assertEquals(alphaStart.get(Calendar.DAY_OF_MONTH), day.getIntExtra("d", -1));
        assertEquals(alphaStart.get(Calendar.MONTH), day.getIntExtra("m", -1));

        // the export first asks for the folder, then writes the report once it is chosen
        assertEquals("", export(activity, "Ann"));
        Intent folderRequest = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, folderRequest.getAction());
        // Returning a tree URI for the folder request stores the choice, so the second export
        // writes the report.
        shadowOf(activity).receiveResult(folderRequest, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AReports")));
        String report = export(activity, "Ann");
        assertTrue(report, report.contains("Alpha") && report.contains("Gamma") && !report.contains("Beta"));
    }

    @Test
    public void theServiceAndCategoryExportsReportTheChosenSubject() throws Exception {
        SearchResourceReservationAct activity = start(0, -1);
        // Storing the folder choice up front lets the first export in this test write at once.
        new FileChooser().storeSelection(activity,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AReports")));
        activity.findViewById(R.id.subjectBox).performClick();
        // Picking the service reloads the list with that service's bookings, Alpha and Beta.
        pick("Room Test");
        String listed = rows(activity);
        assertTrue(listed, listed.contains("Alpha") && listed.contains("Beta") && !listed.contains("Gamma"));
        // The space in "Room Test" is expected as an underscore in the report's file name.
        String report = export(activity, "Room_Test");
        assertTrue(report, report.contains("Alpha") && report.contains("Beta") && !report.contains("Gamma"));

        // A fresh screen in category mode. Blue holds Alpha and Beta.
        activity = start(1, -1);
        activity.findViewById(R.id.subjectBox).performClick();
        pick("CatBlue");
        listed = rows(activity);
        assertTrue(listed, listed.contains("Alpha") && listed.contains("Beta") && !listed.contains("Gamma"));
        report = export(activity, "CatBlue");
        assertTrue(report, report.contains("Alpha") && report.contains("Beta") && !report.contains("Gamma"));
    }

    @Test
    public void withNoServiceChosenEveryServiceIsListed() {
        // Gamma has no title; its notes still list it
        ContentValues noTitle = new ContentValues();
        noTitle.putNull(app.getString(R.string.dex_title));
        // Only Gamma's title becomes NULL; its notes still read "Gamma notes", which the list is
        // expected to show.
        db.getWritableDatabase().update(app.getString(R.string.dex_table), noTitle, app.getString(R.string.dex_title) + " = ?", new String[] {"Gamma"});
        SearchResourceReservationAct activity = start(0, -1);

        // Searching with no subject picked must list the bookings of every service.
        activity.findViewById(R.id.searchButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String listed = rows(activity);
        assertTrue(listed, listed.contains("Alpha") && listed.contains("Beta") && listed.contains("Gamma"));
    }

    @Test
    public void aSearchCancelledWhileItWaitsListsNothing() throws Exception {
        List<Runnable> searches = new ArrayList<>();
        // Queues each search task instead of running it, so the test decides which thread runs it
        // and when.
        ShadowPausedAsyncTask.overrideExecutor(searches::add);
        ActivityController<SearchResourceReservationAct> screen = Robolectric.buildActivity(SearchResourceReservationAct.class,
                new Intent(app, SearchResourceReservationAct.class).putExtra("m", 2).putExtra("cid", employee)).setup();
        // Runs the first queued task, the search setup started, on its own thread.
        Thread search = new Thread(searches.get(0));
        search.start();
        // Spins until the task sleeps in TIMED_WAITING, its pause, or finishes.
        while (search.isAlive() && search.getState() != Thread.State.TIMED_WAITING)
            Thread.yield();
        // leaving the screen cancels the search during its pause
        screen.pause().stop().destroy();
        // Waits for the task to end after the screen is destroyed, then idles so any posted result
        // is delivered. The empty row text then shows that the cancelled search added nothing.
        search.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", rows(screen.get()));
    }
}
