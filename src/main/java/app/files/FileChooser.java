/*
 * Chooses and remembers a storage folder, and picks a restore file. It uses the system document
 * pickers when the device has an app for them and FileManagerActivity otherwise. The picker
 * methods only start an activity. The caller's onActivityResult receives the answer and must pass
 * a folder result to storeSelection, so that getFolderUri and isFolderSelected can find it later.
 * State lives in two places: one key of the package-named shared preferences, and the content
 * resolver's list of persisted grants. A stored Uri alone is not enough, because getFolderUri
 * ignores it once its write grant is gone.
 */
package app.files;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

import app.absence.BackupConstants;
import app.absence.StorageManager;
import gmin.app.reservations.dds2.free.FileManagerActivity;
import gmin.app.reservations.dds2.free.R;

/**
 * The folder the user chose through the system picker (Storage Access Framework). The tree Uri is
 * kept in the app's preferences with a persisted read and write grant; the folder counts as
 * selected while that grant lasts. Where no app handles the system pickers, the app's own
 * FileManagerActivity picks the backup folder path (request intentReqBackupFolderPicker) and the
 * backup file to restore (request 83928) instead, and that folder path always counts as selected.
 */
public class FileChooser {

    /**
     * Request codes for the system pickers, by which a caller tells the results apart. The
     * fallback screen answers under its own codes instead.
     */
    private static final int REQUEST_FOLDER = 17032;
    private static final int REQUEST_FOLDER_FOR_BACKUP = 17033;
    private static final int REQUEST_RESTORE_FILE = 17034;

    /**
     * Preference key of the tree Uri string, written by storeSelection and read by getFolderUri.
     */
    private static final String KEY_FOLDER = "chosen_folder_uri";

    /** Lets the user choose the folder; the result arrives under request 17032. */
    public void requestBackupFolder(Activity activity) {
        startPicker(activity, new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_FOLDER);
    }

    /** Lets the user choose the folder for a backup that follows; the result arrives under 17033. */
    public void openFolderPicker(Activity activity) {
        startPicker(activity, new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_FOLDER_FOR_BACKUP);
    }

    /**
     * Starts the system picker, or, where no app handles it, FileManagerActivity in the backup
     * folder: a folder picker, or for the restore file a list of the backup files.
     */
    private static void startPicker(Activity activity, Intent picker, int requestCode) {
        // resolveActivity returns null when no installed app handles the intent, and that sends
        // the request to the fallback branch.
        if (picker.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(picker, requestCode);
            return;
        }
        // The fallback screen opens at the settings' backup folder, passed under the extra name
        // held by the string resource ext_iokk_path.
        Intent legacy = new Intent(activity, FileManagerActivity.class)
                .putExtra(activity.getString(R.string.ext_iokk_path), legacyFolder(activity));
        // Only the restore-file request gets the filter mode with the backup file suffix. Both
        // tree requests share one fallback request code, so on this path 17032 and 17033 arrive
        // alike.
        if (requestCode == REQUEST_RESTORE_FILE) {
            legacy.putExtra("md", FileManagerActivity.modeFilter).putExtra("sf", BackupConstants.FILE_SUFFIX);
            activity.startActivityForResult(legacy, 83928);
        } else {
            activity.startActivityForResult(legacy, activity.getResources().getInteger(R.integer.intentReqBackupFolderPicker));
        }
    }

    /** The backup folder path of the settings, or the external storage root when none is set. */
    private static String legacyFolder(Context context) {
        String folder = StorageManager.lookupValue(context, context.getString(R.string.settingsValname1));
        // A blank setting counts as unset: "  " trims to empty, so the external storage root is
        // used.
        if (folder == null || folder.trim().isEmpty()) return Environment.getExternalStorageDirectory().getAbsolutePath();
        return folder;
    }

    /**
     * Lets the user pick the file to restore, starting in the given folder when it is not null;
     * the result arrives under 17034.
     */
    public void selectFolder(Activity activity, Uri folder) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // The initial Uri only tells the picker where to open; the user may still browse
        // elsewhere.
        if (folder != null) intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, folder);
        startPicker(activity, intent, REQUEST_RESTORE_FILE);
    }

    /** Keeps the folder of a picker result, with a persisted read and write grant. */
    public void storeSelection(Activity activity, Intent result) {
        Uri folder = result.getData();
        // Makes the grant outlast restarts. The content resolver throws when the result offers no
        // persistable grant for these flags.
        activity.getContentResolver().takePersistableUriPermission(folder,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // commit writes at once, so a getFolderUri call right after sees the new value.
        activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(KEY_FOLDER, folder.toString()).commit();
    }

    /**
     * True while a folder is stored and its persisted grant still exists; always true where no app
     * handles the system folder picker, as the backup folder path of the settings is used then.
     */
    public boolean isFolderSelected(Context context) {
        // On a device without a tree picker this returns true even with nothing stored, while
        // getFolderUri may still return null. A caller then goes by the settings' folder path.
        return getFolderUri(context) != null
                || new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).resolveActivity(context.getPackageManager()) == null;
    }

    /** The chosen folder's tree Uri, or null when none is chosen or its grant is gone. */
    public Uri getFolderUri(Context context) {
        String stored = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString(KEY_FOLDER, null);
        if (stored == null) return null;
        Uri folder = Uri.parse(stored);
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            // Only a persisted grant for the same Uri with write access counts. A read-only grant,
            // such as the one persistPermission takes, never makes the folder selected.
            if (permission.getUri().equals(folder) && permission.isWritePermission()) return folder;
        }
        return null;
    }

    public Uri getUriFromIntent(Activity activity, Intent result) {
        // The Uri of the picked document or folder, exactly as the picker returned it; activity is
        // not used.
        return result.getData();
    }

    /** Keeps the read grant of a picked document beyond this run of the app. */
    public void persistPermission(Context context, Uri uri) {
        // Read access only, which is enough to read a restore file but never satisfies
        // getFolderUri's write check.
        context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /** The Uri of a file in a folder of the device, for a viewer of the app. */
    public Uri getFileUri(Activity activity, String folder, String name) {
        // A file-scheme Uri built from the plain path; activity is not used.
        return Uri.fromFile(new File(folder, name));
    }
}
