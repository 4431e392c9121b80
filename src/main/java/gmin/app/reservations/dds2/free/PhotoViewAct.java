/*
 * Loads the photo row by id and shows its file from the folder in "pfd", with a progress view
 * during loading. The row is read once in onCreate. The texts editor receives the same photoId.
 * The delete confirmation calls back into deleteCallback, which removes the file first and the row
 * second.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.absence.AbsenceDatabase;
import app.absence.AbsenceFileManager;
import app.absence.ConfirmDialog;
import app.absence.DatabaseHelper;
import app.absence.ThemeHelper;

/**
 * Shows one customer photo: extra "id" the photo row, "pfd" the photo folder, "cn" the customer's
 * name, shown as the title. The texts button opens the photo's title and note in EditDescrTextAct.
 * Delete asks first, then removes the photo file, its thumbnail and the row, and returns RESULT_OK.
 */
public class PhotoViewAct extends Activity {

    private DatabaseHelper dbHelper;
    /**
     * -1 when the extra is missing; getPhoto's result then decides whether the screen stays open.
     */
    private long photoId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.photo_view);
        ThemeHelper.applyFrame(this, R.id.crm_photo_root);

        dbHelper = new DatabaseHelper(getApplicationContext());
        photoId = getIntent().getLongExtra("id", -1);
        ((TextView) findViewById(R.id.crm_photo_title)).setText(getIntent().getStringExtra("cn"));
        ContentValues photo = AbsenceDatabase.getPhoto(photoId, this, dbHelper);
        // With no row the screen closes at once, before the image loads or any button is wired.
        if (photo == null) {
            finish();
            return;
        }
        // The path is the folder extra, a slash, and the file name column of the row; the progress
        // view is passed along for the load.
        AbsenceFileManager.loadImageInto(this,
                getIntent().getStringExtra("pfd") + "/" + photo.getAsString(getString(R.string.pfn)),
                (ImageView) findViewById(R.id.crm_photo_image), findViewById(R.id.crm_photo_progress));

        findViewById(R.id.crm_photo_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDialog.showDialog(v, "?", "", deleteCallback, false);
            }
        });
        findViewById(R.id.crm_photo_texts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the photo id, the note type, the two column titles and the customer name
                // as title. It is started without a request for a result, so this screen does not
                // redraw after the texts are edited.
                startActivity(new Intent(PhotoViewAct.this, EditDescrTextAct.class).putExtra("rid", photoId)
                        .putExtra("tn", getString(R.string.note_type_recurrence_service))
                        .putExtra("dcn1", getString(R.string.cl_photo_title))
                        .putExtra("dcn2", getString(R.string.cl_photo_note))
                        .putExtra("tl", getIntent().getStringExtra("cn")));
            }
        });
        findViewById(R.id.crm_photo_back).setOnClickListener(new View.OnClickListener() {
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

    private final Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only the dialog's default key deletes; any other reply leaves file and row
            // untouched.
            if (msg.arg1 != R.id.confirm_default_key)
                return false;
            // The file goes first, while the photo row still exists; the row is removed next.
            AbsenceFileManager.deleteFile(photoId, PhotoViewAct.this, dbHelper);
            AbsenceDatabase.deletePhoto(photoId, PhotoViewAct.this, dbHelper);
            // RESULT_OK tells the caller that the photo list changed.
            setResult(RESULT_OK);
            finish();
            return false;
        }
    };
}
