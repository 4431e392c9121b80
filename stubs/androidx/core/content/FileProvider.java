/*
 * Stand-in for androidx.core.content.FileProvider (androidx core library, not served by the
 * registries this project reaches). It shares files below the app's own folders (files, cache,
 * external files) through content:// Uris, e.g. the camera's photo file of the customer screen.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Maps a file to content://authority/root/relative-path and back. The roots are named after the
 * folders they stand for.
 */
public class FileProvider extends ContentProvider {

    /**
     * Fixed here, unlike androidx, which reads its roots and their names from the paths XML named
     * in the provider's meta-data.
     */
    private static final String[] ROOT_NAMES = {"files", "cache", "external_files"};

    private static File[] roots(Context context) {
        return new File[] {context.getFilesDir(), context.getCacheDir(), context.getExternalFilesDir(null)};
    }

    /**
     * The content Uri of a file below one of the app's folders.
     *
     * @throws IllegalArgumentException when the file is outside them
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        File[] roots = roots(context);
        try {
            String path = file.getCanonicalPath();
            for (int i = 0; i < roots.length; i++) {
                if (roots[i] == null) {
                    continue;
                }
                String rootPath = roots[i].getCanonicalPath();
                if (path.startsWith(rootPath + File.separator)) {
                    return new Uri.Builder().scheme("content").authority(authority)
                            .appendPath(ROOT_NAMES[i])
                            .appendEncodedPath(Uri.encode(path.substring(rootPath.length() + 1), "/"))
                            .build();
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve " + file, e);
        }
        throw new IllegalArgumentException("No shared folder holds " + file);
    }

    /** The file a Uri of this provider names, or null. */
    private File fileOf(Uri uri) {
        if (uri.getPathSegments().size() < 2) {
            return null;
        }
        File[] roots = roots(getContext());
        for (int i = 0; i < roots.length; i++) {
            if (ROOT_NAMES[i].equals(uri.getPathSegments().get(0)) && roots[i] != null) {
                return new File(roots[i], uri.getPath().substring(ROOT_NAMES[i].length() + 2));
            }
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileOf(uri);
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileOf(uri);
        // Both columns always come back here, whatever projection is passed. androidx returns only
        // those of the two that the projection asks for.
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        if (file != null) {
            cursor.addRow(new Object[] {file.getName(), file.length()});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = fileOf(uri);
        return file != null && file.delete() ? 1 : 0;
    }
}
