/*
 * Robolectric tests that drive AppConfigActivity through its buttons, popups and the screens it
 * starts, then check what ends up in the settings table, the app's shared preferences and on disk.
 * The framework never delivers results from started screens here. Each test takes the next started
 * intent from the shadow activity and hands a result back with receiveResult, idling the main
 * looper so that posted work runs. The helpers answer, openPicker, pick and longPress wrap those
 * steps. The backup tests cover both the app's own FileManagerActivity picker and the pickers
 * switched on by SystemPickers.install.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;

import app.absence.DatabaseHelper;
import app.absence.StorageManager;
import app.files.SystemPickers;

@RunWith(RobolectricTestRunner.class)
public class AppConfigActivityTest {

    /**
     * Gives each test a fresh directory, used as the backup target that the system-picker tests
     * return as a file Uri.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Opening the writable database before any activity starts means the settings the tests
        // write and read go to a database that already exists.
        new DatabaseHelper(app).getWritableDatabase();
        // the backup task runs at once; its result is posted to the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Returns the stored string form, so assertions compare text such as "9", not the number 9.
     */
    private String setting(int key) {
        return StorageManager.lookupValue(app, app.getString(key));
    }

    /**
     * setup() takes the activity through create, start and resume until it is visible, so its
     * views are laid out and clickable when it is returned.
     */
    private AppConfigActivity start() {
        return Robolectric.buildActivity(AppConfigActivity.class).setup().get();
    }

    /** Clicks the view and answers the screen it started with the result. */
    private void answer(Activity activity, int viewId, Intent result) {
        activity.findViewById(viewId).performClick();
        // Runs anything the click posted before the started intent is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity screen = shadowOf(activity);
        // getNextStartedActivityForResult removes the intent from the queue, so every answer
        // consumes exactly one start. Passing the same intent back lets the shadow match it to its
        // request code.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        // The second idle lets work posted from onActivityResult, such as the backup task's
        // result, finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickInLatestPopup(int viewId) {
        // Only the most recently shown popup is searched, so this must directly follow the click
        // that opened it.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void workingHoursReminderDefaultAndTemplateAreSavedToTheSettingsTable() {
        AppConfigActivity activity = start();

        activity.findViewById(R.id.startHourButton).performClick();
        // The start-hour button opens TimePickerDlgAct for a result, with the current start hour,
        // 7 before anything is saved, in the "h" extra.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TimePickerDlgAct.class.getName(), picker.getComponent().getClassName());
        assertEquals(7, picker.getIntExtra("h", -1));
        // The picker is built as a real activity from that intent, so its own OK button produces
        // the result code and intent.
        TimePickerDlgAct hours = Robolectric.buildActivity(TimePickerDlgAct.class, picker).setup().get();
        ((NumberPicker) hours.findViewById(R.id.tpd_hour)).setValue(9);
        hours.findViewById(R.id.tpd_ok).performClick();
        // Hands the picker's result back to the config screen, which keeps 9 until OK is pressed.
        shadowOf(activity).receiveResult(picker, shadowOf(hours).getResultCode(), shadowOf(hours).getResultIntent());

        activity.findViewById(R.id.firstIconSett).performClick();
        // Choosing the 15-minute option writes "2" under settingsKey6 at once, before OK is
        // pressed.
        clickInLatestPopup(R.id.apbtn15min);
        assertEquals("2", setting(R.string.settingsKey6));

        activity.findViewById(R.id.templateDaily).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        EditMessageTemplatesAct editor = Robolectric.buildActivity(EditMessageTemplatesAct.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.tmpl_text)).setText("Tomorrow: [SERVICE]");
        editor.findViewById(R.id.tmpl_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The result carries no intent, so the button's new text below cannot come from the result
        // data.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals("Tomorrow: [SERVICE]", ((Button) activity.findViewById(R.id.templateDaily)).getText().toString());

        // OK writes the picked hour and template to the settings table and finishes the screen.
        activity.findViewById(R.id.okButton).performClick();
        assertEquals("9", setting(R.string.start_hour_key));
        assertEquals("Tomorrow: [SERVICE]", setting(R.string.settingsKeySms3));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hoursOutOfRangeAreSavedAsTheirFallbacks() {
        // an end before the start becomes start plus ten, at most 24
        StorageManager.updateValue(app, app.getString(R.string.start_hour_key), "15");
        StorageManager.updateValue(app, app.getString(R.string.end_hour_key), "14");
        // Values are only read when the screen starts, and OK writes them back after its range
        // checks. Start 15 and end 14 give an end of min(15 + 10, 24) = 24.
        start().findViewById(R.id.okButton).performClick();
        assertEquals("15", setting(R.string.start_hour_key));
        assertEquals("24", setting(R.string.end_hour_key));

        // an unreadable start hour is saved as 8, not as -1
        StorageManager.updateValue(app, app.getString(R.string.start_hour_key), "x");
        start().findViewById(R.id.okButton).performClick();
        assertEquals("8", setting(R.string.start_hour_key));
        // The end stored by the first part was 24, yet 18 is saved, which is the fallback start 8
        // plus ten.
        assertEquals("18", setting(R.string.end_hour_key));
    }

    @Test
    public void aLongArchiveLabelIsCutTo32Characters() {
        AppConfigActivity activity = start();
        activity.findViewById(R.id.addressWebOption).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.input_text)).setText("0123456789012345678901234567890123456789");
        clickInLatestPopup(R.id.btn_ok);
        // Only the first 32 characters are kept, and they go to the shared preferences named after
        // the package, not to the settings table.
        assertEquals("01234567890123456789012345678901", app.getSharedPreferences(app.getPackageName(), 0)
                .getString(app.getString(R.string.settingsKey2), null));
    }

    /** Clicks the view and returns the app's own picker it opened. */
    private FileManagerActivity openPicker(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        // Runs posted work so that the picker's start is queued before it is peeked.
        shadowOf(Looper.getMainLooper()).idle();
        // Peek leaves the intent queued, so pick can later consume it with
        // getNextStartedActivityForResult and route the picker's result back.
        Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(FileManagerActivity.class, pick).setup().get();
    }

    /** Taps the picker's row of the path and answers the screen with the picker's result once it closes. */
    private void pick(Activity activity, FileManagerActivity picker, String path, boolean ok) {
        // Rows are matched by a content description equal to the full path, and every matching row
        // is clicked.
        ViewGroup rows = (ViewGroup) picker.findViewById(R.id.list_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (path.equals(rows.getChildAt(i).getContentDescription())) rows.getChildAt(i).performClick();
        }
        // When ok is false, tapping the row alone must have closed the picker with a result, as a
        // restore does with a tapped backup file.
        if (ok) picker.findViewById(R.id.btn_ok).performClick();
        ShadowActivity screen = shadowOf(activity);
        // If the picker never set a result, its code is still RESULT_CANCELED and its intent is
        // null.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutSystemPickersTheAppsPickerChoosesTheFolderAndTheBackupToRestore() throws Exception {
        // The value is recorded before the backup, so the restore can be detected by this value
        // coming back.
        StorageManager.updateValue(app, app.getString(R.string.settingsValname9), "before the backup");
        File target = new File(Environment.getExternalStorageDirectory(), "backups");
        target.mkdirs();
        AppConfigActivity activity = start();
        // the picker opens at the storage root: into "backups", OK
        pick(activity, openPicker(activity, R.id.backupButton), target.getPath(), true);
        // The chosen folder's path is stored under settingsValname1.
        assertEquals(target.getPath(), setting(R.string.settingsValname1));

        // "back up now" writes into that folder at once, and the day report after it
        activity.findViewById(R.id.exportXMLButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File[] written = target.listFiles();
        // Exactly one file is written, a zip, and one file appears in the HTML folder under the
        // db_key_storage directory.
        assertEquals(1, written.length);
        assertTrue(written[0].getName().endsWith(".zip"));
        assertEquals(1, new File(setting(R.string.db_key_storage), "HTML").list().length);

        // restore lists the folder's backup files and reads the one tapped
        StorageManager.updateValue(app, app.getString(R.string.settingsValname9), "after the backup");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        pick(activity, openPicker(activity, R.id.backupButton3), written[0].getPath(), false);
        // Reading the zip replaces "after the backup" with the value saved in it.
        assertEquals("before the backup", setting(R.string.settingsValname9));
    }

    @Test
    public void withSystemPickersTheBackupGoesToTheChosenFolderAndRestoreReadsThePickedFile() throws Exception {
        // From here the backup and restore clicks are answered through answer, with a file Uri as
        // the result data, instead of through FileManagerActivity.
        SystemPickers.install();
        StorageManager.updateValue(app, app.getString(R.string.settingsValname9), "before the backup");
        AppConfigActivity activity = start();
        File target = folder.newFolder("backups");
        // Choosing the folder starts the backup directly, with no separate "back up now" click.
        answer(activity, R.id.exportXMLButton, new Intent().setData(Uri.fromFile(target)));
        File[] written = target.listFiles();
        assertEquals(1, written.length);

        StorageManager.updateValue(app, app.getString(R.string.settingsValname9), "after the backup");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        answer(activity, R.id.backupButton3, new Intent().setData(Uri.fromFile(written[0])));
        assertEquals("before the backup", setting(R.string.settingsValname9));
    }

    /** Holds the picker's row of the path down past the long-press time, then lifts it. */
    private void longPress(FileManagerActivity picker, String path) {
        ViewGroup rows = (ViewGroup) picker.findViewById(R.id.list_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (!path.equals(rows.getChildAt(i).getContentDescription())) continue;
            // Presses at (1, 1) in the row.
            rows.getChildAt(i).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            // Advancing the clock by a second passes the long-press timeout, so the long click
            // fires while the row is still held.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The release comes after the long click, and the assertions below show the row's
            // plain click did not act.
            rows.getChildAt(i).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aLongPressInTheAppsPickerOnlyOffersToDelete() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        new File(root, "backups").mkdirs();
        // An empty zip at the storage root gives the picker a file row to long-press.
        new File(root, "old.zip").createNewFile();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        FileManagerActivity picker = openPicker(start(), R.id.backupButton3);

        // neither the folder is opened nor the backup file returned behind the dialog
        longPress(picker, new File(root, "backups").getPath());
        // The picker's current path is still the root, so the folder was not entered.
        assertEquals(root.getAbsolutePath(), picker.findViewById(R.id.txt_filename).getContentDescription().toString());
        longPress(picker, new File(root, "old.zip").getPath());
        assertFalse(picker.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFailedBackupShowsTheFailure() throws Exception {
        SystemPickers.install();
        AppConfigActivity activity = start();
        // the chosen folder is gone by the time of the backup
        File gone = folder.newFolder("gone");
        // Deleting the folder leaves the Uri pointing at a path that no longer exists.
        gone.delete();
        answer(activity, R.id.exportXMLButton, new Intent().setData(Uri.fromFile(gone)));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // The failure shows up as backup_operation_failed in the status popup's text.
        assertEquals(app.getString(R.string.backup_operation_failed),
                ((TextView) popup.getContentView().findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void signInStoresTheDriveFlag() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // the account chooser the sign-in opens
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("android", "android.accounts.ChooseTypeAndAccountActivity"));
        AppConfigActivity activity = start();

        // Answers the checkbox's started screen with an account name in the result.
        answer(activity, R.id.enableNotifCheckBox, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "owner@example.com"));
        // The boolean under "ntbcp" in the package-named preferences becomes true.
        assertTrue(app.getSharedPreferences(app.getPackageName(), 0).getBoolean("ntbcp", false));
    }
}
