/*
 * A dialog-style activity around a DatePicker. It seeds the picker from the start intent and, on
 * OK, returns both the picked date and the given date, so the caller can compare them.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;

import java.util.Calendar;

import app.absence.ThemeHelper;

/**
 * Picks a date. Extras: "y", "m" (0-based, as Calendar.MONTH) and "d" the date shown first (today
 * when absent), and "svi" the id of the caller's button, given back unchanged. OK returns RESULT_OK
 * with "y", "m" and "d" the picked date, "fy", "fm" and "fd" the date given, and "svi".
 */
public class DatePickerAct extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.date_picker_dlg);

        final Intent intent = getIntent();
        Calendar today = Calendar.getInstance();
        // Each missing extra falls back on its own, so a caller giving only "d" = 5 gets the 5th
        // of the current month and year.
        final int year = intent.getIntExtra("y", today.get(Calendar.YEAR));
        final int month = intent.getIntExtra("m", today.get(Calendar.MONTH));
        final int day = intent.getIntExtra("d", today.get(Calendar.DAY_OF_MONTH));

        final DatePicker datePicker = (DatePicker) findViewById(R.id.dpd_date);
        // The month is 0-based for updateDate as well, so "m" = 0 shows January.
        datePicker.updateDate(year, month, day);

        findViewById(R.id.dpd_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("y", datePicker.getYear());
                result.putExtra("m", datePicker.getMonth());
                result.putExtra("d", datePicker.getDayOfMonth());
                // These are the values the screen started with, not the picker's, so equal pairs
                // mean the user left the date unchanged.
                result.putExtra("fy", year);
                result.putExtra("fm", month);
                result.putExtra("fd", day);
                // -1 when the caller gave no "svi".
                result.putExtra("svi", intent.getIntExtra("svi", -1));
                setResult(RESULT_OK, result);
                finish();
            }
        });
        findViewById(R.id.dpd_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel returns no extras, so the caller gets no "svi" back on this path.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
