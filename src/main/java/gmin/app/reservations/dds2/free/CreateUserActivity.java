/*
 * Edits one customer row in the table named by R.string.d50: two names, phone, e-mail, address,
 * note, an assigned servant, an optional linked device contact and captured photos. onCreate wires
 * the views, and onStart prefills a new record from intent extras, or finishes when no default
 * servant exists, before calling loadUser, which fills still-blank fields from the stored row and
 * starts a background thumbnail load. A completed save, a cancel and a confirmed delete each end
 * with setResult and finish. The phone picker, camera and servant editor report back through
 * onActivityResult by request code, while userId, contactId and selectedServantId carry state
 * between these paths.
 */
package gmin.app.reservations.dds2.free;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.activity.ComponentActivity;
import androidx.core.content.FileProvider;

import app.absence.AbsenceDatabase;
import app.absence.AbsenceFileManager;
import app.absence.AdBanner;
import app.absence.AppointmentNotifier;
import app.absence.BannerAds;
import app.absence.ColorMapLoader;
import app.absence.ConfirmDialog;
import app.absence.ContactActions;
import app.absence.ContactDialogs;
import app.absence.ContactUtils;
import app.absence.DatabaseHelper;
import absence.ServantStore;
import app.absence.NetworkChecker;
import app.absence.MenuPopup;
import app.absence.PermissionHelper;
import app.absence.PhoneIntents;
import app.absence.StorageManager;
import app.absence.ThemeHelper;

import com.google.android.gms.ads.AdView;

