/*
 * Shows an hour picker and a minute picker built from the minute step, both starting at the time
 * passed in, and hands the picked time back to the caller. The minute picker holds indexes, not
 * minutes, so its value is multiplied by the step when the result is built. The original time is
 * returned alongside the new one so the caller can compare them.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.absence.ThemeHelper;

/**
 * Picks a time of day. Extras: "h" and "m" the time shown first, "mg" the minute step (60 leaves
 * only full hours), "svi" the id of the caller's button, given back unchanged, and "tt" a title
 * ("" for the default one). OK returns RESULT_OK with "h" and "m" the picked time, "fh" and "fm"
 * the time given, and "svi".
 */
public class TimePickerDlgAct extends Activity {

    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    /**
     * The minute step, clamped to 1..60 in onCreate; minute picker index i stands for i *
     * minuteStep.
     */
    private int minuteStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.time_picker_dlg);

        final Intent intent = getIntent();
        final int hour = intent.getIntExtra("h", 0);
        final int minute = intent.getIntExtra("m", 0);
        // Out-of-range steps are clamped, so 0 or a negative step becomes 1 and 90 becomes 60.
        minuteStep = Math.max(1, Math.min(60, intent.getIntExtra("mg", 1)));

        String title = intent.getStringExtra("tt");
        if (title != null && !title.isEmpty()) {
            ((TextView) findViewById(R.id.tpd_title)).setText(title);
        }

        hourPicker = (NumberPicker) findViewById(R.id.tpd_hour);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        // An hour outside 0..23 is pinned to the nearest end, so 25 shows as 23.
        hourPicker.setValue(Math.max(0, Math.min(23, hour)));

        // The minutes 0, step, 2 * step ... below 60; a given minute between two steps shows the
        // step before it.
        String[] minutes = new String[(59 / minuteStep) + 1];
        for (int i = 0; i < minutes.length; i++) {
            // With step 15 there are 59 / 15 + 1 = 4 entries, 00, 15, 30 and 45; with step 60
            // there is only 00.
            minutes[i] = String.format("%02d", i * minuteStep);
        }
        minutePicker = (NumberPicker) findViewById(R.id.tpd_minute);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(minutes.length - 1);
        minutePicker.setDisplayedValues(minutes);
        // Example: minute 40 with step 15 gives index 40 / 15 = 2, shown as 30.
        minutePicker.setValue(Math.max(0, Math.min(minutes.length - 1, minute / minuteStep)));

        findViewById(R.id.tpd_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("h", hourPicker.getValue());
                // The index becomes minutes again: index 2 with step 15 returns 30.
                result.putExtra("m", minutePicker.getValue() * minuteStep);
                // fh and fm are the values as given, not clamped, so they can differ from what the
                // pickers first showed.
                result.putExtra("fh", hour);
                result.putExtra("fm", minute);
                result.putExtra("svi", intent.getIntExtra("svi", -1));
                setResult(RESULT_OK, result);
                finish();
            }
        });
        findViewById(R.id.tpd_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
