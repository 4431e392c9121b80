/*
 * Opens a photo's title and note from the photo screen, edits the title, then saves through the
 * editor. It reads the row back to check both texts and expects the editor to finish with
 * RESULT_OK.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.absence.AbsenceDatabase;
import app.absence.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class EditDescrTextActTest {

    @Test
    public void savingWritesBothTextsOfTheRecordAndReportsOk() {
        Context app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = new DatabaseHelper(app);
        ContentValues photo = new ContentValues();
        photo.put(app.getString(R.string.pfn), "front.jpg");
        photo.put(app.getString(R.string.cl_photo_title), "Front");
        photo.put(app.getString(R.string.cl_photo_note), "Taken at the door");
        // The photo row supplies the title and note that the editor loads.
        long id = AbsenceDatabase.insertPhoto(photo, app, db);
        // the photo screen's texts button opens the photo's title and note
        PhotoViewAct photoView = Robolectric.buildActivity(PhotoViewAct.class, new Intent(app, PhotoViewAct.class)
                .putExtra("id", id).putExtra("pfd", app.getCacheDir().getPath()).putExtra("cn", "Ann Lee")).setup().get();
        // The texts button only records an intent; the editor is built from it so it gets the same
        // extras.
        photoView.findViewById(R.id.crm_photo_texts).performClick();
        Intent intent = shadowOf(photoView).getNextStartedActivity();
        ActivityController<EditDescrTextAct> controller = Robolectric.buildActivity(EditDescrTextAct.class, intent).setup();
        EditDescrTextAct activity = controller.get();

        // The "cn" extra passed to the photo screen reaches the editor's header.
        assertEquals("Ann Lee", ((TextView) activity.findViewById(R.id.topVScrollViewID)).getText().toString());
        EditText upper = (EditText) activity.findViewById(R.id.freeDescription);
        assertEquals("Front", upper.getText().toString());
        // The trailing space is gone in the saved title, which reads "Back".
        upper.setText("Back ");
        // the user leaves the app for a moment before saving
        controller.pause().stop().restart().start().resume();
        // This button adds a newline and six dashes to the note, as the saved note shows.
        activity.findViewById(R.id.buttonLineTop).performClick();
        activity.findViewById(R.id.saveButtonHeader).performClick();

        ContentValues saved = AbsenceDatabase.getPhoto(id, app, db);
        assertEquals("Back", saved.getAsString(app.getString(R.string.cl_photo_title)));
        assertEquals("Taken at the door\n------", saved.getAsString(app.getString(R.string.cl_photo_note)));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        db.close();
    }
}
