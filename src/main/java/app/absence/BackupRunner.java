/*
 * Writes the app's database, and optionally its storage folder, into one zip through the Storage
 * Access Framework, and reads such a zip back into the live database. Backup first checkpoints the
 * write-ahead log, so the single database file holds every committed row. Restore takes the
 * database entry out into the cache folder, attaches it to the open connection and copies it table
 * by table in one transaction. Either way the Activity supplies the content resolver, and the
 * helper supplies the open connection.
 */
package app.absence;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import app.files.FileChooser;
import gmin.app.reservations.dds2.free.R;

/**
 * Backup of the app's data into one zip file, and the restore of such a file. The zip holds the
 * database file and, when asked, the files of the app's storage folder (customer photos, reports).
 */
public abstract class BackupRunner {

    /**
     * Writes a backup into the folder chosen through FileChooser, or into folder when none is
     * chosen; withFiles adds the files of the storage folder. Returns the path of the file
     * written, or "" when the backup failed.
     */
    public static String runBackup(String folder, Activity activity, DatabaseHelper database, boolean withFiles) {
        // A folder Uri from the chooser wins; only when it gives null is the plain folder path
        // used, through a file-backed DocumentFile.
        Uri chosen = new FileChooser().getFolderUri(activity);
        DocumentFile target = chosen != null ? DocumentFile.fromTreeUri(activity, chosen)
                : DocumentFile.fromFile(new File(folder));
        // The pattern yyyyMMdd_HHmmss with Locale.US keeps the digits ASCII whatever the device
        // language is, and two backups within the same second get the same name.
        String name = BackupConstants.FILE_PREFIX
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + BackupConstants.FILE_SUFFIX;
        DocumentFile backup = target.createFile("application/zip", name);
        // createFile returns null when the folder cannot take a new document; nothing has been
        // written at that point.
        if (backup == null) return "";

        // A checkpoint moves what the write-ahead log still holds into the database file.
        Cursor checkpoint = database.getWritableDatabase().rawQuery("PRAGMA wal_checkpoint(FULL)", null);
        // rawQuery does not run the statement until the cursor is moved, so without this step the
        // checkpoint would never happen.
        checkpoint.moveToFirst();
        checkpoint.close();
        // Closing the stream at the end of the try writes the zip's directory; any failure,
        // including one from that close, deletes the partly written document.
        try (ZipOutputStream zip = new ZipOutputStream(activity.getContentResolver().openOutputStream(backup.getUri()))) {
            addFile(zip, BackupConstants.DATABASE_ENTRY, activity.getDatabasePath(database.getDatabaseName()));
            String storage = StorageManager.lookupValue(activity, activity.getString(R.string.db_key_storage));
            // No storage setting means the zip holds only the database, even when withFiles is
            // true.
            if (withFiles && storage != null) addFolder(zip, BackupConstants.FILES_ENTRY, new File(storage));
        } catch (Exception e) {
            backup.delete();
            return "";
        }
        // This is the path part of the document Uri, which for a chosen tree folder is a document
        // path rather than a file system path.
        return backup.getUri().getPath();
    }

    /**
     * Reads the database of a backup file back: every table of it takes the place of the same
     * table of the app's database, in one transaction, so the open helpers see the restored rows.
     * Only the database comes back, not the files of the storage folder (the settings screen asks
     * with withFiles false and type BackupConstants.RESTORE_TYPE). Returns false, with the data
     * left as it was, when the file cannot be read, holds no database or does not fit the app's
     * tables.
     */
    public static boolean runRestore(boolean withFiles, int type, Uri uri, Activity activity, DatabaseHelper database) {
        // The same cache file is used on every restore and is deleted on every way out, so a
        // leftover from an earlier run is overwritten.
        File restored = new File(activity.getCacheDir(), BackupConstants.DATABASE_ENTRY);
        boolean found = false;
        try (ZipInputStream zip = new ZipInputStream(activity.getContentResolver().openInputStream(uri))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.getName().equals(BackupConstants.DATABASE_ENTRY)) {
                    // FileOutputStream truncates the file, so when the zip holds several entries
                    // with this name the last one wins.
                    writeFile(zip, restored);
                    found = true;
                }
            }
        } catch (Exception e) {
            // Any read error counts as "no database", even if the entry was already partly written
            // out.
            found = false;
        }
        if (!found) {
            restored.delete();
            return false;
        }

        SQLiteDatabase db = database.getWritableDatabase();
        // The path is bound as an argument, so a cache path with quotes in it cannot break the
        // statement.
        db.execSQL("ATTACH DATABASE ? AS backup", new Object[] {restored.getPath()});
        boolean done = false;
        db.beginTransaction();
        try {
            // Only user tables are copied: SQLite's own tables and android_metadata, which Android
            // manages itself, are left as the app has them.
            Cursor tables = db.rawQuery("SELECT name FROM backup.sqlite_master WHERE type = ? AND name NOT LIKE ? AND name <> ?",
                    new String[] {"table", "sqlite_%", "android_metadata"});
            while (tables.moveToNext()) {
                // Quoting the name lets tables with spaces or keywords in their names work in the
                // statements below.
                String table = "\"" + tables.getString(0) + "\"";
                db.execSQL("DELETE FROM main." + table);
                // SELECT * relies on the backup table having the same number and order of columns
                // as the app's table; a mismatch throws and rolls back every table already copied.
                db.execSQL("INSERT INTO main." + table + " SELECT * FROM backup." + table);
            }
            tables.close();
            // Marked successful only after all tables are copied, so endTransaction commits
            // everything or nothing.
            db.setTransactionSuccessful();
            done = true;
        } catch (Exception e) {
            done = false;
        } finally {
            db.endTransaction();
            // Detaching comes after endTransaction because SQLite refuses to detach a database
            // while a transaction is open.
            db.execSQL("DETACH DATABASE backup");
            restored.delete();
        }
        return done;
    }

    /** Adds the files below folder, their names after the prefix, keeping the subfolders. */
    private static void addFolder(ZipOutputStream zip, String prefix, File folder) throws IOException {
        File[] children = folder.listFiles();
        if (children == null) return;
        for (File child : children) {
            // Recursion builds entry names such as "files/sub/a.jpg"; an empty subfolder adds no
            // entry at all.
            if (child.isDirectory()) addFolder(zip, prefix + child.getName() + "/", child);
            else addFile(zip, prefix + child.getName(), child);
        }
    }

    private static void addFile(ZipOutputStream zip, String name, File file) throws IOException {
        // The entry must be opened before its bytes are written and closed before the next entry
        // begins.
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            copy(in, zip);
        }
        zip.closeEntry();
    }

    /** Writes the zip's current entry into the file. */
    private static void writeFile(ZipInputStream zip, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            copy(zip, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Copies in 8 KB chunks until read reports -1, the end of the stream, or of the current
        // zip entry when in is a ZipInputStream.
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
    }
}
