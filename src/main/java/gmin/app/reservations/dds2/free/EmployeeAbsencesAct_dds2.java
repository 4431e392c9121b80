/*
 * Keeps one mutable anchor date that every action moves, then redraws the whole calendar from it
 * through refresh. The arrows shift the anchor by DAYS and a tapped header sets it. A result from
 * the absence editor triggers a redraw, so saved or deleted absences appear. exportReport builds
 * the same DAYS-day window from the anchor and passes every employee id to HtmlReportWriter.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;
import java.util.Calendar;

import app.absence.AbsenceCalendarBuilder;
import app.absence.AbsenceEntry;
import app.absence.AbsenceQuery;
import app.absence.DatabaseHelper;
import app.absence.StorageManager;
import app.absence.ThemeHelper;
import app.report.HtmlReportWriter;

/**
 * The absence calendar: for DAYS days from the anchor day, a row of day cells per employee, built
 * by AbsenceCalendarBuilder. An employee or a cell opens EditAbsenceAct_dds2, a date header moves
 * the anchor to its day, the arrows move it by DAYS days. The report lists the employees'
 * absences of the days shown.
 */
public class EmployeeAbsencesAct_dds2 extends Activity {

    /**
     * Width of the window in days: the step of the arrows, the span of the grid and the span of
     * the report.
     */
    private static final int DAYS = 14;

    /**
     * Created with the activity, so the calendar builder's posts run on the thread that built the
     * screen.
     */
    private final Handler handler = new Handler();
    /**
     * Starts at now and is changed in place. refresh hands the same instance to the builder;
     * exportReport copies it before altering hours.
     */
    private final Calendar anchor = Calendar.getInstance();
    private DatabaseHelper dbHelper;
    private StorageManager storageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.employee_absences);
        ThemeHelper.applyFrame(this, R.id.crm_absences_root);

        dbHelper = new DatabaseHelper(getApplicationContext());
        storageManager = new StorageManager(this);

        findViewById(R.id.crm_absences_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                anchor.add(Calendar.DAY_OF_MONTH, -DAYS);
                refresh();
            }
        });
        findViewById(R.id.crm_absences_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                anchor.add(Calendar.DAY_OF_MONTH, DAYS);
                refresh();
            }
        });
        findViewById(R.id.crm_absences_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportReport();
            }
        });
        findViewById(R.id.crm_absences_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        refresh();
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null)
            dbHelper.close();
        super.onDestroy();
    }

    /**
     * A tapped date header: the calendar then starts on that day.
     */
    public void onDateSelected(int y, int m, int d) {
        // Calendar.set keeps the anchor's time of day; only the date changes.
        anchor.set(y, m, d);
        refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code triggers a redraw, and resultCode is not checked, so a cancelled
        // edit also redraws.
        if (requestCode == getResources().getInteger(R.integer.edit_service_next_pos))
            refresh();
    }

    private void refresh() {
        // The day columns are built first, then the absence grid, both from the same anchor and
        // span.
        AbsenceCalendarBuilder.buildDayColumns(this, storageManager, handler, anchor, DAYS);
        AbsenceCalendarBuilder.populateAbsenceGrid(this, dbHelper, storageManager, handler, anchor, DAYS);
    }

    /**
     * Writes the absences of every employee from the first day shown at 00:00 to the last one at
     * 23:59 and opens the report.
     */
    private void exportReport() {
        ArrayList<Long> ids = new ArrayList<Long>();
        // Every employee is included, not only those with absences in the window.
        for (AbsenceEntry employee : AbsenceQuery.getEmployees(this, dbHelper))
            ids.add(employee.getId());
        Calendar from = Calendar.getInstance();
        // A copy, so the hour and day changes below leave the anchor as it is.
        from.setTimeInMillis(anchor.getTimeInMillis());
        // Only hour and minute are cleared; seconds and milliseconds of the anchor's time remain.
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        Calendar to = Calendar.getInstance();
        to.setTimeInMillis(from.getTimeInMillis());
        // DAYS - 1 because the first day counts: with DAYS 14, a window starting on the 1st ends
        // on the 14th at 23:59.
        to.add(Calendar.DAY_OF_MONTH, DAYS - 1);
        to.set(Calendar.HOUR_OF_DAY, 23);
        to.set(Calendar.MINUTE, 59);
        HtmlReportWriter.exportGuestsReport(this, dbHelper, ids, from.getTimeInMillis(), to.getTimeInMillis());
    }
}
