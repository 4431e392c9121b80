/*
 * Keeps ten report column switches in the app's private shared preferences, one boolean per key,
 * shown as check boxes that start ticked when never saved. OK stores every box synchronously
 * before the report is written, so the stored switches are already up to date at that point. The
 * report is then written for the requested day and the screen closes with RESULT_OK; Cancel leaves
 * the stored switches as they were.
 */
package gmin.app.reservations.dds2.free.rpt;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import java.util.Calendar;

import app.absence.DatabaseHelper;
import app.absence.StorageManager;
import app.absence.ThemeHelper;
import app.report.HtmlReportWriter;
import gmin.app.reservations.dds2.free.R;

/**
 * Picks the columns of the reservation table in the timeline report, then writes the report for
 * the day "y", "m", "d" and the employee filter "fi" (-1 for all) and opens it.
 */
public class SelRsvItems4rptDlg extends Activity {

    /** The report's column switches (preference keys) and their check boxes, in the same order. */
    private final int[] keys = {R.string.key_period, R.string.key_service, R.string.key_resource, R.string.key_alias,
            R.string.key_names, R.string.key_agents, R.string.key_money, R.string.key_notes, R.string.key_invoice,
            R.string.key_day_until};
    /**
     * Indexed together with keys: boxes[i] shows keys[i], so both arrays must keep the same length
     * and order.
     */
    private final int[] boxes = {R.id.rpt_period, R.id.rpt_service, R.id.rpt_resource, R.id.rpt_alias,
            R.id.rpt_names, R.id.rpt_agents, R.id.rpt_money, R.id.rpt_notes, R.id.rpt_invoice,
            R.id.rpt_day_until};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rpt_select_items);

        final SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // A key never saved reads as true, so on first use every column is ticked.
        for (int i = 0; i < keys.length; i++)
            ((CheckBox) findViewById(boxes[i])).setChecked(prefs.getBoolean(getString(keys[i]), true));

        findViewById(R.id.rpt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                for (int i = 0; i < keys.length; i++)
                    editor.putBoolean(getString(keys[i]), ((CheckBox) findViewById(boxes[i])).isChecked());
                // commit writes synchronously, so the new switches are stored before writeReport
                // runs.
                editor.commit();
                writeReport();
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.rpt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Writes the timeline report of the chosen day (today when none was given) and shows it.
     */
    private void writeReport() {
        Calendar cal = Calendar.getInstance();
        int year = getIntent().getIntExtra("y", -1);
        // Without y the report is for today; m is zero-based, as Calendar.set takes it, and a
        // missing d gives the 1st.
        if (year != -1)
            cal.set(year, getIntent().getIntExtra("m", 0), getIntent().getIntExtra("d", 1));
        // Only the hour is reset; minutes, seconds and milliseconds keep the values of the current
        // time.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
        // A missing fi gives -1, the filter for all employees.
        HtmlReportWriter.generateTimelineReport(this, dbHelper, new StorageManager(this),
                getIntent().getLongExtra("fi", -1), cal, true);
        // The helper is opened and closed around this one call.
        dbHelper.close();
    }
}
