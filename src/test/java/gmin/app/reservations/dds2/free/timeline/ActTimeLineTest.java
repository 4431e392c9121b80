/*
 * Robolectric tests of the customer history timeline, ActTimeLine. setUp inserts one customer into
 * the person-card table and keeps its id. addRecord adds a closed history record and links it to
 * that customer through HistoryAssigneesTable. The tests then build ActTimeLine with the
 * customer's id in the "pi" extra and inspect rows in the first child of timeline_list. One test
 * walks the whole flow: a reservation on the main grid, a to-do task made from it, the task's
 * closing comment, both customers' histories, and the entry editor. Another test drives
 * TimelineAdapter directly to check row reuse.
 */
package gmin.app.reservations.dds2.free.timeline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;

import app.absence.DatabaseHelper;
import app.absence.HistoryAssigneesTable;
import app.absence.RsvRecords;
import app.timeline.rsv.TimelineAdapter;
import app.timeline.rsv.TimelineItem;
import gmin.app.reservations.dds2.free.CsAppMl22Activity;
import gmin.app.reservations.dds2.free.R;
import gmin.app.reservations.dds2.free.history.ActEditHistoryEntry;
import gmin.app.reservations.dds2.free.history.DlgAddHistClosingComment;
import gmin.app.reservations.dds2.free.tdl.CreateTaskActivity;
import gmin.app.reservations.dds2.free.tdl.ToDoTasksActivity;
import o3.AppointmentView;

@RunWith(RobolectricTestRunner.class)
public class ActTimeLineTest {