import popup.LinkDialog;
import popup.PopupBuilder;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CreateUserActivity extends ComponentActivity {

    /**
     * Alias of the activity, used as the Context inside anonymous classes and as the Activity
     * argument of the static helpers.
     */
    final ComponentActivity host = this;

    /**
     * Handles the choice made in the menu that opens when the empty phone field gains focus;
     * msg.arg1 carries the chosen item id, d24m or ddd.
     */
    Handler.Callback phoneMenuCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {

            int id = msg.arg1;
            if (id == R.id.d24m) {
                // The presence of the service named by d46/d44 is the test for the external
                // picker; when it is absent, the link dialog from openAppPage is shown and nothing
                // is launched.
                boolean isServiceInstalled = CreateUserActivity.isServiceInstalled(host);
                if (!isServiceInstalled) {
                    CreateUserActivity.openAppPage(host);
                    return false;
                }

                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClassName(
                        getString(R.string.d46),
                        getString(R.string.d45));

                intent.putExtra("thi", ThemeHelper.getThemeIndex(host));
                // Request code 21092 is matched in onActivityResult, which copies the returned
                // "cn" extra into the phone field.
                startActivityForResult(intent, 21092);
            }
            else if (id == R.id.ddd) {
                // The ddd choice puts the cursor back into the phone field 30 ms later. It clears
                // skipFocusPopup first so that this focus change does not reopen the same menu;
                // the focus listener then sets the flag back to true.
                new Handler().postDelayed(new Runnable() {

                    @Override

                    public void run() {

                        try {
                            skipFocusPopup = false;
                            CreateUserActivity.this.findViewById(R.id.it_cnct_ph).requestFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            // SHOW_IMPLICIT asks for the soft keyboard; any exception here is
                            // swallowed, so the callback still returns normally.
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        }
                        catch (Exception ex) { }
                    }
                }, 30);
            }
            return false;
        }
    };

    /**
     * Supplies the message template read under d21 and the text, read under d52, that replaces the
     * d74 placeholder.
     */
    StorageManager settings;
    /**
     * Settings snapshot read once in onCreate; its d26 entry equal to "Y" gates the SMS menu rows
     * and the removal of a linked device contact.
     */
    private ContentValues settingsValues = null;
    private EditText firstName = null;
    private EditText lastName = null;
    private EditText contactField = null;
    /**
     * True means focusing the empty phone field opens the phone menu; the ddd choice sets it false
     * for one focus change.
     */
    private boolean skipFocusPopup = true;
    private EditText emailField = null;
    private EditText noteField = null;
    private Button servantButton = null;
    /**
     * -1 means no servant is chosen; showServant sets it, and a save is refused while it stays -1.
     */
    private long selectedServantId = -1;
    /**
     * Device contact id read from the d_inst column and written back on save; a value above zero
     * means a contact is linked and ticks the istc checkbox.
     */
    private int contactId = -1;
    private String intentSurname, intentPhone;

    DatabaseHelper database;
    /**
     * Row id being edited, or noId for a record not yet stored; the first save of a new record
     * replaces it with the inserted id.
     */
    private long userId;
    private String table;
    /**
     * Read from the "servant_id" extra and only echoed back as "servant_db_id"; the servant chosen
     * on this screen is held in selectedServantId instead.
     */
    private long servantId;
    /**
     * Set to -1 in onCreate and used as the "not stored yet" marker in the tests on userId and
     * contactId.
     */
    private static long noId;
    /**
     * Non-cancelable dialog passed to showThumbnails; onResume and onDestroy hide it.
     */
    ProgressDialog progressDialog;
    private AdBanner adBanner;
    private AdView adView;

    /**
     * Deletes every file in the app's pictures directory first, so at most one capture file
     * exists. Sets photoPath, which onActivityResult passes to importFile.
     */
    private File createImageFile() throws IOException {

        File storageDir = getExternalFilesDir(
                Environment.DIRECTORY_PICTURES);

        if (storageDir.isDirectory()) {
            File[] files = storageDir.listFiles();
            for (File file : files) {
                file.delete();
            }
        }

        // createTempFile inserts a generated number between the prefix and the suffix, giving a
        // name of the form photo-<digits>.jpg.
        File image = File.createTempFile("photo-", ".jpg", storageDir);

        photoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * FileProvider content URI of the capture file; camera apps get read and write grants on it,
     * and onActivityResult revokes them after the import.
     */
    Uri photoUri = null;

    String photoPath = null;

    /**
     * Dismisses the popup, then acts on the clicked row. Phone number, e-mail and message fields
     * are read from the stored row for userId, so edits not yet saved are not used, and a missing
     * row ends the method without action.
     */
    private void onPopupAction(View v, PopupWindow popupWindow) {

        popupWindow.dismiss();

        switch (v.getId()) {

            case R.id.d_email:
            case R.id.d_sms:
            case R.id.d_sms_t: {

                ContentValues cv = AppointmentNotifier.getCustomer(userId, host, database);

                if (cv == null) {
                    return;
                }

                String callNo = cv.getAsString(getApplicationContext().getResources().getString(R.string.d54)).trim();
                // Builds the message from the d21 template: the d68 placeholder becomes stored
                // field 0, the d70 placeholder field 1, and d74 the d52 setting; text without
                // placeholders passes through unchanged.
                String message = settings.getValue(host.getString(R.string.d21)).replace(host.getString(R.string.d68), AppointmentNotifier.getField(host, database, userId, 0)).
                        replace(host.getString(R.string.d70), AppointmentNotifier.getField(host, database, userId, 1)).
                        replace(host.getString(R.string.d74),
                                settings.getValue(host.getString(R.string.d52)));

                if (v.getId() == R.id.d_email) {

                    String callEmail = cv.getAsString(host.getString(R.string.d47)).trim();
                    if (callEmail.length() < 4) return;

                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{callEmail});
                    i.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
                    i.putExtra(Intent.EXTRA_TEXT, message);
                    // The message/rfc822 type limits the chooser to apps that handle e-mail.
                    i.setType("message/rfc822");
                    startActivity(Intent.createChooser(i, getResources().getString(R.string.id37)));
                }
                else {

                    // d_sms_t sends the text as an SMS; the remaining id, d_sms, dials the number
                    // instead. Both need a stored number of at least four characters.
                    if (v.getId() == R.id.d_sms_t) {

                        if (callNo.length() < 4) return;
                        PhoneIntents.sendSms(this, callNo, message);
                    }
                    else {
                        if (callNo.length() < 4) {
                            return;
                        }
                        PhoneIntents.dialNumber(this, callNo);
                    }
                }
            } break;

            // Both ids open the contact dialog with the stored number and a display name built
            // from d23 followed by d22.
            case R.id.d_open_ctct:
            case R.id.d_open_ctct_l: {
                ContentValues cv = AppointmentNotifier.getCustomer(userId, host, database);

                if (cv == null) return;
                String callNo = cv.getAsString(getApplicationContext().getResources().getString(R.string.d54)).trim();

                // For d23 "Ann" and d22 "Lee" the name becomes "Ann Lee"; with an empty d23 it is
                // just "Lee".
                String fullName = "" + cv.getAsString(getString(R.string.d23));
                // The space before the last name is added only when the first part is not empty.
                if (!fullName.isEmpty())
                    fullName += " ";
                fullName += cv.getAsString(getString(R.string.d22));
                ContactDialogs.showContactDialog(host, callNo, fullName);
            } break;
        }
    }

    /**
     * Resolves an explicit intent for class d44 in package d46 against the installed services; the
     * result is true when at least one service matches.
     */
    public static boolean isServiceInstalled(Context ctx) {

        boolean result = true;

        Intent intent = new Intent();
        intent.setClassName(
                ctx.getString(R.string.d46),
                ctx.getString(R.string.d44));

        PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> services = pm.queryIntentServices(intent, 0);

        if (services.size() <= 0)
            result = false;
        return result;
    }

    /**
     * Reads the row with this id through a separate helper and fills only the fields that are
     * still blank. Text typed by the user or prefilled from intent extras therefore survives the
     * repeated calls from onStart, and the thumbnail task starts afterwards in either case.
     */
    private void loadUser(long userDbId) {

        SQLiteOpenHelper sqLiteOpenHelper = new DatabaseHelper(getApplicationContext());

        String[] columns = {
                "_id",
                getResources().getString(R.string.d10),
                getResources().getString(R.string.d_inst),
                getResources().getString(R.string.d22),
                getResources().getString(R.string.d23),
                getResources().getString(R.string.d54),
                getResources().getString(R.string.d47),
                getResources().getString(R.string.d48),
                getResources().getString(R.string.d49)
        };

        Cursor cursor = sqLiteOpenHelper.getReadableDatabase().query(table,
                columns,
                "_id = ?",
                new String[] { "" + userDbId },
                null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {

            if (firstName.getText().toString().trim().length() ==0) {
                firstName.setText(
                        cursor.getString(
                                cursor.getColumnIndex(getResources().getString(R.string.d23))));
            }

            if (lastName.getText().toString().trim().length() == 0) {
                lastName.setText(
                        cursor.getString(
                                cursor.getColumnIndex(getResources().getString(R.string.d22))));
            }

            if (contactField.getText().toString().trim().length() == 0) {
                contactField.setText(
                        cursor.getString(
                                cursor.getColumnIndex(getResources().getString(R.string.d54))));
            }

            if (emailField.getText().toString().trim().length() == 0) {
                emailField.setText(
                        cursor.getString(
                                cursor.getColumnIndex(getResources().getString(R.string.d47))));
            }

            if (((EditText)findViewById(R.id.add1)).getText().toString().trim().length() == 0) {
                ((EditText)findViewById(R.id.add1)).setText(
                        cursor.getString(
                                cursor.getColumnIndex(getResources().getString(R.string.d48))));
            }

            if (noteField.getText().toString().trim().length() == 0) {
                noteField.setText(
                        cursor.getString(
                                cursor.getColumnIndex(getResources().getString(R.string.d49))));
            }

            int storedId = cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.d_inst)));
            ((CheckBox)findViewById(R.id.istc)).setChecked(false);
            // contactId holds the linked contact id from d_inst. The checkbox is ticked only when
            // that id is positive.
            contactId = storedId;

            if (storedId > 0 ) {
                ((CheckBox)findViewById(R.id.istc)).setChecked(true);
            }

            // A servant already chosen on this screen takes precedence over the stored one, so
            // returning from the servant menu or editor keeps that choice.
            if (selectedServantId == -1) {
                selectedServantId = cursor.getLong(
                        cursor.getColumnIndex(getResources().getString(R.string.d10)));
            }
            // showServant also writes the id back into selectedServantId, and it leaves the old
            // value unchanged when no servant record is found.
            showServant(selectedServantId);
        }

        if (cursor != null)
            cursor.close();
        // Closes this local helper; the activity-wide database helper stays open until onDestroy.
        sqLiteOpenHelper.close();

        // Background task that loads photo thumbnails for dbId into the prgl layout. Views are
        // touched only through runnables posted to uiHandler, because doInBackground runs off the
        // main thread.
        class UserSyncTask extends AsyncTask<Void, String, Integer>  {

            String query;
            long dbId;

            public UserSyncTask(String query, long dbId) {

                this.query = query;
                this.dbId = dbId;
            }

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Integer doInBackground(Void... args) {

                // The two posts are queued in order on the main looper, so the progr1 spinner is
                // shown before showThumbnails runs and hidden after it returns.
                uiHandler.post(new Runnable() {
                    public void run() {
                        host.findViewById(R.id.progr1).setVisibility(View.VISIBLE);
                    }
                });

                AbsenceFileManager fileManager = new AbsenceFileManager(host, database);
                fileManager.showThumbnails(uiHandler, progressDialog,
                        (LinearLayout)CreateUserActivity.this.findViewById(R.id.prgl),
                        dbId, query);

                uiHandler.post(new Runnable() {
                    public void run() {
                        host.findViewById(R.id.progr1).setVisibility(View.GONE);
                    }
                });

                return 0;
            }
        }

        // The query is the trimmed names joined by a space: "Ann" and "Lee" give "Ann Lee", and
        // "Ann" with an empty last name gives "Ann " with a trailing space.
        UserSyncTask task = new UserSyncTask(firstName.getText().toString().trim() + " " +  lastName.getText().toString().trim(), userDbId);
        task.execute();
    }

    /**
     * Receives the servant picked in the contact menu; msg.obj must hold a Long row id, which the
     * cast unboxes.
     */
    Handler.Callback servantSelectedCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            long servantDbId = (long)msg.obj;
            showServant(servantDbId);
            return true;
        }
    };

    /**
     * Looks the servant up by row id. The button gets a background chosen from the d38 value,
     * white text, and the d34 and d31 values joined with no separator. selectedServantId changes
     * only when the lookup returns a record.
     */
    private void showServant(long servantDbId) {

        ContentValues cv = ColorMapLoader.getRecord(servantDbId, host, database);
        if (cv == null) return;

        Button bt = host.findViewById(R.id.wrk_servant);
        bt.setBackgroundResource(ColorMapLoader.getBackgroundResource(host, cv.getAsInteger(host.getString(R.string.d38))));
        bt = host.findViewById(R.id.wrk_servant);
        bt.setTextColor(Color.WHITE);
        bt.setText("" +
                cv.getAsString(host.getString(R.string.d34)) +
                cv.getAsString(host.getString(R.string.d31)));
        selectedServantId = servantDbId;
    }

    /**
     * Shows a link dialog titled "!" with the s_get_pro text; here it is used when the external
     * picker service is missing.
     */
    public static void openAppPage(Activity ctx) {

        String url = "http://www.vendor.example/apps/CallLogLib";
        LinkDialog.show(ctx, "!",
                ctx.getString(R.string.s_get_pro), url);
    }

    /**
     * Handles the done, cancel and delete buttons by view id. It returns false only when a save is
     * refused because no servant is chosen, and true otherwise, including when a permission
     * request interrupts a save.
     */
    public boolean onActionClick(View v) {

        Intent data = new Intent();

        if (v.getId() == R.id.d_done) {

            if (selectedServantId == -1) {
                return false;
            }

            // At least one name must have two or more characters after trimming. "Al" with an
            // empty last name saves, while "A" and "B" leave the screen open with nothing written.
            if (firstName.getText().toString().trim().length() >= 2 || lastName.getText().toString().trim().length() >= 2) {

                DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
                ContentValues values = new ContentValues();
                values.clear();
                values.put(getResources().getString(R.string.d10), selectedServantId);
                values.put(getResources().getString(R.string.d23), firstName.getText().toString().trim());
                values.put(getResources().getString(R.string.d22), lastName.getText().toString().trim());
                values.put(getResources().getString(R.string.d54), contactField.getText().toString().trim());
                values.put(getResources().getString(R.string.d47), emailField.getText().toString().trim());
                values.put(getResources().getString(R.string.d48), ((EditText)findViewById(R.id.add1)).getText().toString().trim());
                values.put(getResources().getString(R.string.d49), noteField.getText().toString().trim());

                if (((CheckBox)findViewById(R.id.istc)).isChecked()) {

                    // A new device contact is created when the box is ticked and either the record
                    // is new or the stored record has no linked contact yet (contactId -1).
                    if ((userId != noId && contactId == noId) || (userId == noId)) {

                        // A true return from requestPermission ends the click before anything is
                        // written. onRequestPermissionsResult repeats a click only for the camera
                        // permission, so saving needs another tap on done.
                        if (true == PermissionHelper.requestPermission(this, new Handler(), 1)) {
                            return true;
                        }

                        // The returned id is kept in contactId and stored in d_inst below.
                        contactId = ContactUtils.insertContact(host,
                                firstName.getText().toString().trim(),
                                lastName.getText().toString().trim(),
                                contactField.getText().toString().trim(),
                                emailField.getText().toString().trim(),
                                ((EditText) findViewById(R.id.add1)).getText().toString().trim()
                        );
                    }
                }
                else {
                    // With the box unticked, a linked contact is deleted only if the device can
                    // send SMS and setting d26 is "Y"; otherwise contactId is left as it is, and
                    // the link is kept and updated below.
                    if (PhoneIntents.isSmsCapable(host.getApplicationContext()) && settingsValues.getAsString(getResources().
                            getString(R.string.d26)).trim().equals("Y")) {

                        if (contactId > 0) {
                            if (true == PermissionHelper.requestPermission(this, new Handler(), 1)) {
                                return true;
                            }

                            ContactUtils.deleteRawContact(host, contactId);
                            contactId = -1;
                        }
                    }
                }

                // For a stored record, d_inst goes into the same update and a linked contact gets
                // the current field values. A new record is inserted first, and d_inst is written
                // by a second update keyed by the new id; assignPhotos then receives that id.
                if (userId != noId) {

                    String[] whereArgs = {"" + userId};
                    values.put(getResources().getString(R.string.d_inst), contactId);
                    if (contactId > 0) {
                        ContactUtils.updateContact(host, contactId,
                                firstName.getText().toString().trim(),
                                lastName.getText().toString().trim(),
                                contactField.getText().toString().trim(),
                                emailField.getText().toString().trim(),
                                ((EditText) findViewById(R.id.add1)).getText().toString().trim()
                        );
                    }
                    dh.getWritableDatabase().update(table, values, "_id = ?", whereArgs);
                }
                else {
                    // insertOrThrow throws SQLException instead of returning -1 when the row
                    // cannot be inserted, so that case leaves the click handler without setting a
                    // result.
                    userId = dh.getWritableDatabase().insertOrThrow(table, null, values);
                    String[] whereArgs = {"" + userId};
                    values.clear();
                    values.put(getResources().getString(R.string.d_inst), contactId);
                    dh.getWritableDatabase().update(table, values, "_id = ?", whereArgs);

                    AbsenceDatabase.assignPhotos(userId, host, dh);
                }

                // Photos captured before a first save were imported under userId -1 in
                // onActivityResult. This call passes -1 on both branches and runs after
                // assignPhotos.
                AbsenceDatabase.deletePhotos(-1, host, dh);
                dh.close();
                // The names are returned untrimmed while the row holds trimmed values, and
                // "servant_db_id" carries the intent's servant_id rather than the servant chosen
                // here.
                data.putExtra("user_db_id", userId);
                data.putExtra(getApplicationContext().getResources().getString(R.string.d23), firstName.getText().toString());
                data.putExtra(getApplicationContext().getResources().getString(R.string.d22), lastName.getText().toString());
                data.putExtra("servant_db_id", servantId);
                setResult(RESULT_OK, data);
                finish();
            }
        }

        // Cancel on a stored record still reports RESULT_OK with its id and current names; a new
        // record reports RESULT_CANCELED.
        if (v.getId() == R.id.d_cancel) {

            if (userId != noId) {
                data.putExtra("user_db_id", userId);
                data.putExtra(getApplicationContext().getResources().getString(R.string.d23), firstName.getText().toString());
                data.putExtra(getApplicationContext().getResources().getString(R.string.d22), lastName.getText().toString());
                setResult(RESULT_OK, data);
            }
            else {
                setResult(RESULT_CANCELED, data);
            }

            data.putExtra("servant_db_id", servantId);
            finish();
        }

        // Delete does nothing for a record not stored yet. The last ConfirmDialog argument is true
        // when a device contact is linked, and deleteCallback deletes that contact only when the
        // reply's arg2 is 1.
        if (v.getId() == R.id.d_delete) {

            if (userId == noId) {
                return true;
            }

            if (contactId > 0) {
                ConfirmDialog.showDialog(v, "?",
                        "", deleteCallback, true);
            }
            else {
                ConfirmDialog.showDialog(v, "?",
                        "", deleteCallback, false);
            }

        }

        return true;
    }

    /**
     * Acts only on an OK confirmation. Deletes the row and the rows of table d39 whose d_usr_id
     * matches, then returns noId as "user_db_id".
     */
    Handler.Callback deleteCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            if (msg.arg1 != R.id.confirm_default_key) {
                return false;
            }

            if (userId != noId) {

                // deletePhotos runs before the rows are deleted.
                AbsenceDatabase.deletePhotos(userId, host, database);
                SQLiteOpenHelper dh = new DatabaseHelper(getApplicationContext());
                String[] clause = {"" + userId};

                // The device contact is removed only when the device can send SMS, setting d26 is
                // "Y", a contact is linked and the confirmation reply has arg2 equal to 1.
                if (PhoneIntents.isSmsCapable(host.getApplicationContext()) &&
                        settingsValues.getAsString(getResources().getString(R.string.d26)).trim().equals("Y")) {

                    if (contactId > 0) {
                        if (msg.arg2 == 1) {
                            ContactUtils.deleteRawContact(host, contactId);
                        }
                    }
                }

                // The customer row is deleted first, then the d39 rows whose d_usr_id equals the
                // same id, both through a separate helper that is closed afterwards.
                dh.getWritableDatabase().delete(table, "_id = ?", clause);
                String where = getApplicationContext().getResources().getString(R.string.d_usr_id) + " = ?";
                clause[0] = "" + userId;
                String tableNm = getApplicationContext().getResources().getString(R.string.d39);
                dh.getWritableDatabase().delete(tableNm, where, clause);
                dh.close();
                Intent data = new Intent();
                data.putExtra("user_db_id", noId);
                setResult(RESULT_OK, data);
                finish();
            }

            // Returns false in both paths, including after a completed delete.
            return false;
        }
    };

    /**
     * Builds the contact popup from simple_item and hides the rows that do not apply before
     * showing it at anchorView.
     */
    public void showPopupMenu(View anchorView, String title) {

        PopupBuilder pop = new PopupBuilder();
        pop.inflate(host, R.layout.simple_item);
        View menu = pop.getView();
        PopupWindow popupWindow = pop.getPopupWindow();
        pop.setTitle(title);

        // popup entries not used on this screen
        menu.findViewById(2131296621).setVisibility(View.GONE);
        menu.findViewById(2131297129).setVisibility(View.GONE);
        menu.findViewById(R.id.d_email_l).setVisibility(View.GONE);
        menu.findViewById(2131297251).setVisibility(View.GONE);

        // smsEnabled comes from a fresh settings lookup, while the later check uses the snapshot
        // in settingsValues; both must read "Y" for the SMS rows to stay.
        boolean smsEnabled = StorageManager.lookupValue(this,
                this.getString(R.string.d26)).trim().equals("Y");

        // The d_sms row dials, so it needs voice capability; the d_sms_t row needs SMS capability.
        if ((!smsEnabled) || !PhoneIntents.isVoiceCapable(host)) {
            menu.findViewById(R.id.d_sms_l).setVisibility(View.GONE);
        }

        if ((!smsEnabled) || !PhoneIntents.isSmsCapable(host)) {
            menu.findViewById(R.id.d_sms_t_l).setVisibility(View.GONE);
        }

        // bit 2: e-mail address present, bit 1: phone number present
        int actions = AppointmentNotifier.getContactActions(userId, host, database);

        // With actions 3, the e-mail listener and both SMS listeners are set; with actions 2, the
        // SMS rows and the open-contact row are hidden.
        if ((actions & 2) != 0) {
            Button btn = menu.findViewById(R.id.d_email);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPopupAction(v, popupWindow);
                }
            });
        }
        else {
            menu.findViewById(R.id.d_email_l).setVisibility(View.GONE);
        }

        if (settingsValues.getAsString(getResources().
                getString(R.string.d26)).trim().equals("Y") && (actions & 1) != 0) {
            Button btn = menu.findViewById(R.id.d_sms_t);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPopupAction(v, popupWindow);
                }
            });

            btn = menu.findViewById(R.id.d_sms);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPopupAction(v, popupWindow);
                }
            });
        } else {
            menu.findViewById(R.id.d_sms_t_l).setVisibility(View.GONE);
            menu.findViewById(R.id.d_sms_l).setVisibility(View.GONE);
        }

        // Opening the contact needs the target app and a stored phone number.
        if (!ContactDialogs.isTargetAppInstalled(host) || ((actions & 1) == 0)) {
            menu.findViewById(R.id.d_open_ctct_l).setVisibility(View.GONE);
        }
        else {
            menu.findViewById(R.id.d_open_ctct_l).setVisibility(View.VISIBLE);
            menu.findViewById(R.id.d_open_ctct).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPopupAction(v, popupWindow);
                }
            });
        }

        // The popup is shown only if at least one SMS row or the open-contact row is still
        // visible; the e-mail row does not count.
        if (menu.findViewById(R.id.d_sms_t_l).getVisibility() != View.VISIBLE &&
                menu.findViewById(R.id.d_sms_l).getVisibility() != View.VISIBLE &&
                menu.findViewById(R.id.d_open_ctct_l).getVisibility() != View.VISIBLE) {
            return;
        }

        pop.show(host, anchorView, ThemeHelper.getThemeIndex(host));
    }

    /**
     * Routes results by request code: 21092 is the phone picker, d71 the camera capture, and 21091
     * a thumbnail refresh. Any other code, such as d72 from the servant editor, redisplays the
     * servant.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 21092) {
            // A null result, or one without "cn", leaves the phone field unchanged.
            if (data == null) return;
            if (data.hasExtra("cn") == false) return;

            contactField.setText(data.getStringExtra("cn"));
        }
        else if (requestCode == getResources().getInteger(R.integer.d71)) {

            if (resultCode == Activity.RESULT_OK) {
                try {

                    // The file is imported under the current userId, which is -1 before the first
                    // save. Any exception is swallowed, and the URI grant is revoked after the
                    // import.
                    new AbsenceFileManager(host, database).importFile(host, userId, photoPath);
                    getApplicationContext().revokeUriPermission(photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                catch (Exception ex) { }
            }

            // Cleared whatever the result code, so the next capture starts without a stale path or
            // URI.
            photoPath = null;
            photoUri = null;
        }
        else {
            if (requestCode == 21091) {
                try {
                    new AbsenceFileManager(host, database).showThumbnails(uiHandler, progressDialog,
                            (LinearLayout)CreateUserActivity.this.findViewById(R.id.prgl),
                            userId, firstName.getText().toString().trim() + " " + lastName.getText().toString().trim());
                }
                catch (Exception ex) { }
            }
            else {
                // A -1 selection falls back to the stored default servant; showServant then
                // rereads the record, so the button reflects its current stored values.
                if (selectedServantId == -1) {
                    selectedServantId = ServantStore.getDefaultServantId(getApplicationContext());
                }
                showServant(selectedServantId);
            }
        }
    }

    /**
     * Reapplies the themed frame around R.id.ma when the activity handles a configuration change
     * without being recreated.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        ThemeHelper.applyFrame(host, R.id.ma);
    }

    /**
     * Created on the main thread during construction, so the runnables posted from UserSyncTask
     * run on the UI thread.
     */
    final Handler uiHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The theme and requestWindowFeature must come before setContentView; the framework
        // rejects window features requested after the content is set.
        ThemeHelper.applyTheme(host);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_ctct);
        ThemeHelper.applyFrame(host, R.id.ma);

        // The banner container is shown and filled unless NetworkChecker reports the app as
        // ad-free.
        if (!NetworkChecker.isAdFree(host))
        {
            findViewById(R.id.ad_banner).setVisibility(View.VISIBLE);
            BannerAds banners = new BannerAds();
            banners.showBanner(host, (LinearLayout)findViewById(R.id.ad_banner));
        }
        else {
            findViewById(R.id.ad_banner).setVisibility(View.GONE);
        }

        progressDialog = new ProgressDialog(host);
        progressDialog.setMessage(host.getString(R.string.id51));
        progressDialog.setCancelable(false);

        photoPath = null;
        photoUri = null;
        settings = new StorageManager(getApplicationContext());
        settingsValues = StorageManager.readSettings(getApplicationContext());
        database = new DatabaseHelper(host);

        firstName = (EditText)findViewById(R.id.it_cnct_n);
        lastName = (EditText)findViewById(R.id.it_cnct_ln);
        contactField = (EditText)findViewById(R.id.it_cnct_ph);
        emailField = (EditText) findViewById(R.id.it_cnct_email);
        noteField = (EditText)findViewById(R.id.txt);
        servantButton = (Button)findViewById(R.id.wrk_servant);

        table = getApplicationContext().getResources().getString(R.string.d50);

        // noId is assigned before the intent is read, so a missing "user_db_id" extra yields -1
        // and the screen creates a new record.
        noId = -1;
        userId = getIntent().getLongExtra("user_db_id", noId);

        intentPhone = "";
        servantId = getIntent().getLongExtra("servant_id", noId);
        findViewById(R.id.d_popup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(view, "?");
            }
        });

        findViewById(R.id.d_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onActionClick(view);
            }
        });

        // A new record has nothing to delete, so the delete button is hidden and gets no listener.
        if (userId == -1) {
            findViewById(R.id.d_delete).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.d_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onActionClick(view);
                }
            });
        }

        findViewById(R.id.d_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onActionClick(view);
            }
        });

        // Opens the servant menu; a pick arrives in servantSelectedCallback.
        servantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ContactActions.showContactMenu(host, view, database, servantSelectedCallback);
            }
        });

        // Camera capture needs the camera feature and permission code 3. When the permission must
        // first be asked for, onRequestPermissionsResult clicks this button again after
        // handleResult returns 0.
        findViewById(R.id.photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    return;
                }

                if (true == PermissionHelper.requestPermission(host, new Handler(), 3)) {
                    return;
                }

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                if (photoFile != null) {
                    // The authority is the package name plus ".provider"; it must match a
                    // FileProvider declared by the app, or getUriForFile throws
                    // IllegalArgumentException.
                    photoUri = FileProvider.getUriForFile(host,
                            host.getApplicationContext().getPackageName() + ".provider",
                            photoFile);

                    // Each app that can handle the capture intent receives read and write access
                    // to the URI, in addition to the flags set on the intent itself.
                    List<ResolveInfo> resolvedIntentActivities = host.getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                        String packageName = resolvedIntentInfo.activityInfo.packageName;

                        host.grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }

                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // EXTRA_OUTPUT makes the camera write the full image to photoFile, whose path
                    // createImageFile kept in photoPath.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    // The d71 result triggers importFile in onActivityResult.
                    startActivityForResult(takePictureIntent,  getResources().getInteger(R.integer.d71));
                }
            }
        });

        // Opens the servant editor for the chosen servant; its d72 result falls to the final
        // branch of onActivityResult.
        findViewById(R.id.edsrv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent editServantIntent = new Intent(getApplicationContext(), UpdateServantActivity.class);
                editServantIntent.putExtra("servant_id", selectedServantId);
                startActivityForResult(editServantIntent, getApplicationContext().getResources().getInteger(R.integer.d72));
            }
        });

        // Needs a stored record and an address of at least two characters. Unlike the popup, it
        // takes the address from the field as typed, while the placeholders are still filled from
        // the stored row.
        findViewById(R.id.btn_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userId == noId) return;
                if (((EditText)findViewById(R.id.it_cnct_email)).getText().toString().trim().length() < 2)
                    return;

                String emailAddressList[] = {((EditText)findViewById(R.id.it_cnct_email)).getText().toString().trim()};

                String callMsg = settings.getValue(host.getString(R.string.d21)).replace(host.getString(R.string.d68), AppointmentNotifier.getField(host, database, userId, 0)).
                        replace(host.getString(R.string.d70), AppointmentNotifier.getField(host, database, userId, 1)).
                        replace(host.getString(R.string.d74),
                                settings.getValue(host.getString(R.string.d52)));

                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_EMAIL, emailAddressList);
                i.putExtra(Intent.EXTRA_SUBJECT, "... ?");
                i.putExtra(Intent.EXTRA_TEXT, callMsg);
                i.setType("message/rfc822");
                startActivity(Intent.createChooser(i, getResources().getString(R.string.id37)));
            }
        });

        // Passes the trimmed note text to SearchTextAct as "tx".
        findViewById(R.id.smartSearchBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), SearchTextAct.class);
                i.putExtra("tx", ((EditText)findViewById(R.id.txt)).getText().toString().trim());

                startActivity(i);
            }
        });

        findViewById(R.id.seperatorBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((EditText)findViewById(R.id.txt)).append("\n------\n");
            }
        });

        // Appends the current date and time to the note in the device's locale formats, framed by
        // asterisks.
        findViewById(R.id.timeStampBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(host.getApplicationContext());
                java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(host.getApplicationContext());

                ((EditText)findViewById(R.id.txt)).append(" * " + dateFormat.format(new java.util.Date()) + "  " + timeFormat.format(new java.util.Date()) + " *  ");
            }
        });

        // Opens the phone menu when the empty phone field gains focus and skipFocusPopup is true,
        // hiding the keyboard first; a non-empty field opens nothing. Any other focus change,
        // including losing focus, sets the flag back to true.
        contactField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus && skipFocusPopup) {
                    EditText editText = (EditText)v;
                    String text = editText.getText().toString();
                    // don't show menu if there is text
                    if (text == null || text.isEmpty()) {
                        ThemeHelper.hideKeyboard(CreateUserActivity.this, v);
                        MenuPopup.showMenu(host, phoneMenuCallback, R.layout.de,
                                new int[] { R.id.d24m, R. id.ddd }, getString(R.string.rns_menu), contactField);
                        return;
                    }
                    return;
                }
                skipFocusPopup = true;
            }
        });

        adBanner = new AdBanner();
        adBanner.attach(host);
    }

    @Override
    protected void onDestroy() {

        // Hides the progress dialog and closes the shared database helper before the activity is
        // torn down.
        if (progressDialog != null)
            progressDialog.hide();

        if (adView != null) {
            adView.destroy();
        }

        if (database != null)
            database.close();

        super.onDestroy();
    }

    @Override
    protected void onPause() {

        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // handleResult interprets the permission reply; on 0, each CAMERA entry among the
        // requested permissions replays the photo click.
        int result = PermissionHelper.handleResult(this, new Handler(),
                requestCode, permissions, grantResults);
        if (result == 0) {
            for (String permission : permissions) {
                if (permission.equals(Manifest.permission.CAMERA)) {
                    findViewById(R.id.photo).callOnClick();
                }
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (progressDialog != null)
            progressDialog.hide();

        if (adView != null)
            adView.resume();
    }

    /**
     * Runs on each start, including returns from the picker, camera and servant editor. For a new
     * record it disables delete, fills the phone from the d54 extra when the field is empty, and
     * fills both names from d23 and d22 only when both fields are empty.
     */
    @Override
    protected void onStart() {

        super.onStart();

        if (userId == noId) {

            findViewById(R.id.d_delete).setEnabled(false);
            try {
                if (contactField.getText().toString().trim().length() == 0) {
                    intentPhone  = getIntent().getStringExtra(getApplicationContext().getResources().getString(R.string.d54));
                    contactField.setText(intentPhone);
                }
            }
            catch (Exception ex) { }

            try {
                if (firstName.getText().toString().trim().length() == 0)
                {
                    if (lastName.getText().toString().trim().length() == 0)
                    {
                        intentSurname = getIntent().getStringExtra(getApplicationContext().getResources().getString(R.string.d22));

                        firstName.setText(getIntent().getStringExtra(getApplicationContext().getResources().getString(R.string.d23)));
                        lastName.setText(intentSurname);
                    }
                }
            }
            catch (Exception ex) { }

            // Without a chosen or default servant, a new record cannot pass the save check, so the
            // activity finishes and loadUser is skipped.
            if (selectedServantId == -1) {
                selectedServantId = ServantStore.getDefaultServantId(getApplicationContext());
                if (selectedServantId != -1)
                    showServant(selectedServantId);
                else {
                    CreateUserActivity.this.finish();
                    return;
                }
            }
        }
        // Also runs for new records, passing noId, and the thumbnail task starts with that id.
        loadUser(userId);
    }
}
