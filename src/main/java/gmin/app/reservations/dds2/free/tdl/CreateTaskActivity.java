/*
 * Keeps the due moment in one Calendar field: "sd" sets it for a new task, and a stored task sets
 * it when one is edited. The date and time pickers then change that Calendar in place, and showDue
 * redraws both fields after each change. saveTask writes the form through TaskDao, notifies
 * TaskChangeNotifier and returns RESULT_OK, while cancel finishes with no result. The
 * DatabaseHelper opened in onCreate is closed in onDestroy.
 */
package gmin.app.reservations.dds2.free.tdl;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

import app.absence.DatabaseHelper;
import app.absence.DateFormatter;
import app.absence.TaskChangeNotifier;
import app.absence.TaskDao;
import app.absence.ThemeHelper;
import gmin.app.reservations.dds2.free.R;

/**
 * Creates or edits one to-do task: its title, due date and time, description and notes. Extras:
 * "td" the task id (-1 for a new task), "rd" the reservation of a new task (-1 for none), "sd"
 * the due time of a new task.
 */
public class CreateTaskActivity extends Activity {

    private DatabaseHelper dbHelper;
    private long taskId;
    private long entryId;
    /**
     * Starts at the current moment; the pickers edit this same instance, so a date change keeps
     * the time already chosen and a time change keeps the date.
     */
    private final Calendar due = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tdl_create_task);
        dbHelper = new DatabaseHelper(getApplicationContext());

        taskId = getIntent().getLongExtra("td", -1);
        entryId = getIntent().getLongExtra("rd", -1);
        long start = getIntent().getLongExtra("sd", -1);
        // Only a positive start is used; -1 or 0 leaves the due time at now.
        if (start > 0)
            due.setTimeInMillis(start);
        if (taskId != -1) {
            ContentValues task = TaskDao.getTask(taskId, this, dbHelper);
            // An id with no stored task closes the screen before any field is filled.
            if (task == null) {
                finish();
                return;
            }
            // When editing, the stored due date replaces any "sd" value.
            due.setTimeInMillis(task.getAsLong(getString(R.string.key_t_due_date)));
            ((EditText) findViewById(R.id.tdl_edit_title)).setText(task.getAsString(getString(R.string.COL_T_TITLE)));
            ((EditText) findViewById(R.id.tdl_edit_description)).setText(task.getAsString(getString(R.string.key_t_description)));
            ((EditText) findViewById(R.id.tdl_edit_notes)).setText(task.getAsString(getString(R.string.key_t_notes)));
        }
        showDue();

        findViewById(R.id.tdl_edit_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(CreateTaskActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Only year, month and day are set, so the hour and minute stay as they
                        // were.
                        due.set(year, month, dayOfMonth);
                        showDue();
                    }
                }, due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        findViewById(R.id.tdl_edit_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(CreateTaskActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        due.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        due.set(Calendar.MINUTE, minute);
                        showDue();
                    }
                }, due.get(Calendar.HOUR_OF_DAY), due.get(Calendar.MINUTE), true).show();
            }
        });
        findViewById(R.id.tdl_edit_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTask();
            }
        });
        findViewById(R.id.tdl_edit_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showDue() {
        ((TextView) findViewById(R.id.tdl_edit_date)).setText(DateFormatter.formatDate(this, due));
        ((TextView) findViewById(R.id.tdl_edit_time)).setText(DateFormatter.formatTime(this, due));
    }

    /**
     * Inserts the new task or updates the edited one, then returns RESULT_OK.
     */
    private void saveTask() {
        // The seconds and milliseconds are cleared so that the stored time is a whole minute; for
        // example 14:30:27.512 is saved as 14:30:00.000.
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        ContentValues values = new ContentValues();
        values.put(getString(R.string.key_t_due_date), due.getTimeInMillis());
        // The title is trimmed, while the description and notes are stored exactly as typed.
        values.put(getString(R.string.COL_T_TITLE), ((EditText) findViewById(R.id.tdl_edit_title)).getText().toString().trim());
        values.put(getString(R.string.key_t_description), ((EditText) findViewById(R.id.tdl_edit_description)).getText().toString());
        values.put(getString(R.string.key_t_notes), ((EditText) findViewById(R.id.tdl_edit_notes)).getText().toString());
        if (taskId == -1) {
            // The reservation link is only written on insert, -1 when there is none; an update
            // leaves the stored link unchanged.
            values.put(getString(R.string._rsrvtn_index), entryId);
            TaskDao.insertTask(values, this, dbHelper);
        } else {
            TaskDao.updateTask(taskId, values, this, dbHelper);
        }
        // Listeners are notified after the write, so they read the saved state.
        TaskChangeNotifier.notifyChanged(this, dbHelper);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null)
            dbHelper.close();
        super.onDestroy();
    }
}
