/*
 * Drives one employee through the list, edit and delete screens and checks the database after each
 * step. setUp stores an employee with a name, phone and email through AbsenceQuery and keeps the
 * new row id. The test adds an absence for that id and opens EmployeesListAct. It finds the
 * employee's row by its label and follows the row's popup to EditEmployeeAct_dds2 using the intent
 * the list started. That same intent is replayed later to build a second editor for the delete,
 * and tearDown closes the helper that setUp opened.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.absence.AbsenceQuery;
import app.absence.CalendarQuery;
import app.absence.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class EmployeesListActTest {

    private Application app;
    private DatabaseHelper db;
    /**
     * Row id returned by insertEmployee; the editor intent's "e" extra and the final lookups must
     * all match it.
     */
    private long employeeId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(app);
        ContentValues values = new ContentValues();
        values.put(app.getString(R.string.col_name), "Dora");
        values.put(app.getString(R.string.col_names_phone), "5550303");
        values.put(app.getString(R.string.col_employee_email), "dora@example.com");
        employeeId = AbsenceQuery.insertEmployee(values, app, db);
    }

    @After
    public void tearDown() {
        // Closes the helper opened in setUp, so each test works with its own connection.
        db.close();
    }

    /**
     * Returns the row of list_employees whose first child's text equals the given text exactly.
     * The expected label must therefore include the list's spacing and slash, as in "Dora  /
     * 5550303". If no row matches, the test fails; fail throws, so the return after it only
     * satisfies the compiler.
     */
    private View row(Activity activity, String text) {
        ViewGroup list = activity.findViewById(R.id.list_employees);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            // Every child is assumed to be a ViewGroup whose first child is a TextView; any other
            // layout would throw ClassCastException here.
            if (text.equals(((TextView) row.getChildAt(0)).getText().toString()))
                return row;
        }
        fail("no row " + text);
        return null;
    }

    /**
     * Reads the editor's phone field, which both the loaded value and the edited value go through.
     */
    private String phone(Activity activity) {
        return ((EditText) activity.findViewById(R.id.editElement2)).getText().toString();
    }

    @Test
    public void anEmployeeIsListedEditedAndDeleted() {
        // The absence spans 1000 to 2000, inside the 0 to 3000 window queried at the end, so an
        // empty result there shows the delete removed the absence too.
        ContentValues absence = new ContentValues();
        absence.put(app.getString(R.string.key_a_e_employee), employeeId);
        absence.put(app.getString(R.string.key_a_e_rec_date), 1000L);
        absence.put(app.getString(R.string.key_a_e_end_date), 2000L);
        db.getWritableDatabase().insert(app.getString(R.string.tbl_absences), null, absence);
        EmployeesListAct list = Robolectric.buildActivity(EmployeesListAct.class).setup().get();

        // Clicking the row opens a popup window instead of the editor; the edit action inside that
        // popup starts the activity.
        row(list, "Dora  /  5550303").performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.action_edit).performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        // The default of -1 makes a missing extra fail the comparison with the real id.
        assertEquals(employeeId, edit.getLongExtra("e", -1));
        ActivityController<EditEmployeeAct_dds2> controller = Robolectric.buildActivity(EditEmployeeAct_dds2.class, edit).setup();
        EditEmployeeAct_dds2 editor = controller.get();
        assertEquals("5550303", phone(editor));
        ((EditText) editor.findViewById(R.id.editElement2)).setText("5550404");
        // the user looks something up in another app before saving
        controller.pause().stop().restart().start().resume();
        // The save runs after the full lifecycle round trip above, so it must still see the typed
        // number "5550404".
        editor.findViewById(R.id.saveButtonHeader).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The test delivers the editor's result to the list itself. The row lookup that follows
        // fails unless the list then shows the new phone.
        shadowOf(list).receiveResult(edit, Activity.RESULT_OK, null);
        row(list, "Dora  /  5550404");

        // A fresh editor is built from the same intent for the delete step, because the first
        // editor has already set its result.
        editor = Robolectric.buildActivity(EditEmployeeAct_dds2.class, edit).setup().get();
        editor.findViewById(R.id.buttonCantDelete).performClick();
        // The delete goes through a confirmation dialog. Idling the main looper afterwards runs
        // any posted work before the database is read.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_default_key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both the employee row and its absence periods must be gone.
        assertNull(AbsenceQuery.getEmployee(employeeId, app, db));
        assertTrue(CalendarQuery.getPeriods(employeeId, 0, 3000, app, db).isEmpty());
    }
}
