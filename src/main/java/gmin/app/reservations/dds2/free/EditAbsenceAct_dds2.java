/*
 * Loads one absence row, or seeds a new one from the extras, into two date pickers and a reason
 * field. On save it writes them back; on delete it removes the row after a confirm dialog.
 * onCreate sets absenceId and employeeId, which saveAbsence and deleteCallback read later. dayAt
 * turns each picker's day into the stored start and end instants. Only save and delete set a
 * result, so cancel and back leave the activity's default RESULT_CANCELED.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

import app.absence.AbsenceQuery;
import app.absence.ConfirmDialog;
import app.absence.DatabaseHelper;
import app.absence.ThemeHelper;

/**
 * Adds, edits or deletes one absence. Extra "ai" is the absence id, -1 for a new absence of the
 * employee "ei" starting on "y", "m" (0-based), "d" (today without them). An absence runs from
 * 00:01 of its first day to 23:59 of its last day. Save and delete return RESULT_OK.
 */
public class EditAbsenceAct_dds2 extends Activity {

    /**
     * Opened in onCreate on the application context and closed in onDestroy; every read and write
     * of this screen goes through it.
     */
    private DatabaseHelper dbHelper;
    /**
     * -1 marks a new absence: it hides the delete button and makes saveAbsence insert instead of
     * update.
     */
    private long absenceId;
    /**
     * Read from the stored row when editing, else from extra "ei" (-1 when missing); saved as is,
     * since the screen offers no way to change it.
     */
    private long employeeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_absence);
        ThemeHelper.applyFrame(this, R.id.crm_absence_root);

        dbHelper = new DatabaseHelper(getApplicationContext());
        // "ai" comes as an int (-1, a new absence) or as a long (an existing one).
        Object ai = getIntent().getExtras() != null ? getIntent().getExtras().get("ai") : null;
        // A missing extra or any non-number value counts as a new absence.
        absenceId = ai instanceof Number ? ((Number) ai).longValue() : -1;

        // Both ends start at now, so a new absence without date extras covers today only.
        Calendar from = Calendar.getInstance();
        Calendar to = Calendar.getInstance();
        if (absenceId != -1) {
            ContentValues absence = dbHelper.getRow(getString(R.string.tbl_absences), absenceId);
            // A row that no longer exists closes the screen before any view is filled.
            if (absence == null) {
                finish();
                return;
            }
            employeeId = absence.getAsLong(getString(R.string.key_a_e_employee));
            from.setTimeInMillis(absence.getAsLong(getString(R.string.key_a_e_rec_date)));
            to.setTimeInMillis(absence.getAsLong(getString(R.string.key_a_e_end_date)));
            ((EditText) findViewById(R.id.crm_absence_reason)).setText(absence.getAsString(getString(R.string.key_a_e_reason)));
        }
        else {
            employeeId = getIntent().getLongExtra("ei", -1);
            if (getIntent().hasExtra("y")) {
                // Calendar.set keeps the current time of day, which does not matter because the
                // pickers take only year, month and day.
                from.set(getIntent().getIntExtra("y", 0), getIntent().getIntExtra("m", 0), getIntent().getIntExtra("d", 1));
                // The end copies the start, so a new absence is one day long: extras for the 5th
                // give the 5th to the 5th.
                to.setTimeInMillis(from.getTimeInMillis());
            }
            // A new absence has nothing to delete yet.
            findViewById(R.id.crm_absence_delete).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.crm_absence_employee)).setText(AbsenceQuery.getName(employeeId, this, dbHelper));
        ((DatePicker) findViewById(R.id.crm_absence_from)).updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        ((DatePicker) findViewById(R.id.crm_absence_to)).updateDate(to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH));

        findViewById(R.id.crm_absence_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAbsence();
            }
        });
        findViewById(R.id.crm_absence_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is removed in deleteCallback, and only when the dialog reports its
                // default key.
                ConfirmDialog.showDialog(v, "?", "", deleteCallback, false);
            }
        });
        findViewById(R.id.crm_absence_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Guarded so that destroying never calls close on a helper that was not created.
        if (dbHelper != null)
            dbHelper.close();
        super.onDestroy();
    }

    /** The picked day at the given hour and minute. */
    private long dayAt(int pickerId, int hour, int minute) {
        DatePicker picker = (DatePicker) findViewById(pickerId);
        Calendar day = Calendar.getInstance();
        // The picker month is 0-based like Calendar's. Seconds are set to 0 here and milliseconds
        // below, so the same day and time always give the same value.
        day.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth(), hour, minute, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    private void saveAbsence() {
        ContentValues values = new ContentValues();
        values.put(getString(R.string.key_a_e_employee), employeeId);
        // 00:01 on the first day and 23:59 on the last day, so a 5th-to-5th absence spans nearly
        // all of the 5th.
        values.put(getString(R.string.key_a_e_rec_date), dayAt(R.id.crm_absence_from, 0, 1));
        values.put(getString(R.string.key_a_e_end_date), dayAt(R.id.crm_absence_to, 23, 59));
        // The reason is stored trimmed, so surrounding spaces never reach the table.
        values.put(getString(R.string.key_a_e_reason), ((EditText) findViewById(R.id.crm_absence_reason)).getText().toString().trim());
        // -1 means the row does not exist yet, so it is inserted; otherwise the existing row is
        // updated by id.
        if (absenceId != -1)
            dbHelper.updateRow(getString(R.string.tbl_absences), absenceId, values);
        else
            dbHelper.getWritableDatabase().insert(getString(R.string.tbl_absences), null, values);
        // RESULT_OK tells the caller that the table changed.
        setResult(RESULT_OK);
        finish();
    }

    private final Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Any other key leaves the row in place. Both paths return false.
            if (msg.arg1 != R.id.confirm_default_key)
                return false;
            dbHelper.deleteRow(getString(R.string.tbl_absences), absenceId);
            setResult(RESULT_OK);
            finish();
            return false;
        }
    };
}
