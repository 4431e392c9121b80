/*
 * Lets the user edit two free-text fields of one stored record and write them back. The caller
 * passes a title, the record id, a note type and the names of the two database columns as intent
 * extras, which onCreate reads. onStart fills the fields from the database once, and the save
 * button's saveNote writes both trimmed texts to those same columns before finishing. Helper
 * buttons append a dashed separator or a date and time stamp to the fields. The DatabaseHelper
 * created in onCreate serves both the load and the save path and is closed in onDestroy.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;

import app.absence.AbsenceDatabase;
import app.absence.AdBanner;
import app.absence.DatabaseHelper;
import app.absence.ThemeHelper;

import java.text.DateFormat;
import java.util.Date;

public class EditDescrTextAct extends ComponentActivity {

    ComponentActivity activity = this;
    /**
     * Row id from the "rid" extra. The default of -1, used when the extra is absent, means there
     * is no record, so nothing is loaded or saved.
     */
    private long recordId;
    private String noteType;
    /**
     * Column names from the "dcn1" and "dcn2" extras. The first is bound to the upper field
     * freeDescription and the second to the lower field freeUrlTextBottom, both when loading and
     * when saving.
     */
    private String descrColumn1;
    private String descrColumn2;
    private AdBanner adHelper;
    private DatabaseHelper dbHelper;
    private boolean textsLoaded;

    private void saveNote(View v) {
        Intent intent = new Intent();
        if (recordId > -1) {
            ContentValues values = new ContentValues();
            values.put(descrColumn1, (((EditText) findViewById(R.id.freeDescription)).getText().toString().trim()));
            values.put(descrColumn2, (((EditText) findViewById(R.id.freeUrlTextBottom)).getText().toString().trim()));
            // The row is updated only for the recurrence-service note type. For any other type the
            // activity still finishes but sets no result, so Android reports its default
            // RESULT_CANCELED.
            if (noteType.equals(getResources().getString(R.string.note_type_recurrence_service))) {
                AbsenceDatabase.updateRecord(recordId, values, activity, dbHelper);
                setResult(Activity.RESULT_OK, intent);
            }
        } else {
            // Without a record nothing is saved, so the caller gets RESULT_CANCELED.
            setResult(Activity.RESULT_CANCELED, intent);
        }
        finish();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This callback runs only when the activity handles the change itself and is not
        // recreated, so the frame styling has to be reapplied here.
        ThemeHelper.applyFrame(activity, R.id.mainLayout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(activity);
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.edit_descriptiontext_activity);
        ThemeHelper.applyFrame(activity, R.id.mainLayout);
        ((TextView) findViewById(R.id.topVScrollViewID)).setText(getIntent().getStringExtra("tl"));
        dbHelper = new DatabaseHelper(getApplicationContext());
        recordId = getIntent().getLongExtra("rid", -1);
        noteType = getIntent().getStringExtra("tn");
        descrColumn1 = getIntent().getStringExtra("dcn1");
        descrColumn2 = getIntent().getStringExtra("dcn2");
        findViewById(R.id.buttonLineTop).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((EditText) findViewById(R.id.freeUrlTextBottom)).append("\n------\n");
            }
        });

        findViewById(R.id.buttonTimeTop).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both formats follow the device's locale and 12/24-hour settings. TextView.append
                // adds the stamp at the end of the text, not at the cursor.
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
                ((EditText) findViewById(R.id.freeDescription)).append(" * " + dateFormat.format(new Date()) + "  " + timeFormat.format(new Date()) + " *  ");
            }
        });
        findViewById(R.id.buttonTimeBottom).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
                ((EditText) findViewById(R.id.freeUrlTextBottom)).append(" * " + dateFormat.format(new Date()) + "  " + timeFormat.format(new Date()) + " *  ");
            }
        });
        findViewById(R.id.saveButtonHeader).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveNote(v);
            }
        });
        findViewById(R.id.cancelButtonCart).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        adHelper = new AdBanner();
        adHelper.attach(activity);

    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null) {
            // Closes the helper created in onCreate, which both saveNote and onStart use.
            dbHelper.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The stored values are loaded on the first start only, so returning from the background
        // keeps unsaved field text.
        ContentValues values = null;
        if (recordId > -1 && !textsLoaded) {
            if (noteType.equals(getResources().getString(R.string.note_type_recurrence_service))) {
                values = AbsenceDatabase.getPhoto(recordId, activity, dbHelper);
            }
        }
        if (values != null) {
            ((EditText) findViewById(R.id.freeDescription)).setText(values.getAsString(descrColumn1));
            ((EditText) findViewById(R.id.freeUrlTextBottom)).setText(values.getAsString(descrColumn2));
            textsLoaded = true;
        }
    }

}