    private Context ctx;
    private DatabaseHelper db;
    /**
     * Row id of the customer inserted in setUp, shared by every test as the "pi" extra and as the
     * assignee.
     */
    private long customerId;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(ctx);
        ContentValues customer = new ContentValues();
        customer.put(ctx.getString(R.string._name), "Ann");
        customer.put(ctx.getString(R.string._srnm), "Lee");
        // Inserted straight into the table named by tbl_nm_person_crd, with only first name and
        // surname set.
        customerId = db.getWritableDatabase().insert(ctx.getString(R.string.tbl_nm_person_crd), null, customer);
    }

    @After
    public void tearDown() {
        db.close();
    }

    /** A closed reservation of the customer in the history, with the given place. */
    private long addRecord(String place) {
        // One timestamp anchors all times: closed now, started two hours earlier (7,200,000 ms)
        // and ended one hour earlier (3,600,000 ms).
        long now = System.currentTimeMillis();
        ContentValues record = new ContentValues();
        record.put(ctx.getString(R.string.coli_destime), now);
        record.put(ctx.getString(R.string.coli_destopic), "Knee check");
        record.put(ctx.getString(R.string.coli_stime), now - 7200000L);
        record.put(ctx.getString(R.string.coli_etime), now - 3600000L);
        record.put(ctx.getString(R.string.coli_destplace), place);
        long id = RsvRecords.insert(record, ctx, db);
        // The assignee row pairs the record id with customerId; this pairing is the only tie
        // between the record and the customer.
        ContentValues assignee = new ContentValues();
        assignee.put(ctx.getString(R.string.COL_HP_HIST), id);
        assignee.put(ctx.getString(R.string.COL_HP_PERSON), customerId);
        HistoryAssigneesTable.insert(assignee, ctx, db);
        return id;
    }

    /** Opens the customer's timeline and expands its only row. */
    private View openAndExpand(ActTimeLine[] activity) {
        // The caller passes a one-element array so the built activity can be handed back beside
        // the returned row. The method asserts exactly one row, then clicks llytSecondLine to
        // expand it.
        activity[0] = Robolectric.buildActivity(ActTimeLine.class, new Intent().putExtra("pi", customerId)).setup().get();
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity[0].findViewById(R.id.timeline_list)).getChildAt(0);
        assertEquals(1, rows.getChildCount());
        View row = rows.getChildAt(0);
        row.findViewById(R.id.llytSecondLine).performClick();
        return row;
    }

    private long insert(int table, Object... columnsAndValues) {
        // Arguments alternate a column resource id and a value. Values are stored as
        // String.valueOf text, so numbers go in as strings. An odd count throws
        // ArrayIndexOutOfBoundsException when reading i + 1.
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2)
            values.put(ctx.getString((Integer) columnsAndValues[i]), String.valueOf(columnsAndValues[i + 1]));
        // Returns the SQLite row id, which the test uses as a foreign key in later inserts.
        return db.getWritableDatabase().insert(ctx.getString(table), null, values);
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as spinner callbacks, popups and the
        // grid's inlined AsyncTask.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTaskMadeForAReservationClosesIntoEachCustomersHistory() {
        // the main screen's grid is drawn by an AsyncTask: run it at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Tom is a second customer, so the reservation can be shared by two people.
        long tom = insert(R.string.tbl_nm_person_crd, R.string._name, "Tom", R.string._srnm, "Hill");
        long sauna = insert(R.string.tbl_nm_services, R.string.tag_tablecolumn_servicename_key, "Sauna",
                R.string.tag_tablecolumn_showtile_key, 1);
        // Tomorrow at 10 o'clock; minutes and seconds stay those of the current time.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 10);
        // The reservation names both customers as comma-separated ids, such as "5,6". It lasts
        // 3,600,000 ms (one hour), and its colour group is a row inserted inline as an argument.
        long reservation = insert(R.string.dex_table, R.string.dex_title, "Knee check", R.string.appointment_service, sauna,
                R.string.appointment_group, insert(R.string.tbl_nm_cal_colors, R.string.servant_name, "Blue", R.string.free_bg_color, 2131361826),
                R.string.appointment_sharedUserIds, customerId + "," + tom, R.string.appointment_start, start.getTimeInMillis(),
                R.string.appointment_durationMillis, 3600000, R.string.dds_myBase_lock_colname, 0);

        // main screen > long-press the block > to-do task
        CsAppMl22Activity main = Robolectric.buildActivity(CsAppMl22Activity.class).setup().get();
        idle();
        ViewGroup grid = main.findViewById(R.id.rootTable);
        // Long-presses the grid block whose appointmentId equals the reservation's row id; that
        // press is what opens the popup used below.
        for (int i = 0; i < grid.getChildCount(); i++)
            if (grid.getChildAt(i) instanceof AppointmentView && ((AppointmentView) grid.getChildAt(i)).appointmentId == reservation)
                grid.getChildAt(i).performLongClick();
        idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rsvmenu_taskbutton2).performClick();
        // The task form is built from the intent the popup's button started, so it gets whatever
        // extras the main screen put there.
        CreateTaskActivity form = Robolectric.buildActivity(CreateTaskActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) form.findViewById(R.id.tdl_edit_title)).setText("Bring the scan");
        // Saving stores the task; the list built next must then show it as its only row.
        form.findViewById(R.id.tdl_edit_save).performClick();

        // to-do list, kind "reservations": tick the task, write the closing comment
        ToDoTasksActivity list = Robolectric.buildActivity(ToDoTasksActivity.class).setup().get();
        ((Spinner) list.findViewById(R.id.tdl_kind)).setSelection(1);
        // Lets the kind spinner's callback run before the rows are counted.
        idle();
        ViewGroup rows = (ViewGroup) ((ViewGroup) list.findViewById(R.id.tdl_list)).getChildAt(0);
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).findViewById(R.id.tdl_row_done).performClick();
        // Ticking starts DlgAddHistClosingComment, which is built here from that very intent so
        // the comment is saved against the right record.
        DlgAddHistClosingComment comment = Robolectric.buildActivity(DlgAddHistClosingComment.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        ((EditText) comment.findViewById(R.id.hist_comment_text)).setText("Scan brought");
        comment.findViewById(R.id.hist_comment_ok).performClick();

        // each customer's history shows the entry, which opens for editing
        Intent edit = null;
        for (long person : new long[]{customerId, tom}) {
            ActTimeLine timeline = Robolectric.buildActivity(ActTimeLine.class, new Intent().putExtra("pi", person)).setup().get();
            rows = (ViewGroup) ((ViewGroup) timeline.findViewById(R.id.timeline_list)).getChildAt(0);
            assertEquals(1, rows.getChildCount());
            View row = rows.getChildAt(0);
            // The topic shown is the reservation's title, not the task title "Bring the scan".
            assertEquals("Knee check", ((TextView) row.findViewById(R.id.txvHeaderTopic)).getText().toString());
            // The row is expanded first so the edit icon can be clicked.
            row.findViewById(R.id.llytSecondLine).performClick();
            row.findViewById(R.id.imvEdit).performClick();
            edit = shadowOf(timeline).getNextStartedActivity();
        }
        ActEditHistoryEntry editor = Robolectric.buildActivity(ActEditHistoryEntry.class, edit).setup().get();
        assertEquals("Scan brought", ((EditText) editor.findViewById(R.id.hist_edit_comment)).getText().toString());
        ((EditText) editor.findViewById(R.id.hist_edit_comment)).setText("Scan brought late");
        editor.findViewById(R.id.hist_edit_save).performClick();
        // The edited comment is read back from the coli_destmt column of the record whose id the
        // edit intent carried.
        assertEquals("Scan brought late", RsvRecords.getRecord(edit.getLongExtra("id", -1), ctx, db).getAsString(ctx.getString(R.string.coli_destmt)));
    }

    @Test
    public void aPlaceWithCommasIsKept() {
        // The place holds a comma; opening and expanding the timeline must leave the stored value
        // unchanged.
        long id = addRecord("3,5");
        openAndExpand(new ActTimeLine[1]);

        assertEquals("3,5", RsvRecords.getRecord(id, ctx, db).getAsString(ctx.getString(R.string.coli_destplace)));
    }

    @Test
    public void anEntryWithNoAuthorOpens() {
        long id = addRecord("Room 1");
        ContentValues noAuthor = new ContentValues();
        // A null coli_desrcost is what this test treats as an entry with no author; the row must
        // still open and hide txvAuthor.
        noAuthor.putNull(ctx.getString(R.string.coli_desrcost));
        RsvRecords.updateRecord(id, noAuthor, ctx, db);
        View row = openAndExpand(new ActTimeLine[1]);

        assertEquals(View.GONE, row.findViewById(R.id.txvAuthor).getVisibility());
    }

    @Test
    public void aReusedRowShowsNoEarlierNextDate() {
        // two closed plain tasks, the latest with a next date, the other without
        long now = System.currentTimeMillis();
        // Two records with no assignee. The first has next date now and closes now. The second has
        // next date -1 and closes a minute (60,000 ms) earlier.
        for (long next : new long[]{now, -1}) {
            ContentValues record = new ContentValues();
            record.put(ctx.getString(R.string.coli_destime), next == -1 ? now - 60000L : now);
            record.put(ctx.getString(R.string.coli_simTime), next);
            RsvRecords.insert(record, ctx, db);
        }
        // Built without "pi", and getTimeline is then asked for person -1. The test relies on the
        // later record coming first, so position 1 is the record without a next date.
        ActTimeLine activity = Robolectric.buildActivity(ActTimeLine.class).setup().get();
        ArrayList<TimelineItem> items = RsvRecords.getTimeline(-1, ctx, db);
        // Both are expanded so the next-date field is filled during binding.
        items.get(0).expanded = items.get(1).expanded = true;

        // a list reuses the row view of the first entry for the second
        TimelineAdapter adapter = new TimelineAdapter(activity, db, items);
        // One holder with view type 0 is bound to position 0 and then to position 1, as a
        // RecyclerView does when it recycles a row. The second bind must clear the next date the
        // first bind wrote.
        TimelineAdapter.EntryHolder holder = adapter.onCreateViewHolder(activity.findViewById(R.id.timeline_list), 0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        assertEquals("", ((TextView) holder.root.findViewById(R.id.txvNextAppDate)).getText().toString());
    }
}
