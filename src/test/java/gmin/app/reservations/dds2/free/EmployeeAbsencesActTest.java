/*
 * Creates an absence from the employee absence calendar and checks the results. It taps a day
 * cell, fills the editor for a range ending three days from today, and feeds the editor's result
 * back to the calendar by hand. It then checks which cells are marked, that the HTML report
 * contains the reason, and that deleting the absence from its cell leaves no periods for the
 * employee. Each step relies on the previous one's data, so the order is fixed.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;

import app.absence.AbsenceQuery;
import app.absence.CalendarQuery;
import app.absence.DatabaseHelper;
import app.absence.StorageManager;
import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;

@RunWith(RobolectricTestRunner.class)
public class EmployeeAbsencesActTest {

    /** The day cells of the employee labelled name. */
    private ViewGroup cells(Activity calendar, String name) {
        // Idling first lets the calendar finish drawing before its rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup labels = calendar.findViewById(R.id.absenceDatesColumn);
        int i = 0;
        // The name must be present: past the last label getChildAt returns null and the loop
        // throws.
        while (!name.equals(((Button) labels.getChildAt(i)).getText().toString()))
            i++;
        // Row i of the day cells belongs to label i.
        return (ViewGroup) ((ViewGroup) calendar.findViewById(R.id.dayCellsContainer)).getChildAt(i);
    }

    @Test
    public void anAbsenceSavedInTheEditorShowsInTheCalendar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = new DatabaseHelper(app);
        ContentValues values = new ContentValues();
        values.put(app.getString(R.string.col_name), "Eve");
        long employeeId = AbsenceQuery.insertEmployee(values, app, db);
        EmployeeAbsencesAct_dds2 calendar = Robolectric.buildActivity(EmployeeAbsencesAct_dds2.class).setup().get();

        // Cell 2 of the employee's row opens the editor for a new absence with the employee id as
        // "ei".
        cells(calendar, "Eve").getChildAt(2).performClick();
        Intent add = shadowOf(calendar).getNextStartedActivity();
        assertEquals(employeeId, add.getLongExtra("ei", -1));
        EditAbsenceAct_dds2 editor = Robolectric.buildActivity(EditAbsenceAct_dds2.class, add).setup().get();
        Calendar until = Calendar.getInstance();
        // The absence runs until three days from today.
        until.add(Calendar.DAY_OF_MONTH, 3);
        ((DatePicker) editor.findViewById(R.id.crm_absence_to)).updateDate(until.get(Calendar.YEAR),
                until.get(Calendar.MONTH), until.get(Calendar.DAY_OF_MONTH));
        ((EditText) editor.findViewById(R.id.crm_absence_reason)).setText("Course");
        editor.findViewById(R.id.crm_absence_save).performClick();
        // Robolectric does not carry results between the two activities, so the calendar gets
        // RESULT_OK by hand and redraws.
        shadowOf(calendar).receiveResult(add, Activity.RESULT_OK, null);

        ViewGroup row = cells(calendar, "Eve");
        // A marked cell carries a content description; cells 2 and 3 are marked and the cells on
        // either side are not.
        assertNull(row.getChildAt(1).getContentDescription());
        assertNotNull(row.getChildAt(2).getContentDescription());
        assertNotNull(row.getChildAt(3).getContentDescription());
        assertNull(row.getChildAt(4).getContentDescription());

        calendar.findViewById(R.id.crm_absences_report).performClick();
        assertEquals(ActHtmlViewerCL.class.getName(), shadowOf(calendar).getNextStartedActivity().getComponent().getClassName());
        // The report file name starts with the report label, with spaces turned into underscores.
        final String report = app.getString(R.string.lbl_guests_report).replace(" ", "_");
        // Reports are written under the HTML subfolder of the stored utility path.
        File[] reports = new File(StorageManager.lookupValue(app, app.getString(R.string.key_utility_path)), "HTML")
                .listFiles((folder, name) -> name.startsWith(report));
        assertTrue(new String(Files.readAllBytes(reports[0].toPath()), "UTF-8").contains("Course"));

        // Tapping a marked cell opens the editor on the existing absence, which shows its reason.
        row.getChildAt(3).performClick();
        editor = Robolectric.buildActivity(EditAbsenceAct_dds2.class, shadowOf(calendar).getNextStartedActivity()).setup().get();
        assertEquals("Course", ((EditText) editor.findViewById(R.id.crm_absence_reason)).getText().toString());
        editor.findViewById(R.id.crm_absence_delete).performClick();
        // Deletion waits for a confirmation dialog; its default key removes the period.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_default_key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A range from 0 to Long.MAX_VALUE covers every period of the employee.
        ArrayList<ContentValues> left = CalendarQuery.getPeriods(employeeId, 0, Long.MAX_VALUE, app, db);
        assertTrue(left.isEmpty());
        db.close();
    }
}
