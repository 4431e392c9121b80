/*
 * Checks that deleting from the photo viewer removes the image file, its thumbnail and the
 * database row, and reports RESULT_OK. The photo folder is built from the stored photo_folder_path
 * plus spath, and two empty files are created there. A row naming the photo, with sid 7, is
 * inserted through AbsenceDatabase. The viewer is launched with the row id as "id", the folder as
 * "pfd" and the title as "cn".
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.absence.AbsenceDatabase;
import app.absence.DatabaseHelper;
import app.absence.StorageManager;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewActTest {

    @Test
    public void aDeletedPhotoLosesItsFileThumbnailAndRow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = new DatabaseHelper(app);
        File folder = new File(StorageManager.lookupValue(app, app.getString(R.string.photo_folder_path)), app.getString(R.string.spath));
        // mkdirs makes sure the folder exists, so createNewFile below does not fail on a missing
        // directory.
        folder.mkdirs();
        File photo = new File(folder, "photo-1.jpg");
        // Only the photo's file name is stored in the row. The viewer is still expected to delete
        // this "t"-prefixed sibling in the same folder.
        File thumbnail = new File(folder, "tphoto-1.jpg");
        photo.createNewFile();
        thumbnail.createNewFile();
        ContentValues values = new ContentValues();
        values.put(app.getString(R.string.sid), 7);
        values.put(app.getString(R.string.pfn), photo.getName());
        // The returned id is both the "id" extra passed to the viewer and the key checked for null
        // after the delete.
        long id = AbsenceDatabase.insertPhoto(values, app, db);

        PhotoViewAct activity = Robolectric.buildActivity(PhotoViewAct.class, new Intent(app, PhotoViewAct.class)
                .putExtra("id", id).putExtra("pfd", folder.getPath()).putExtra("cn", "Ann Lee")).setup().get();
        assertEquals("Ann Lee", ((TextView) activity.findViewById(R.id.crm_photo_title)).getText().toString());
        activity.findViewById(R.id.crm_photo_delete).performClick();
        // The delete asks for confirmation first. Idling after the confirm click runs any deletion
        // work posted to the main looper before the checks.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.confirm_default_key).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(AbsenceDatabase.getPhoto(id, app, db));
        assertFalse(photo.exists());
        assertFalse(thumbnail.exists());
        db.close();
    }
}
