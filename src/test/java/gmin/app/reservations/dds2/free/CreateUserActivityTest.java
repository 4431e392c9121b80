/*
 * Robolectric tests of CreateUserActivity. They create, edit and delete a customer together with a
 * phone contact served by PhoneContactsFake, prefill names from intent extras, check the messenger
 * dialog's title, and take photos. Customers are either inserted straight into the person table by
 * addCustomer or saved through the screen, which is opened with their row id in "user_db_id", or
 * -1 for a new one. The results are read back through AppointmentNotifier, ContactUtils and
 * AbsenceDatabase against the same DatabaseHelper, which is closed after each test.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import app.absence.AbsenceDatabase;
import app.absence.AppointmentNotifier;
import app.absence.ContactUtils;
import app.absence.DatabaseHelper;
import app.absence.PhoneContactsFake;
import app.absence.StorageManager;

@RunWith(RobolectricTestRunner.class)
public class CreateUserActivityTest {

    private Application app;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(app);
        // The permissions are granted for every test, so none of them reaches a permission-denied
        // path.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.CAMERA);
        // Async tasks run on the calling thread, but whatever they post to the main looper still
        // needs an idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Inserts a minimal customer row and returns the id that SQLiteDatabase.insert gives, which is
     * -1 if the insert fails.
     */
    private long addCustomer(String first, String last) {
        ContentValues values = new ContentValues();
        values.put(app.getString(R.string.CustomerFirstname), first);
        values.put(app.getString(R.string.CustomerLastname), last);
        values.put(app.getString(R.string.CustomerPhone), "5550199");
        values.put(app.getString(R.string.CustomerEmail), "");
        values.put(app.getString(R.string.CustomerId), 1);
        // Stores -1 under d_inst, unlike the 101 that a customer saved through the screen with a
        // contact gets below.
        values.put(app.getString(R.string.d_inst), -1);
        return db.getWritableDatabase().insert(app.getString(R.string.tbl_nm_person_crd), null, values);
    }

    private ActivityController<CreateUserActivity> open(long customerId) {
        return Robolectric.buildActivity(CreateUserActivity.class,
                new Intent(app, CreateUserActivity.class).putExtra("user_db_id", customerId)).setup();
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aCustomerIsCreatedEditedAndDeletedWithItsPhoneContact() {
        // Registers the fake provider under the contacts authority, so contact reads and writes
        // from the screen and from ContactUtils reach it.
        Robolectric.setupContentProvider(PhoneContactsFake.class, ContactsContract.AUTHORITY);
        CreateUserActivity activity = open(-1).get();
        type(activity, R.id.it_cnct_n, "Ann");
        type(activity, R.id.it_cnct_ln, "Lee");
        type(activity, R.id.it_cnct_ph, "5550101");
        type(activity, R.id.it_cnct_email, "ann@example.com");
        ((CheckBox) activity.findViewById(R.id.istc)).setChecked(true);
        // With istc checked, saving is expected to create the phone contact as well.
        activity.findViewById(R.id.d_done).performClick();

        // The new row's id comes back in the result intent under "user_db_id".
        long id = shadowOf(activity).getResultIntent().getLongExtra("user_db_id", -1);
        ContentValues customer = AppointmentNotifier.getCustomer(id, app, db);
        assertEquals("Ann Lee", AppointmentNotifier.getField(app, db, id, 2));
        // The row's d_inst equals the id the fake provider gave the new contact, 101, so the row
        // and the contact match.
        assertEquals(101, (int) customer.getAsInteger(app.getString(R.string.d_inst)));
        assertEquals(101, ContactUtils.findContactIdByName("Ann", "Lee", "5550101", app));

        activity = open(id).get();
        assertEquals("ann@example.com", text(activity, R.id.it_cnct_email));
        type(activity, R.id.it_cnct_ph, "5550202");
        // Changing only the phone updates the row, and the contact keeps id 101 when searched by
        // the new number.
        activity.findViewById(R.id.d_done).performClick();
        assertEquals("5550202", AppointmentNotifier.getCustomer(id, app, db).getAsString(app.getString(R.string.CustomerPhone)));
        assertEquals(101, ContactUtils.findContactIdByName("Ann", "Lee", "5550202", app));

        activity = open(id).get();
        activity.findViewById(R.id.d_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((CheckBox) confirm.findViewById(R.id.cbDontConfirmOption)).setChecked(true);
        confirm.findViewById(R.id.confirm_default_key).performClick();
        // Lets the work posted by the delete finish before the checks below.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(AppointmentNotifier.getCustomer(id, app, db));
        assertEquals(-1, ContactUtils.findContactIdByName("Ann", "Lee", "5550202", app));
        // After the delete, the result intent reports -1 as the customer id.
        assertEquals(-1, shadowOf(activity).getResultIntent().getLongExtra("user_db_id", 0));
    }

    @Test
    public void aTypedNameFillsTheLastNameOnly() {
        CreateUserActivity activity = Robolectric.buildActivity(CreateUserActivity.class,
                new Intent(app, CreateUserActivity.class).putExtra(app.getString(R.string.d22), "Smith")).setup().get();

        // The d22 extra alone fills the last name and leaves the first name empty.
        assertEquals("", text(activity, R.id.it_cnct_n));
        assertEquals("Smith", text(activity, R.id.it_cnct_ln));

        activity = Robolectric.buildActivity(CreateUserActivity.class, new Intent(app, CreateUserActivity.class)
                .putExtra(app.getString(R.string.d23), "Jo").putExtra(app.getString(R.string.d22), "Smith")).setup().get();
        // With the d23 extra as well, the first name is filled too.
        assertEquals("Jo", text(activity, R.id.it_cnct_n));
    }

    @Test
    public void theMessengerDialogNamesACustomerWithoutAFirstName() {
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = app.getString(R.string.messenger_package);
        // Installing a package under messenger_package lets the messenger option open its dialog.
        shadowOf(app.getPackageManager()).installPackage(messenger);
        CreateUserActivity activity = open(addCustomer("", "Quist")).get();

        activity.findViewById(R.id.d_popup).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.d_open_ctct).performClick();

        // With an empty first name the title is the last name alone after ": ", with no extra
        // space before it.
        assertEquals(app.getString(R.string.messenger_title) + ": Quist", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }

    /** The camera's photo becomes a thumbnail that opens PhotoViewAct, also after coming back from it. */
    @Test
    public void aPhotoIsTakenShownAndOpened() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        long id = addCustomer("Ann", "Lee");
        ActivityController<CreateUserActivity> controller = open(id);
        CreateUserActivity activity = controller.get();

        activity.findViewById(R.id.photo).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The activity has already created a file in its pictures folder before any result, so the
        // test takes the first one.
        File shot = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0];
        FileOutputStream out = new FileOutputStream(shot);
        // Fills that file with a 40×30 JPEG before the result is delivered, so the activity finds
        // decodable image data.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        // Takes the activity through stop and restart back to resume, then idles so the thumbnails
        // are built.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        long photoId = AbsenceDatabase.getPhotos(id, app, db).get(0).getId();
        LinearLayout thumbnails = activity.findViewById(R.id.prgl);
        thumbnails.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the first thumbnail starts PhotoViewAct with the recorded photo id under "id"
        // and the full name under "cn".
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewAct.class.getName(), view.getComponent().getClassName());
        assertEquals(photoId, view.getLongExtra("id", -1));
        assertEquals("Ann Lee", view.getStringExtra("cn"));

        // After a canceled return from the viewer, a second tap must still pass the name.
        shadowOf(activity).receiveResult(view, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        thumbnails.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ann Lee", shadowOf(activity).getNextStartedActivity().getStringExtra("cn"));
    }

    /** A photo that cannot be copied into the photo folder is kept where the camera wrote it, unrecorded. */
    @Test
    public void aPhotoThatCannotBeStoredIsKept() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        long id = addCustomer("Ann", "Lee");
        CreateUserActivity activity = open(id).get();
        // The photo folder path is read from the settings and created.
        File folder = new File(StorageManager.readSettings(app).getAsString(app.getString(R.string.photo_folder_path)));
        folder.mkdirs();
        // a plain file where the photo folder belongs
        new File(folder, app.getString(R.string.spath)).createNewFile();

        activity.findViewById(R.id.photo).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        File shot = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0];
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        assertTrue(shot.exists());
        // The camera's file still exists, and no photo is recorded for the customer.
        assertEquals(0, AbsenceDatabase.getPhotos(id, app, db).size());
    }
}
