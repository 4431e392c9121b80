/*
 * Loads one record through RsvRecords, copies four of its text columns into four edit fields and,
 * on Save, writes the trimmed field texts back to the same columns. The two parallel arrays drive
 * both directions, so a column and its field must share an index and both arrays must keep the
 * same length.
 */
package gmin.app.reservations.dds2.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import app.absence.DatabaseHelper;
import app.absence.RsvRecords;
import app.absence.ThemeHelper;
import gmin.app.reservations.dds2.free.R;

/**
 * Edits the texts of one history record (extra "id"): topic, closing comment, description and
 * notes.
 * Returns RESULT_OK when saved.
 */
public class ActEditHistoryEntry extends Activity {

    private DatabaseHelper dbHelper;
    private long recordId;
    /** The record's text columns and the fields that edit them, in the same order. */
    private final int[] columns = {R.string.coli_destopic, R.string.coli_destmt, R.string.coli_destdes, R.string.coli_desresult};
    /**
     * Indexed together with columns: fields[i] edits columns[i].
     */
    private final int[] fields = {R.id.hist_edit_topic, R.id.hist_edit_comment, R.id.hist_edit_description, R.id.hist_edit_notes};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.hist_edit_entry);
        dbHelper = new DatabaseHelper(getApplicationContext());

        recordId = getIntent().getLongExtra("id", -1);
        ContentValues record = RsvRecords.getRecord(recordId, this, dbHelper);
        // With no record for the id the screen closes before its buttons are wired.
        if (record == null) {
            finish();
            return;
        }
        for (int i = 0; i < columns.length; i++)
            ((EditText) findViewById(fields[i])).setText(record.getAsString(getString(columns[i])));

        findViewById(R.id.hist_edit_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentValues values = new ContentValues();
                // All four columns are rewritten on every save, trimmed, even when unchanged.
                for (int i = 0; i < columns.length; i++)
                    values.put(getString(columns[i]), ((EditText) findViewById(fields[i])).getText().toString().trim());
                // Cancel and Back finish without setting a result, so only this path reports
                // RESULT_OK.
                RsvRecords.updateRecord(recordId, values, ActEditHistoryEntry.this, dbHelper);
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.hist_edit_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null)
            dbHelper.close();
        super.onDestroy();
    }
}
