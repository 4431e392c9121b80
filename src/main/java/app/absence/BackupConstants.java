/*
 * Holds the fixed names that BackupRunner writes into a backup zip and looks for in it, plus the
 * restore kind the settings screen passes in.
 */
package app.absence;

/**
 * The kind of restore and the names inside the app's backup file (a zip).
 */
public abstract class BackupConstants {

    /** The restore of the settings screen: the backed-up data takes the place of the app's data. */
    public static final int RESTORE_TYPE = 1;

    /** The backup file's name is this prefix, the date and time, and the suffix. */
    static final String FILE_PREFIX = "backup_";
    public static final String FILE_SUFFIX = ".zip";

    /** The zip entry that holds the database file. */
    static final String DATABASE_ENTRY = "database.db";

    /** The zip folder that holds the files of the app's storage folder (photos, reports). */
    static final String FILES_ENTRY = "files/";
}
