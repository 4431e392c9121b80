package app.files;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;

/**
 * The folder the user chose through the system picker (Storage Access Framework). The tree Uri is
 * kept in the app's preferences with a persisted read and write grant; the folder counts as
 * selected while that grant lasts.
 */
public class FileChooser {

    private static final int REQUEST_FOLDER = 17032;
    private static final int REQUEST_FOLDER_FOR_BACKUP = 17033;
    private static final int REQUEST_RESTORE_FILE = 17034;

    private static final String KEY_FOLDER = "chosen_folder_uri";

    /** Lets the user choose the folder; the result arrives under request 17032. */
    public void requestBackupFolder(Activity activity) {
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_FOLDER);
    }

    /** Lets the user choose the folder for a backup that follows; the result arrives under 17033. */
    public void openFolderPicker(Activity activity) {
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_FOLDER_FOR_BACKUP);
    }

    /**
     * Lets the user pick the file to restore, starting in the given folder when it is not null;
     * the result arrives under 17034.
     */
    public void selectFolder(Activity activity, Uri folder) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        if (folder != null) intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, folder);
        activity.startActivityForResult(intent, REQUEST_RESTORE_FILE);
    }

    /** Keeps the folder of a picker result, with a persisted read and write grant. */
    public void storeSelection(Activity activity, Intent result) {
        Uri folder = result.getData();
        activity.getContentResolver().takePersistableUriPermission(folder,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(KEY_FOLDER, folder.toString()).commit();
    }

    /** True while a folder is stored and its persisted grant still exists. */
    public boolean isFolderSelected(Context context) {
        return getFolderUri(context) != null;
    }

    /** The chosen folder's tree Uri, or null when none is chosen or its grant is gone. */
    public Uri getFolderUri(Context context) {
        String stored = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString(KEY_FOLDER, null);
        if (stored == null) return null;
        Uri folder = Uri.parse(stored);
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().equals(folder) && permission.isWritePermission()) return folder;
        }
        return null;
    }

    public Uri getUriFromIntent(Activity activity, Intent result) {
        return result.getData();
    }

    /** Keeps the read grant of a picked document beyond this run of the app. */
    public void persistPermission(Context context, Uri uri) {
        context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /** The Uri of a file in a folder of the device, for a viewer of the app. */
    public Uri getFileUri(Activity activity, String folder, String name) {
        return Uri.fromFile(new File(folder, name));
    }
}
