package gmin.app.reservations.dds2.free.timeline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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

import app.absence.DatabaseHelper;
import app.absence.HistoryAssigneesTable;
import app.absence.RsvRecords;
import gmin.app.reservations.dds2.free.R;
import gmin.app.reservations.dds2.free.history.ActEditHistoryEntry;

@RunWith(RobolectricTestRunner.class)
public class ActTimeLineTest {

    private Context ctx;
    private DatabaseHelper db;
    private long customerId;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(ctx);
        ContentValues customer = new ContentValues();
        customer.put(ctx.getString(R.string._name), "Ann");
        customer.put(ctx.getString(R.string._srnm), "Lee");
        customerId = db.getWritableDatabase().insert(ctx.getString(R.string.tbl_nm_person_crd), null, customer);
    }

    @After
    public void tearDown() {
        db.close();
    }

    /** A closed reservation of the customer in the history, with the given place. */
    private long addRecord(String place) {
        long now = System.currentTimeMillis();
        ContentValues record = new ContentValues();
        record.put(ctx.getString(R.string.coli_destime), now);
        record.put(ctx.getString(R.string.coli_destopic), "Knee check");
        record.put(ctx.getString(R.string.coli_stime), now - 7200000L);
        record.put(ctx.getString(R.string.coli_etime), now - 3600000L);
        record.put(ctx.getString(R.string.coli_destplace), place);
        long id = RsvRecords.insert(record, ctx, db);
        ContentValues assignee = new ContentValues();
        assignee.put(ctx.getString(R.string.COL_HP_HIST), id);
        assignee.put(ctx.getString(R.string.COL_HP_PERSON), customerId);
        HistoryAssigneesTable.insert(assignee, ctx, db);
        return id;
    }

    /** Opens the customer's timeline and expands its only row. */
    private View openAndExpand(ActTimeLine[] activity) {
        activity[0] = Robolectric.buildActivity(ActTimeLine.class, new Intent().putExtra("pi", customerId)).setup().get();
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity[0].findViewById(R.id.timeline_list)).getChildAt(0);
        assertEquals(1, rows.getChildCount());
        View row = rows.getChildAt(0);
        row.findViewById(R.id.llytSecondLine).performClick();
        return row;
    }

    @Test
    public void aCustomersHistoryEntryShowsAndOpensForEditing() {
        long id = addRecord("Room 2");
        ActTimeLine[] activity = new ActTimeLine[1];
        View row = openAndExpand(activity);

        assertEquals("Knee check", ((TextView) row.findViewById(R.id.txvHeaderTopic)).getText().toString());
        assertEquals("* Room 2 *", ((TextView) row.findViewById(R.id.txvLocation)).getText().toString());
        row.findViewById(R.id.imvEdit).performClick();
        Intent edit = shadowOf(activity[0]).getNextStartedActivity();
        assertEquals(ActEditHistoryEntry.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getLongExtra("id", -1));
    }

    @Test
    public void aPlaceWithCommasIsKept() {
        long id = addRecord("3,5");
        openAndExpand(new ActTimeLine[1]);

        assertEquals("3,5", RsvRecords.getRecord(id, ctx, db).getAsString(ctx.getString(R.string.coli_destplace)));
    }
}
