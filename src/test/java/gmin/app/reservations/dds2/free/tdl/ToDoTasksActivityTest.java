package gmin.app.reservations.dds2.free.tdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import app.absence.DatabaseHelper;
import app.absence.RsvRecords;
import app.absence.StorageManager;
import app.absence.TaskDao;
import gmin.app.reservations.dds2.free.R;
import gmin.app.reservations.dds2.free.history.DlgAddHistClosingComment;

@RunWith(RobolectricTestRunner.class)
public class ToDoTasksActivityTest {

    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000. Due dates are shifted from the current
     * time by whole days.
     */
    private static final long DAY = 24 * 3600000L;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        db.close();
    }

    private long addTask(String title, long due) {
        // Only the due date and the title are set, with column keys read from string resources;
        // the result is the row id TaskDao returns.
        ContentValues values = new ContentValues();
        values.put(string(R.string.key_t_due_date), due);
        values.put(string(R.string.COL_T_TITLE), title);
        return TaskDao.insertTask(values, RuntimeEnvironment.getApplication(), db);
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static ViewGroup rows(ToDoTasksActivity activity) {
        // The row views are the children of tdl_list's first child, not of tdl_list itself.
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tdl_list)).getChildAt(0);
    }

    /** The list row whose title reads title, or null. */
    private View row(ToDoTasksActivity activity, String title) {
        // Linear scan where the first match wins, so of two tasks with the same title only the
        // earlier row is found.
        ViewGroup rows = rows(activity);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.tdl_row_title)).getText().toString()))
                return row;
        }
        return null;
    }

    @Test
    public void tickingATaskMarksItDoneAndAsksForTheClosingComment() {
        // Due now, so the row's day offset must read "0".
        long taskId = addTask("Pay rent", System.currentTimeMillis());
        ToDoTasksActivity activity = Robolectric.buildActivity(ToDoTasksActivity.class).setup().get();

        View row = row(activity, "Pay rent");
        assertNotNull(row);
        assertEquals("0", ((TextView) row.findViewById(R.id.tdl_row_day_offset)).getText().toString());
        ((CheckBox) row.findViewById(R.id.tdl_row_done)).performClick();

        // Read through the same helper, so the done flag the click wrote is visible here.
        ContentValues task = TaskDao.getTask(taskId, activity, db);
        assertEquals(1, (int) task.getAsInteger(string(R.string.key_t_done)));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DlgAddHistClosingComment.class.getName(), next.getComponent().getClassName());
        // The started intent carries the new history record's id under "id", with -1 as the
        // default. That record's topic must be the task title.
        ContentValues history = RsvRecords.getRecord(next.getLongExtra("id", -1), activity, db);
        assertEquals("Pay rent", history.getAsString(string(R.string.coli_destopic)));
    }

    @Test
    public void rowsOutsideTheDayRangeTakeNoPlace() {
        addTask("Later", System.currentTimeMillis() + 3 * DAY);
        ToDoTasksActivity activity = Robolectric.buildActivity(ToDoTasksActivity.class).setup().get();
        // Counted at the default range, so the task due in three days is included.
        int all = rows(activity).getChildCount();

        // range 1 keeps today only
        ((Spinner) activity.findViewById(R.id.tdl_range)).setSelection(1);
        // setSelection delivers its callback through the main looper. Idling runs it so the list
        // is rebuilt before the count.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one row fewer: the task three days ahead is removed from the list, not just
        // hidden.
        assertEquals(all - 1, rows(activity).getChildCount());
        assertNull(row(activity, "Later"));
    }

    @Test
    public void theToDoReportCountsOverdueDaysOnce() throws Exception {
        // Due three days ago, so the report row must start with an offset of -3.
        addTask("Call supplier", System.currentTimeMillis() - 3 * DAY);
        ToDoTasksActivity activity = Robolectric.buildActivity(ToDoTasksActivity.class).setup().get();

        activity.findViewById(R.id.tdl_report).performClick();

        // The report lies in the "HTML" folder under the utility path kept by StorageManager,
        // named by fl_todo_nm.
        File report = new File(StorageManager.lookupValue(activity, string(R.string.key_utility_path)) + "/HTML",
                string(R.string.fl_todo_nm));
        String line = null;
        // Splitting on "<tr>" makes each piece begin with one row's cells. The last piece naming
        // the task is kept, and line stays null if none does.
        for (String tr : new String(Files.readAllBytes(report.toPath()), "UTF-8").split("<tr>"))
            if (tr.contains("Call supplier"))
                line = tr;
        assertTrue(line, line.startsWith("<td id=\"cgrpnm\">-3&nbsp;"));
        // The yesterday label must not appear as well, so three overdue days are shown once, as
        // -3, and not twice.
        assertFalse(line, line.contains(string(R.string.lbl_yesterd)));
    }
}
