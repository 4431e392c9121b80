/*
 * Shows the topic of a history record as plain text and its current closing comment in an edit
 * field. OK writes the trimmed text back into that single column and closes; Cancel closes without
 * writing. Neither path sets a result.
 */
package gmin.app.reservations.dds2.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import app.absence.DatabaseHelper;
import app.absence.RsvRecords;
import app.absence.ThemeHelper;
import gmin.app.reservations.dds2.free.R;

/**
 * Asks for the closing comment of a history record just written for a done task (extra "id"),
 * and stores it as the record's notice.
 */
public class DlgAddHistClosingComment extends Activity {

    private DatabaseHelper dbHelper;
    private long recordId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.hist_closing_comment);
        dbHelper = new DatabaseHelper(getApplicationContext());

        recordId = getIntent().getLongExtra("id", -1);
        ContentValues record = RsvRecords.getRecord(recordId, this, dbHelper);
        // An unknown id closes the dialog at once, before its buttons are wired.
        if (record == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.hist_comment_topic)).setText(record.getAsString(getString(R.string.coli_destopic)));
        ((EditText) findViewById(R.id.hist_comment_text)).setText(record.getAsString(getString(R.string.coli_destmt)));

        findViewById(R.id.hist_comment_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentValues values = new ContentValues();
                // Only the comment column is written, with surrounding spaces trimmed; the topic
                // and the other columns keep their stored values.
                values.put(getString(R.string.coli_destmt), ((EditText) findViewById(R.id.hist_comment_text)).getText().toString().trim());
                RsvRecords.updateRecord(recordId, values, DlgAddHistClosingComment.this, dbHelper);
                finish();
            }
        });
        findViewById(R.id.hist_comment_cancel).setOnClickListener(new View.OnClickListener() {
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
