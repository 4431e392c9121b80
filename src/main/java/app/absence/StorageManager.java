/*
 * Keeps the app's settings as key/value rows in one SQLite table and builds the app's whole
 * database on first use. initDatabase creates the settings table with every default key, then
 * probes each further table and creates any that are missing, seeding several with demo rows whose
 * new ids are carried forward in local arrays so later rows can refer to them. lookupValue,
 * getValue and readSettings read settings, while updateValue and setValue only change rows that
 * already exist, so a key must be seeded by initDatabase before it can ever be written. The
 * refresh methods keep the stored storage path in step with the first external files directory,
 * moving the old file tree before recording the new path.
 */
package app.absence;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.BaseColumns;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;

import gmin.app.reservations.dds2.free.R;

/**
 * Wraps a Context for instance access to the key/value settings table. The static methods do the
 * same without an instance. Each call opens its own DatabaseHelper and closes it, except
 * refreshStoragePathIn, which works on the caller's helper.
 */
public class StorageManager
 {
   /**
    * The Context used by the instance methods getValue, setValue and initDatabase. Every one of
    * them builds a fresh DatabaseHelper from it.
    */
   private Context context;
   private final boolean ready=false;

    public StorageManager(Context context)
     {
       // The constructor touches no database. Until initDatabase has created the settings table,
       // getValue returns null for every key.
       this.context=context;
     }

    /**
     * Returns true only when the limited query yields exactly one row. A missing table throws and
     * gives false. An existing but empty settings table also gives false, and initDatabase then
     * attempts a CREATE TABLE that fails. The cursor is opened on the caller's helper, which is
     * left open.
     */
    private static boolean tableExists(Context context, DatabaseHelper dbHelper)
     {
      // The settings table name comes from a resource, so every method here has to resolve it the
      // same way to reach the same table.
      String db_settings = context.getResources().getString(R.string.db_tb_settings_name);
      try
       {
        // Only the key column is requested, since the settings table has no _id column. Empty
        // strings stand in for the absent clauses, and limit "1" caps the result at one row.
        Cursor settingsCursor = dbHelper.getWritableDatabase().query(
         db_settings, new String[] { context.getString(R.string.db_col_key) }, "", new String[] { }, "", "", "", "1");
        // Because of the limit, getCount is at most 1 here. A count of 1 therefore means that at
        // least one row exists, not that exactly one row is stored.
        int rows = settingsCursor.getCount();
        settingsCursor.close();
        if(rows == 1)
         {
          return true;
         }
       }
      catch(Exception ignored)
       {
       }
      return false;
     }

    /**
     * Returns every key/value row of the settings table. The result is empty when the table is
     * missing or holds no rows. Keys are the primary key, so no entry overwrites another. The
     * helper is opened and closed within the call.
     */
    public static ContentValues readSettings(Context context)
     {
      // Starts empty and is returned as is when the query fails, so callers always get an object
      // and never null.
      ContentValues ret=new ContentValues();
      // The same resource name is read by every method, so all of them address one table.
      String db_settings = context.getResources().getString(R.string.db_tb_settings_name);
      // A helper of its own, so the caller needs none, and it is closed before returning.
      DatabaseHelper dbHelper=new DatabaseHelper(context);
      boolean table_exists=false;
      Cursor settingsCursor=null;
      String[] setColumns=
              {
                      context.getResources().getString(R.string.db_col_key),
                      context.getResources().getString(R.string.db_col_value)
              };
      try
       {
        // Null selection, grouping and order fetch every row in whatever order SQLite returns
        // them.
        settingsCursor = dbHelper.getWritableDatabase().query(
         db_settings, setColumns, null, null, null, null, null, null);
        // Reached only when query returns without throwing. A missing table jumps to the catch and
        // leaves the flag false.
        table_exists=true;
       }
      catch(Exception ignored)
       {
       }
      // table_exists is set only after the query returns. moveToFirst is false for an empty table,
      // so the loop runs only when there is at least one row.
      if((table_exists==true) && (settingsCursor != null) && (settingsCursor.moveToFirst() == true))
       {
        do
         {
          // Both columns are read with getString, so a value stored as an integer, such as the
          // start-through default, comes back as its text form.
          ret.put(
           settingsCursor.getString(settingsCursor.getColumnIndex(context.getResources().getString(R.string.db_col_key))),
           settingsCursor.getString(settingsCursor.getColumnIndex(context.getResources().getString(R.string.db_col_value))));
         }
        while(settingsCursor.moveToNext() == true);
       }
      // The cursor stays null when the query threw, so the null check avoids calling close on
      // nothing.
      if(settingsCursor != null)
       {
        settingsCursor.close();
       }
      // Closing the helper here is fine because every value has already been copied into ret.
      dbHelper.close();
      return(ret);
     }

    /**
     * Returns the value for key. The result is null when the key has no row, the table is missing
     * or the query throws. A stored empty string comes back as "", not null.
     */
    public static String lookupValue(Context context,String key) {
        // Each lookup opens and closes its own helper, so repeated calls each pay for a full open
        // and close.
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        ContentValues values = new ContentValues();
        String[] osqlColumns = {
                context.getResources().getString(R.string.db_col_key),
                context.getResources().getString(R.string.db_col_value)};
        // The key is passed as a bound argument rather than spliced into the SQL text, so quotes
        // inside a key do not change the statement.
        String[] osqlWhereArgs = {key};
        String osqlWhere = context.getString(R.string.db_col_key) + " = ?";
        String settingsTable = context.getResources().getString(R.string.db_tb_settings_name);
        String value = null;
        Cursor c = null;
        try {
            // Any failure here, such as a missing table or column, jumps to the empty catch and
            // leaves value null, which looks the same to the caller as an unknown key.
            c = dbHelper.getWritableDatabase().query(settingsTable, osqlColumns, osqlWhere, osqlWhereArgs, null, null, null, null);

            if (c != null) {
                // Only the first row is read. The key column is the primary key, so at most one
                // row can match.
                if (c.moveToFirst()) {
                    value = c.getString(c.getColumnIndex(context.getResources().getString(R.string.db_col_value)));
                }
            }

        } catch (Exception e) {
        }

        // The cursor is closed on both the success and the failure path, before the helper itself
        // is closed.
        if (c != null) {
            c.close();
        }
        dbHelper.close();
        return value;
    }

    /**
     * Moves a file tree from old to target, working through children first. A directory can only be
     * deleted once it is empty. An empty source directory is deleted but not recreated at target,
     * because only files create their parent directories. The first failure throws and leaves
     * earlier children already moved.
     */
    private static void moveRecursively(File old, File target)
     {
      if(old.isDirectory() == true)
       {
        // The children are moved before the directory itself, so the delete below only meets an
        // empty directory. If listFiles returns null, the for loop throws a NullPointerException,
        // which reaches the caller like the other failures.
        File[] children = old.listFiles();
        for(File child: children)
         {
          // Each child keeps its name under target, so the relative layout is kept. For example,
          // old/x/f.txt becomes target/x/f.txt.
          moveRecursively(child, new File(target, child.getName()));
         }
        // delete returns false when anything is left inside, for example a child that could not be
        // moved, and that is turned into an exception here.
        if(old.delete() == false)
         {
          throw new RuntimeException();
         }
       }
      else
       {
        // The parent is created only for files. If mkdirs fails on a path that is still missing,
        // renameTo would fail anyway, so the failure is raised here.
        if((target.getParentFile().exists() == false) && (target.getParentFile().mkdirs() == false))
         {
          throw new RuntimeException();
         }
        // renameTo reports failure by returning false rather than throwing, for example when the
        // target lies on a different file system. That return value is turned into an exception
        // here.
        if(old.renameTo(target) == false)
         {
          throw new RuntimeException();
         }
       }
     }

    /**
     * Only updates a row that already exists. An unknown key changes zero rows and stores nothing.
     * The ""+val concatenation turns a null val into the text "null". Exceptions from the update
     * are not caught and reach the caller.
     */
    public static void updateValue(Context context, String key,String val)
     {
       // The helper is opened per call, and it is closed below only when update returns normally.
       DatabaseHelper dbHelper = new DatabaseHelper(context);
       ContentValues values= new ContentValues();
       String [] osqlWhereArgs= { key };
       // The key is bound as an argument and matched exactly against the key column.
       String osqlWhere = context.getString(R.string.db_col_key) + " = ?";
       String settingsTable=context.getResources().getString(R.string.db_tb_settings_name);

       values.clear();
       // Only the value column is written, so the key of the matched row is never changed. For
       // example, val "5" is stored as the text "5".
       values.put(context.getString(R.string.db_col_value), ""+val);
       // update returns the number of changed rows, but that count is dropped, so the caller
       // cannot tell an unknown key from a successful write.
       dbHelper.getWritableDatabase().update(settingsTable, values, osqlWhere, osqlWhereArgs);
       dbHelper.close();
     }

    /**
     * Compares the stored storage path with the current one and moves the old tree when they
     * differ. It then writes the current path, unless the move failed: then the old path stays
     * stored and a later call moves what is left. When the storage key has no row, the stored
     * value is null, nothing is moved, and the update affects no row. If the first external files
     * directory is unavailable, the method returns before touching the database.
     */
    public static void refreshStoragePath(Context context)
     {
      // ContextCompat.getExternalFilesDirs may hold null entries when shared storage is
      // unavailable. Only the first entry is used, both here and when the current path is built
      // below.
      if(ContextCompat.getExternalFilesDirs(context, null)[0] == null)
       {
        return;
       }

      // This helper is closed on every return path after this point: when the table is missing,
      // when the move fails and at the end.
      DatabaseHelper dbHelper = new DatabaseHelper(context);
      ContentValues values = new ContentValues();
      // The where clause and its argument target only the storage key row, and they are reused by
      // the update at the end.
      String osqlWhere = context.getString(R.string.db_col_key) + " = ?";
      String[] osqlWhereArgs = new String[] { context.getString(R.string.db_key_storage) };
      String db_settings = context.getResources().getString(R.string.db_tb_settings_name);

      // tableExists also returns false for an empty settings table, and the method then ends
      // without comparing or moving anything.
      if(tableExists(context, dbHelper) == false)
       {
        dbHelper.close();
        return;
       }
      // lookupValue opens a second helper of its own, so the read does not depend on the one held
      // here.
      String storedPath = lookupValue(context, context.getString(R.string.db_key_storage));
      // This is built the same way as the path stored by initDatabase. A fresh install therefore
      // compares equal and nothing is moved.
      String currentPath = ContextCompat.getExternalFilesDirs(context, null)[0] + File.separator + context.getString(R.string.app_dir_name);

      // The move runs before the update because the old path exists only in the stored value. Once
      // that value is overwritten, the old location can no longer be found.
      if((null != storedPath) && (storedPath.equals(currentPath) == false))
       {
        try
         {
          // Both paths are plain File objects. Anything already at the target is overwritten or
          // rejected, as renameTo decides for each file.
          moveRecursively(new File(storedPath), new File(currentPath));
         }
        catch(Exception e)
         {
          e.printStackTrace();
          // The old path stays stored, so the files left there can still be found and moved.
          dbHelper.close();
          return;
         }
       }

      // The key column is written too, with the same value the where clause matches, so the row
      // keeps its key.
      values.clear();
      values.put(context.getString(R.string.db_col_key), context.getString(R.string.db_key_storage));
      // Stores currentPath even when no move was needed, which simply rewrites an equal value when
      // stored and current already match.
      values.put(context.getString(R.string.db_col_value), currentPath);
      try
       {
        // A failed update is swallowed, so the old path stays stored, and the next call compares
        // against it again and tries the move once more.
        dbHelper.getWritableDatabase().update(db_settings, values, osqlWhere, osqlWhereArgs);
       }
      catch(Exception ignored)
       {
       }
      dbHelper.close();
     }

    /**
     * Does the same work as refreshStoragePath but on the caller's helper, which it never closes,
     * so the caller keeps ownership. lookupValue still opens and closes a helper of its own.
     */
    public static void refreshStoragePathIn(Context context, DatabaseHelper dbHelper)
     {
      // Same early exit as in refreshStoragePath: with no first external files directory, nothing
      // is read or written.
      if(ContextCompat.getExternalFilesDirs(context, null)[0] == null)
       {
        return;
       }

      // Nothing is opened here. Every database step uses the caller's helper, apart from the
      // lookup, which opens its own.
      ContentValues values = new ContentValues();
      String osqlWhere = context.getString(R.string.db_col_key)+" = ?";
      String[] osqlWhereArgs=new String[] { context.getString(R.string.db_key_storage) };
      String db_settings=context.getResources().getString(R.string.db_tb_settings_name);

      // Returning here leaves the caller's helper open, as on every other path, because the caller
      // owns it.
      if(tableExists(context, dbHelper) == false)
       {
        return;
       }
      // The stored path is fetched through a separate helper, while the probe above and the update
      // below use the caller's one.
      String storedPath=lookupValue(context,context.getString(R.string.db_key_storage));
      // Built exactly as in refreshStoragePath and initDatabase, so all three produce the same
      // string for the same device state.
      String currentPath=ContextCompat.getExternalFilesDirs(context, null)[0]+File.separator+context.getString(R.string.app_dir_name);

      if(null==currentPath)
       {
        return;
       }
      // A null stored path means the storage key has no row. Nothing is moved, and the update
      // below then changes zero rows.
      if((null != storedPath) && (storedPath.equals(currentPath) == false))
       {
        try
         {
          // Moves the old tree before the new path is stored. The stored value is the only record
          // of where the old files are.
          moveRecursively(new File(storedPath), new File(currentPath));
         }
        catch(Exception e)
         {
          e.printStackTrace();
          // The old path stays stored, so the files left there can still be found and moved.
          return;
         }
       }

      // The update mirrors refreshStoragePath: same key, same where clause and same swallowed
      // failure.
      values.clear();
      values.put(context.getString(R.string.db_col_key), context.getString(R.string.db_key_storage));
      values.put(context.getString(R.string.db_col_value), currentPath);
      try
       {
        // The caller's helper stays open after this, so closing it is left to the caller.
        dbHelper.getWritableDatabase().update(db_settings, values, osqlWhere, osqlWhereArgs);
       }
      catch(Exception ignored)
       {
       }
     }

    /**
     * Returns the same results as lookupValue, using the Context held by this instance.
     */
    public String getValue(String key)
     {
      // Works like lookupValue, but takes its Context from the instance instead of a parameter.
      DatabaseHelper dbHelper = new DatabaseHelper(context);
      ContentValues values = new ContentValues();
      String[] osqlColumns =
              {
                      context.getResources().getString(R.string.db_col_key),
                      context.getResources().getString(R.string.db_col_value)
              };
      String[] osqlWhereArgs={key};
      // The key is bound as an argument and matched exactly, so keys are compared
      // case-sensitively.
      String osqlWhere = context.getString(R.string.db_col_key) + " = ?";
      String settingsTable = context.getResources().getString(R.string.db_tb_settings_name);
      Cursor c=null;
      String value=null;
      try
       {
        // A missing table or column throws into the empty catch below, leaving value null.
        c = dbHelper.getWritableDatabase().query(settingsTable, osqlColumns, osqlWhere, osqlWhereArgs, null, null, null, null);

        if (c != null)
         {
          // moveToFirst is false when no row matches, and value then stays null.
          if (c.moveToFirst())
           {
            value = c.getString(c.getColumnIndex(context.getResources().getString(R.string.db_col_value)));
           }
         }
       }
      catch (Exception e)
       {
       }

      // The cursor is closed whether the query succeeded or failed, and the helper is closed after
      // it.
      if(c != null)
       {
        c.close();
       }
      dbHelper.close();
      return value;
     }

    /**
     * Creates the settings table with its defaults only when tableExists reports false and the
     * CREATE succeeds. Every other table is probed separately and, when the probe fails, created
     * and in some cases filled with demo rows. Tables that already exist are left untouched, so
     * calling this again is harmless for them.
     */
    public boolean initDatabase(String country)
     {
      // Table and column names all come from resources, so the SQL below only works once those
      // strings are available.
      Resources res = context.getResources();
      // One helper serves every probe, CREATE and insert in this method, and it is closed once
      // near the end.
      DatabaseHelper dbHelper=new DatabaseHelper(context);
      // Each probe below selects _id, so it only works on tables that have that column. Every
      // table created after the settings table declares one. The settings table has no _id, which
      // is why tableExists queries the key column instead.
      String[] setColumns={ BaseColumns._ID };
      // An empty argument array goes with the empty selection string in every probe below.
      String[] osqlWhereArgs={};
      Cursor c=null;
      String db_settings = res.getString(R.string.db_tb_settings_name);

      // An existing table that already holds rows skips the whole block, so none of its stored
      // values are reset.
      if(tableExists(context, dbHelper) == false)
       {
        // The key column is the primary key, so inserting a key that is already present makes
        // insertOrThrow throw.
        String SQLCreateQuery = "CREATE TABLE " + db_settings + "(" +
         res.getString(R.string.db_col_key) + " TEXT PRIMARY KEY," +
         res.getString(R.string.db_col_value) + " TEXT " +
         ")";

        boolean table_created=false;
        try
         {
          // table_created is set only after execSQL returns, so when the CREATE fails no defaults
          // are written.
          dbHelper.getWritableDatabase().execSQL(SQLCreateQuery);
          table_created=true;
         }
        catch (Exception ignored)
         {
         }
        // default settings are only written into a freshly created table
        if(table_created)
         {
          // updateValue and setValue never insert, so a key that is not seeded in this block can
          // never be stored later. Any new setting needs its own insert here. Each insertOrThrow
          // that fails throws out of initDatabase, leaving the rest of the defaults and every
          // later table unwritten and the helper open. setVersion writes the database
          // user_version; each created table below sets it to 1 again.
          dbHelper.getWritableDatabase().setVersion(1);
          dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
          // These connection settings are applied before the default rows are written.
          dbHelper.getWritableDatabase().setLockingEnabled(true);
          ContentValues values=new ContentValues();
          values.clear();
          // Each default follows the same pattern below: clear the values, put the key and its
          // text value, then insertOrThrow into the settings table.
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.db_key_snow_week));
          values.put(res.getString(R.string.db_col_value),"7");
          // The first default row. A failure here or in any later insert throws out of
          // initDatabase.
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.db_key_snow_weekend));
          values.put(res.getString(R.string.db_col_value),"22");
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.db_key_snow_startthrough));
          // The value goes in as an integer, but the column's TEXT affinity converts it to text.
          // Readers get a string either way.
          values.put(res.getString(R.string.db_col_value),res.getInteger(R.integer.default_start_through));
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.db_key_modus_index));
          values.put(res.getString(R.string.db_col_value),"1");
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.db_key_snow_duration));
          values.put(res.getString(R.string.db_col_value),"14");
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.db_key_add_prio));
          values.put(res.getString(R.string.db_col_value),"ALWAYS");
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          // Any country text shorter than two characters, including an empty one, is replaced by
          // "en".
          if(country.length() < 2)
           {
            country="en";
           }
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.db_key_locale));
          values.put(res.getString(R.string.db_col_value),country);
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.db_key_from));
          values.put(res.getString(R.string.db_col_value),"From/Von/Od Android App");
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.db_key_workdays));
          // ""+ turns the integer resource into text before it is stored.
          values.put(res.getString(R.string.db_col_value),""+res.getInteger(R.integer.workday_std));
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.db_key_duration));
          values.put(res.getString(R.string.db_col_value),"-1");
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.db_key_minday));
          // An empty string is stored rather than leaving the key out. lookupValue then returns ""
          // instead of null, and later updates have a row to change.
          values.put(res.getString(R.string.db_col_value),"");
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.db_key_maxday));
          values.put(res.getString(R.string.db_col_value),"");
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.db_key_version));
          // Stores "Y" when the device can either send SMS or place calls, and "N" only when it
          // can do neither.
          if(!((PhoneIntents.isSmsCapable(this.context)==false) && (PhoneIntents.isVoiceCapable(context) == false)))
           {
            values.put(res.getString(R.string.db_col_value),"Y");
           }
          else
           {
            values.put(res.getString(R.string.db_col_value),"N");
           }
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          // The new instance is not kept, so only what its constructor does takes effect.
          new app.defaults.Defaults();
          // The same expression is used by refreshStoragePath. A later refresh therefore finds the
          // stored and current paths equal and moves nothing.
          String storagePath = ContextCompat.getExternalFilesDirs(context, null)[0] + File.separator + context.getString(R.string.app_dir_name);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.db_key_storage));
          values.put(res.getString(R.string.db_col_value),storagePath);
          // The path is stored before the folder exists, so a folder that fails to be created
          // still leaves the path recorded.
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          // mkdirs reports failure by returning false, not by throwing. The folder can be missing
          // afterwards even though the path has been stored.
          File storageFolder=new File(storagePath);
          if(storageFolder.isDirectory()==false)
           {
            try
             {
              storageFolder.mkdirs();
             }
            catch(Exception ignored)
             {
             }
           }
          values.clear();
          // Keys from here on come from resources whose names start with osql_. They are seeded
          // the same way as the earlier keys.
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.osql_lastcheckpath_order));
          values.put(res.getString(R.string.db_col_value),"");
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.osql_lastcheckpath_supply));
          values.put(res.getString(R.string.db_col_value),"");
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.osql_reload_sec));
          values.put(res.getString(R.string.db_col_value),"5");
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.osql_alarm_pause_sec));
          values.put(res.getString(R.string.db_col_value),"15000");
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.osql_consider_itv));
          values.put(res.getString(R.string.db_col_value),""+res.getInteger(R.integer.default_consider_itv));
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.osql_model_key));
          values.put(res.getString(R.string.db_col_value),res.getString(R.string.default_model_key));
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.osql_model_controller));
          values.put(res.getString(R.string.db_col_value),res.getString(R.string.default_model_controller));
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(2131689578));
          values.put(res.getString(R.string.db_col_value),res.getString(2131689729));
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(2131689566));
          values.put(res.getString(R.string.db_col_value),"0");
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.osql_dcc));
          values.put(res.getString(R.string.db_col_value),"-1");
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.osql_mms));
          values.put(res.getString(R.string.db_col_value),"-1");
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          // Uses the symbol of the configuration locale. Currency.getInstance throws for a locale
          // without a country; the symbol then stays empty and the preferred text is stored alone.
          String currencySymbol = "";
          try
           {
            // Currency.getInstance needs a locale with a country, and getSymbol returns the symbol
            // for the default locale.
            currencySymbol = Currency.getInstance(context.getResources().getConfiguration().locale).getSymbol();
           }
          catch(Exception ignored)
           {
           }
          // The comparison ignores case. When the preferred text does not already contain the
          // locale symbol, both are stored: symbol "$" with preferred "USD" gives "$, USD". When
          // the preferred text does contain the symbol, it is stored alone.
          if(res.getString(R.string.preferred_currency).toUpperCase().contains(currencySymbol.toUpperCase())==false)
           {
            // Example: symbol "€" and preferred text "EUR" gives "€, EUR". The customer demo rows
            // later keep only the part before the first comma or space.
            currencySymbol+=", "+res.getString(R.string.preferred_currency);
           }
          else
           {
            currencySymbol=res.getString(R.string.preferred_currency);
           }
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.osql_preferred_currency));
          values.put(res.getString(R.string.db_col_value),currencySymbol);
          // Writes the combined currency text. The customer seeding below reads it back through
          // lookupValue.
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.db_key_subject_order));
          values.put(res.getString(R.string.db_col_value),res.getString(R.string.title_msg_address));
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.db_key_subject_absence));
          values.put(res.getString(R.string.db_col_value),res.getString(2131689725));
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.osql_cat_preview_image_width));
          values.put(res.getString(R.string.db_col_value),"0");
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.osql_cat_detail_image_width));
          values.put(res.getString(R.string.db_col_value),"0");
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.osql_demo_name));
          values.put(res.getString(R.string.db_col_value),"");
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.osql_uac_pwd));
          values.put(res.getString(R.string.db_col_value),"");
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.osql_demo_is_master));
          values.put(res.getString(R.string.db_col_value),"");
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.osql_uac_kind));
          values.put(res.getString(R.string.db_col_value),"");
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.osql_demo_height));
          values.put(res.getString(R.string.db_col_value),"0");
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.osql_demo_width));
          values.put(res.getString(R.string.db_col_value),"0");
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.osql_tablescan_res));
          values.put(res.getString(R.string.db_col_value),"");
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.osql_planner_res));
          values.put(res.getString(R.string.db_col_value),"");
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.osql_scan_barcode_probes));
          values.put(res.getString(R.string.db_col_value),"");
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.osql_secured_items));
          values.put(res.getString(R.string.db_col_value),res.getString(R.string.secured_items_all));
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.db_key_subject_catalogue));
          values.put(res.getString(R.string.db_col_value),res.getString(R.string.default_image_server));
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
          values.clear();
          values.put(res.getString(R.string.db_col_key),res.getString(R.string.db_key_restart_version));
          values.put(res.getString(R.string.db_col_value),"0");
          // The last default. If every insert succeeded, the settings table now holds every key
          // that updateValue and setValue can change.
          dbHelper.getWritableDatabase().insertOrThrow(db_settings, null, values);
         }
       }

      // every further table is created (and partly filled with demo rows) when querying it fails
      String db_setcsv = res.getString(2131689695);
      // These id arrays are filled only when this call creates the table and inserts its demo
      // rows. If the table already existed, every entry keeps Java's default 0, so demo rows
      // written later into newly created tables refer to id 0. The same applies to category_id,
      // price_id, rate_id and contact_id below.
      long[] setcsv_id=new long[20];
      boolean table_exists=false;
      try
       {
        // The empty selection and grouping strings act as absent clauses, and limit "1" keeps the
        // probe to a single row. Whether the query succeeds, not how many rows it returns, decides
        // existence, so an empty table counts as present here, unlike in tableExists.
        c = dbHelper.getWritableDatabase().query(
         db_setcsv, setColumns, "", osqlWhereArgs, "", "", "", "1");
        // Set only when query returns. An existing empty table also counts as present here, so it
        // is not filled with demo rows.
        table_exists=true;
       }
      catch(Exception ignored)
       {
       }
      if(table_exists==false)
       {
        // AUTOINCREMENT gives each new row an id above every earlier one, so ids are never reused.
        String SQLCreateQuery = "CREATE TABLE " + db_setcsv + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
         res.getString(2131689923) + " INTEGER DEFAULT -1," +
         res.getString(2131689921) + " TEXT DEFAULT ''," +
         res.getString(2131689924) + " TEXT DEFAULT ''," +
         res.getString(2131689925) + " TEXT DEFAULT ''," +
         res.getString(2131689919) + " TEXT DEFAULT ''," +
         res.getString(2131689922) + " TEXT DEFAULT ''," +
         res.getString(2131689920) + " INTEGER DEFAULT 0," +
         res.getString(2131689917) + " INTEGER DEFAULT 1," +
         res.getString(2131689918) + " INTEGER," +
         res.getString(2131689833) + " INTEGER DEFAULT -1," +
         res.getString(2131689868) + " INTEGER DEFAULT -1 )";

        try
         {
          // A failed CREATE is swallowed, but the insertOrThrow calls below then throw out of
          // initDatabase, and every later table is skipped.
          dbHelper.getWritableDatabase().execSQL(SQLCreateQuery);
         }
        catch (Exception ignored)
         {
         }
        // user_version is set to 1 again here, as it is for each created table.
        dbHelper.getWritableDatabase().setVersion(1);
        dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
        dbHelper.getWritableDatabase().setLockingEnabled(true);
        ContentValues values=new ContentValues();
        // The two arrays run in parallel: entry i of serverNames pairs with entry i of serverDays,
        // and both hold 15 entries for the 15 passes.
        int[] serverNames={2131689977,2131689978,2131689979,2131689980,2131689981,2131689982,2131689983,2131689984,
                           2131689985,2131689971,2131689972,2131689973,2131689974,2131689975,2131689976};
        int[] serverDays={2131361830,2131361831,2131361832,2131361833,2131361834,2131361835,2131361836,2131361837,
                          2131361838,2131361824,2131361825,2131361826,2131361827,2131361828,2131361829};
        // Only setcsv_id[0] to [14] are written; entries 15 to 19 stay 0.
        for(int i=0;i<15;i++)
         {
          values.clear();
          // The same resource string is written to two columns.
          values.put(res.getString(2131689921),res.getString(serverNames[i]));
          values.put(res.getString(2131689922),res.getString(serverNames[i]));
          // Only the second row (i==1) gets 1 in this column. The others keep the column default
          // of 0.
          if(i==1)
           {
            values.put(res.getString(2131689920),1);
           }
          // Read as an integer resource and stored as a number.
          values.put(res.getString(2131689918),res.getInteger(serverDays[i]));
          // serverCodes is read from index 1 onward, so it needs at least 16 entries. Index 0 is
          // not used by this loop.
          values.put(res.getString(2131689833),DefaultValues.serverCodes[i+1]);
          // insertOrThrow returns the new row id, which is kept so the contact rows can refer to
          // it.
          setcsv_id[i]=dbHelper.getWritableDatabase().insertOrThrow(db_setcsv, null, values);
         }
       }

      String db_category=res.getString(2131689693);
      // Holds the ids of the ten non-first category rows. Entries 10 to 14 stay 0 and are later
      // read by the price rows.
      long[] category_id=new long[15];
      table_exists=false;
      try
       {
        c = dbHelper.getWritableDatabase().query(
         db_category, setColumns, "", osqlWhereArgs, "", "", "", "1");
        table_exists=true;
       }
      catch(Exception ignored)
       {
       }
      if(table_exists==false)
       {
        // Several columns have defaults here, so a row that leaves a column out gets that column's
        // default.
        String SQLCreateQuery = "CREATE TABLE " + db_category + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
         res.getString(2131689879) + " TEXT," +
         res.getString(2131689878) + " TEXT," +
         res.getString(2131689876) + " INTEGER," +
         res.getString(2131689871) + " INTEGER," +
         res.getString(2131689874) + " INTEGER," +
         res.getString(2131689877) + " INTEGER DEFAULT 1," +
         res.getString(2131689872) + " INTEGER DEFAULT 0," +
         res.getString(2131689873) + " INTEGER DEFAULT -1," +
         res.getString(2131689880) + " INTEGER DEFAULT -460552," +
         res.getString(2131689875) + " INTEGER DEFAULT 0," +
         res.getString(2131689868) + " INTEGER DEFAULT -1 )";

        try
         {
          // If this CREATE fails, the first insert below throws out of initDatabase.
          dbHelper.getWritableDatabase().execSQL(SQLCreateQuery);
         }
        catch (Exception ignored)
         {
         }
        dbHelper.getWritableDatabase().setVersion(1);
        dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
        dbHelper.getWritableDatabase().setLockingEnabled(true);
        ContentValues values=new ContentValues();
        // n counts only the rows that are kept, so it indexes category_id independently of i.
        int n=0;
        // Three groups of category rows are written, ordered 10 to 13, 20 to 23 and 30 to 34. The
        // first row of each group (i==0) gets 1 in its flag column and is not kept in category_id.
        // The other 3+3+4 rows fill category_id[0] to [9] in insertion order.
        for(int i=0;i<4;i++)
         {
          values.clear();
          values.put(res.getString(2131689871),1);
          // The order column runs 10 to 13 in this group, 20 to 23 in the next and 30 to 34 in the
          // third.
          values.put(res.getString(2131689877),i+10);
          if(i==0)
           {
            values.put(res.getString(2131689875),1);
            values.put(res.getString(2131689879),res.getString(2131690371));
            values.put(res.getString(2131689878),res.getString(2131690368)+" 1");
            // The first row of the group stores 100, and the others store 101 to 103 through
            // number.
            values.put(res.getString(2131689874),i+100);
            dbHelper.getWritableDatabase().insertOrThrow(db_category, null, values);
           }
          else
           {
            int number=i+100;
            values.put(res.getString(2131689879),""+number);
            // Numbers run 101 to 103. For i=1 the stored name is "2" plus the resource suffix plus
            // " 101".
            values.put(res.getString(2131689878),(i+1)+res.getString(2131689732)+" "+number);
            values.put(res.getString(2131689876),0);
            values.put(res.getString(2131689874),number);
            values.put(res.getString(2131689872),50);
            // n reaches 3 after the first group, 6 after the second and 10 after the third.
            category_id[n]=dbHelper.getWritableDatabase().insertOrThrow(db_category, null, values);
            n++;
           }
         }
        for(int i=0;i<4;i++)
         {
          values.clear();
          values.put(res.getString(2131689871),1);
          // The second group repeats the pattern with the order values 20 to 23.
          values.put(res.getString(2131689877),i+20);
          if(i==0)
           {
            values.put(res.getString(2131689875),1);
            values.put(res.getString(2131689879),res.getString(2131690130));
            values.put(res.getString(2131689878),res.getString(2131690368)+" 2");
            // 200 for the first row of the second group.
            values.put(res.getString(2131689874),i+200);
            dbHelper.getWritableDatabase().insertOrThrow(db_category, null, values);
           }
          else
           {
            // For i from 1 to 3 this gives -1, 0 and 1, which are appended to both texts.
            int number=i-2;
            values.put(res.getString(2131689879),res.getString(2131689668)+number);
            values.put(res.getString(2131689878),number+res.getString(2131689731)+" "+number);
            // These two columns are written with getString on the context rather than on res,
            // which resolves the same resource.
            values.put(context.getString(2131689873),-16760197);
            values.put(context.getString(2131689880),-1);
            category_id[n]=dbHelper.getWritableDatabase().insertOrThrow(db_category, null, values);
            n++;
           }
         }
        for(int i=0;i<5;i++)
         {
          values.clear();
          values.put(res.getString(2131689871),1);
          // The third group has five rows: one first row and four kept rows.
          values.put(res.getString(2131689877),i+30);
          if(i==0)
           {
            values.put(res.getString(2131689875),1);
            values.put(res.getString(2131689879),res.getString(2131690116));
            values.put(res.getString(2131689878),res.getString(2131690368)+" 3");
            // 300 for the first row of the third group.
            values.put(res.getString(2131689874),i+300);
            dbHelper.getWritableDatabase().insertOrThrow(db_category, null, values);
           }
          else
           {
            if(i==1)
             {
              // Only i==1 reaches this branch, giving -7.
              int number=i-8;
              values.put(res.getString(2131689879),res.getString(2131689763)+number);
              values.put(res.getString(2131689878),res.getString(2131689762)+" "+number);
              values.put(context.getString(2131689873),-10065664);
              values.put(context.getString(2131689880),-1);
             }
            else
             {
              // For i from 2 to 4 this gives -3, -2 and -1.
              int number=i-5;
              values.put(res.getString(2131689879),res.getString(2131689724)+number);
              values.put(res.getString(2131689878),res.getString(2131689723)+" "+number);
              values.put(context.getString(2131689873),-10813412);
              values.put(context.getString(2131689880),-1);
             }
            // Both branches end here, so the four kept rows take category_id[6] to [9].
            category_id[n]=dbHelper.getWritableDatabase().insertOrThrow(db_category, null, values);
            n++;
           }
         }
       }

      String db_price=res.getString(2131689694);
      // Sized 20 by 10, but only [0..14][0..3] are written. The other entries stay 0.
      long[][] price_id=new long[20][10];
      table_exists=false;
      try
       {
        c = dbHelper.getWritableDatabase().query(
         db_price, setColumns, "", osqlWhereArgs, "", "", "", "1");
        table_exists=true;
       }
      catch(Exception ignored)
       {
       }
      if(table_exists==false)
       {
        // Rows that omit the type column get the default -9997.
        String SQLCreateQuery = "CREATE TABLE " + db_price + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
         res.getString(2131689897) + " TEXT    DEFAULT ''," +
         res.getString(2131689898) + " REAL \tDEFAULT  0.0," +
         res.getString(2131689899) + " INTEGER DEFAULT  -1," +
         res.getString(2131689896) + " INTEGER DEFAULT -9997 )";

        // A failed CREATE is swallowed, and the first insert below then throws.
        try
         {
          dbHelper.getWritableDatabase().execSQL(SQLCreateQuery);
         }
        catch (Exception ignored)
         {
         }
        dbHelper.getWritableDatabase().setVersion(1);
        dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
        ContentValues values=new ContentValues();
        // All four arrays are indexed by k, so entry k of each describes the same price row.
        int[] priceNames={2131690007,2131690009,2131690015,2131690017};
        int[] priceValues={2131690008,2131690010,2131690016,2131690018};
        int[] priceTypes={-9997,-9997,-9998,-9998};
        int[] firstPriceTypes={-9996,-9996,-9995,-9995};
        // Fifteen categories times four rows gives 60 price rows. Only ten category ids are filled
        // above, so the rows for i from 10 to 14 store category id 0. The first three categories
        // use the firstPriceTypes codes, and the rest use priceTypes.
        for(int i=0;i<15;i++)
         {
          for(int k=0;k<4;k++)
           {
            values.clear();
            // The value comes from a string resource. The column's REAL affinity stores numeric
            // text as a number.
            values.put(res.getString(2131689898),res.getString(priceValues[k]));
            // Both branches store the same name, and only the type code differs between the first
            // three categories and the rest.
            if(i<3)
             {
              values.put(res.getString(2131689896),firstPriceTypes[k]);
              values.put(res.getString(2131689897),res.getString(priceNames[k]));
             }
            else
             {
              values.put(res.getString(2131689896),priceTypes[k]);
              values.put(res.getString(2131689897),res.getString(priceNames[k]));
             }
            // Links each price row to its category by id. For i of 10 or more this is 0, as noted
            // above.
            values.put(res.getString(2131689899),category_id[i]);
            // Kept so the customer rows can point at a chosen price, for example price_id[0][2].
            price_id[i][k]=dbHelper.getWritableDatabase().insertOrThrow(db_price, null, values);
           }
         }
       }

      // Only rate_id[0] to [3] are filled below. The customer rows read entries 1 to 3.
      long[] rate_id=new long[17];
      String db_rate=res.getString(2131689696);
      table_exists=false;
      try
       {
        c = dbHelper.getWritableDatabase().query(
         db_rate, setColumns, "", osqlWhereArgs, "", "", "", "1");
        table_exists=true;
       }
      catch(Exception ignored)
       {
       }
      if(table_exists==false)
       {
        // The type column defaults to -9999, and the loop below writes a type for every row.
        String SQLCreateQuery = "CREATE TABLE " + db_rate + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
         res.getString(2131689932) + " TEXT    DEFAULT ''," +
         res.getString(2131689933) + " TEXT    DEFAULT ''," +
         res.getString(2131689931) + " INTEGER DEFAULT  0," +
         res.getString(2131689930) + " INTEGER DEFAULT  1," +
         res.getString(2131689928) + " INTEGER DEFAULT -9999," +
         res.getString(2131689934) + " REAL DEFAULT 0.0," +
         res.getString(2131689927) + " INTEGER DEFAULT -9995," +
         res.getString(2131689929) + " INTEGER DEFAULT 0)";

        try
         {
          dbHelper.getWritableDatabase().execSQL(SQLCreateQuery);
         }
        catch (Exception ignored)
         {
         }
        dbHelper.getWritableDatabase().setVersion(1);
        dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
        ContentValues values=new ContentValues();
        int[] rateNames={2131690057,2131690029,2131690021,2131690025};
        int[] rateDescriptions={2131690056,2131690028,2131690020,2131690024};
        int[] rateValues={2131690058,2131690030,2131690022,2131690026};
        // Each rate row gets its own type code, taken by index i.
        int[] rateTypes={-9997,-9998,-9996,-9999};
        for(int i=0;i<4;i++)
         {
          values.clear();
          values.put(res.getString(2131689932),res.getString(rateNames[i]));
          values.put(res.getString(2131689933),res.getString(rateDescriptions[i]));
          // Only the first rate row gets 1 in this column. The others store 0 explicitly.
          if(i==0)
           {
            // The column default is 0 as well, so the explicit 0 in the else branch stores the
            // same value.
            values.put(res.getString(2131689931),1);
           }
          else
           {
            values.put(res.getString(2131689931),0);
           }
          // parseDouble throws on a non-numeric resource string, and nothing catches it here.
          // initDatabase then stops with all later tables uncreated.
          values.put(res.getString(2131689934),Double.parseDouble(res.getString(rateValues[i])));
          values.put(res.getString(2131689928),rateTypes[i]);
          // The same 50 is written to every rate row.
          values.put(res.getString(2131689929),50);
          // The returned id is kept, and it is written into the reservation strings of the
          // customer rows as id:count.
          rate_id[i]=dbHelper.getWritableDatabase().insertOrThrow(db_rate, null, values);
         }
       }

      String db_contact=res.getString(2131689698);
      long[] contact_id=new long[6];
      table_exists=false;
      try
       {
        c = dbHelper.getWritableDatabase().query(
         db_contact, setColumns, "", osqlWhereArgs, "", "", "", "1");
        table_exists=true;
       }
      catch(Exception ignored)
       {
       }
      if(table_exists==false)
       {
        // Only the last column has a default, so the other columns stay NULL unless a row writes
        // them.
        String SQLCreateQuery = "CREATE TABLE " + db_contact + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
         res.getString(2131689954) + " INTEGER," +
         res.getString(2131689957) + " INTEGER," +
         res.getString(2131689955) + " TEXT," +
         res.getString(2131689958) + " TEXT, " +
         res.getString(2131689959) + " TEXT, " +
         res.getString(2131689953) + " TEXT," +
         res.getString(2131689952) + " TEXT DEFAULT '', " +
         res.getString(2131689956) + " TEXT," +
         res.getString(2131689868) + " INTEGER DEFAULT -1 )";

        try
         {
          // A swallowed CREATE failure makes the first insertOrThrow below throw.
          dbHelper.getWritableDatabase().execSQL(SQLCreateQuery);
         }
        catch (Exception ignored)
         {
         }
        dbHelper.getWritableDatabase().setVersion(1);
        dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
        dbHelper.getWritableDatabase().setLockingEnabled(true);
        ContentValues values=new ContentValues();
        // These are indexes into setcsv_id, so each must be below 15 to hit a filled entry. The
        // fourth contact uses index 11, not 3.
        int[] contactServers={0,1,2,11,4,5};
        int[] contactNames={2131689988,2131689991,2131689994,2131689997,2131690000,2131690003};
        int[] contactTitles={2131689986,2131689989,2131689992,2131689995,2131689998,2131690001};
        int[] contactNotes={2131689987,2131689990,2131689993,2131689996,2131689999,2131690002};
        // Six literal phone numbers, one for each contact row.
        String[] contactPhones={"+41601601601","+42602602602","+43603603603","+44604604604","+45605605605","+46606606606"};
        for(int i=0;i<6;i++)
         {
          values.clear();
          // Stores the id saved when setcsv was seeded. It is 0 when setcsv already existed before
          // this call.
          values.put(res.getString(2131689954),setcsv_id[contactServers[i]]);
          // Every demo contact stores -1 in this column.
          values.put(res.getString(2131689957),-1);
          values.put(res.getString(2131689955),res.getString(contactNames[i]));
          values.put(res.getString(2131689958),res.getString(contactTitles[i]));
          values.put(res.getString(2131689959),contactPhones[i]);
          // The number appended to the text runs from 1 to 6, one for each contact.
          values.put(res.getString(2131689953),"ema@ema"+(i+1)+".com");
          // Appends an underscore and the same 1 to 6 number to the resource text.
          values.put(res.getString(2131689952),res.getString(2131690484)+"_"+(i+1));
          values.put(res.getString(2131689956),res.getString(contactNotes[i]));
          // Kept for the customer contact lists and for the message rows below.
          contact_id[i]=dbHelper.getWritableDatabase().insertOrThrow(db_contact, null, values);
         }
       }

      String db_references=res.getString(2131689690);
      table_exists=false;
      try
       {
        c = dbHelper.getWritableDatabase().query(
         db_references, setColumns, "", osqlWhereArgs, "", "", "", "1");
        table_exists=true;
       }
      catch(Exception ignored)
       {
       }
      if(table_exists==false)
       {
        // The references table is only created. No demo rows are written into it.
        String SQLCreateQuery = "CREATE TABLE " + db_references + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
         res.getString(2131689819) + " INTEGER DEFAULT -1," +
         res.getString(2131689821) + " TEXT DEFAULT ''," +
         res.getString(2131689822) + " TEXT DEFAULT ''," +
         res.getString(2131689820) + " TEXT DEFAULT ''," +
         res.getString(2131689868) + " INTEGER DEFAULT -1 )";
        try
         {
          // A failure is swallowed, and with no inserts following, nothing else notices it.
          dbHelper.getWritableDatabase().execSQL(SQLCreateQuery);
         }
        catch (Exception ignored)
         {
         }
       }

      String db_addresses=res.getString(2131689806);
      // These start at -1 and change only when the matching insert below succeeds.
      long addr0=-1, addr1=-1, addr2=-1;
      table_exists=false;
      try
       {
        c = dbHelper.getWritableDatabase().query(
         db_addresses, setColumns, "", osqlWhereArgs, "", "", "", "1");
        table_exists=true;
       }
      catch(Exception ignored)
       {
       }
      if(table_exists==false)
       {
        String SQLCreateQuery = "CREATE TABLE " + db_addresses + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
         res.getString(2131689830) + " INTEGER DEFAULT -1," +
         res.getString(2131689831) + " TEXT DEFAULT ''," +
         res.getString(2131689828) + " TEXT DEFAULT ''," +
         res.getString(2131689827) + " TEXT DEFAULT ''," +
         res.getString(2131689832) + " TEXT DEFAULT ''," +
         res.getString(2131689825) + " TEXT DEFAULT ''," +
         res.getString(2131689829) + " TEXT DEFAULT ''," +
         res.getString(2131689826) + " INTEGER DEFAULT  0," +
         res.getString(2131689868) + " INTEGER DEFAULT -1 )";

        // Creation and all three inserts share one try block. A failure at any step leaves the
        // remaining addr ids at -1, and period and customer rows then store -1 as the address.
        try
         {
          // Creation happens inside the try, unlike the earlier tables, so a failure here skips
          // the inserts instead of throwing.
          dbHelper.getWritableDatabase().execSQL(SQLCreateQuery);
          dbHelper.getWritableDatabase().setVersion(1);
          dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
          ContentValues values = new ContentValues();
          values.clear();
          // The three address rows differ only in their names, numbers and numeric suffixes 1 to
          // 3.
          values.put(res.getString(2131689831),"Test");
          values.put(res.getString(2131689828),"John");
          values.put(res.getString(2131689827),"John");
          values.put(res.getString(2131689832),"+54 123123123");
          values.put(res.getString(2131689825),res.getString(2131690202)+"1@employee.net");
          values.put(res.getString(2131689829),res.getString(2131690176)+"1");
          // All three rows store 1 in this column, where the default is 0.
          values.put(res.getString(2131689826),1);
          // addr0 to addr2 are reused below by the period rows and by every customer row.
          addr0=dbHelper.getWritableDatabase().insertOrThrow(db_addresses, null, values);
          values.clear();
          values.put(res.getString(2131689831),"Test");
          values.put(res.getString(2131689828),"Anna");
          values.put(res.getString(2131689827),"Anna");
          values.put(res.getString(2131689832),"+55 123123123");
          values.put(res.getString(2131689825),res.getString(2131690202)+"2@employee.net");
          values.put(res.getString(2131689829),res.getString(2131690176)+"2");
          values.put(res.getString(2131689826),1);
          addr1=dbHelper.getWritableDatabase().insertOrThrow(db_addresses, null, values);
          values.clear();
          values.put(res.getString(2131689831),"Test");
          values.put(res.getString(2131689828),"Alex");
          values.put(res.getString(2131689827),"Alex");
          values.put(res.getString(2131689832),"+56 123123123");
          values.put(res.getString(2131689825),res.getString(2131690202)+"3@employee.net");
          values.put(res.getString(2131689829),res.getString(2131690176)+"3");
          values.put(res.getString(2131689826),1);
          addr2=dbHelper.getWritableDatabase().insertOrThrow(db_addresses, null, values);
         }
        catch (Exception ignored)
         {
         }
       }

      String db_periods=res.getString(2131689805);
      table_exists=false;
      try
       {
        c = dbHelper.getWritableDatabase().query(
         db_periods, setColumns, "", osqlWhereArgs, "", "", "", "1");
        table_exists=true;
       }
      catch(Exception ignored)
       {
       }
      if(table_exists==false)
       {
        // Each period row holds an address id and two millisecond timestamps.
        String SQLCreateQuery = "CREATE TABLE " + db_periods + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
         res.getString(2131689813) + " INTEGER DEFAULT -1," +
         res.getString(2131689814) + " INTEGER DEFAULT  0," +
         res.getString(2131689815) + " INTEGER DEFAULT  0," +
         res.getString(2131689812) + " TEXT DEFAULT ''," +
         res.getString(2131689868) + " INTEGER DEFAULT -1 )";
        try
         {
          // As with the addresses, a failure at any step skips the rest of this block without
          // leaving initDatabase.
          dbHelper.getWritableDatabase().execSQL(SQLCreateQuery);
          dbHelper.getWritableDatabase().setVersion(1);
          dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
          ContentValues values=new ContentValues();
          // Seconds and minutes are set, but not milliseconds. Period start times therefore keep
          // the milliseconds of the current clock reading.
          Calendar period=Calendar.getInstance();
          // The time of day is set before the weekday search, and the loop below keeps the time
          // while it adds days.
          period.set(Calendar.SECOND,0);
          period.set(Calendar.MINUTE,1);
          period.set(Calendar.HOUR_OF_DAY,0);
          // the demo periods start on the next Tuesday
          while(period.get(Calendar.DAY_OF_WEEK) != Calendar.TUESDAY)
           {
            period.add(Calendar.DAY_OF_MONTH,1);
           }
          // First period: from the chosen Tuesday at 00:01 to Wednesday at 23:59. If today is a
          // Tuesday, today is used.
          values.clear();
          // The first period belongs to the first address.
          values.put(res.getString(2131689813),addr0);
          values.put(res.getString(2131689814),period.getTimeInMillis());
          period.add(Calendar.DAY_OF_MONTH,1);
          period.set(Calendar.SECOND,0);
          period.set(Calendar.MINUTE,59);
          period.set(Calendar.HOUR_OF_DAY,23);
          // The end is stored as milliseconds from the shifted calendar, after the time has been
          // reset to 23:59.
          values.put(res.getString(2131689815),period.getTimeInMillis());
          dbHelper.getWritableDatabase().insertOrThrow(db_periods, null, values);
          // The second period starts on the same Wednesday at 00:01, so it overlaps the first by
          // one day, and it ends Thursday at 23:59.
          period.set(Calendar.SECOND,0);
          period.set(Calendar.MINUTE,1);
          period.set(Calendar.HOUR_OF_DAY,0);
          values.clear();
          // The second period belongs to the second address.
          values.put(res.getString(2131689813),addr1);
          values.put(res.getString(2131689814),period.getTimeInMillis());
          period.add(Calendar.DAY_OF_MONTH,1);
          period.set(Calendar.SECOND,0);
          period.set(Calendar.MINUTE,59);
          period.set(Calendar.HOUR_OF_DAY,23);
          values.put(res.getString(2131689815),period.getTimeInMillis());
          dbHelper.getWritableDatabase().insertOrThrow(db_periods, null, values);
          // The third period runs from the following Saturday at 00:01 to the Thursday twelve days
          // later at 23:59.
          period.add(Calendar.DAY_OF_MONTH,2);
          period.set(Calendar.SECOND,0);
          period.set(Calendar.MINUTE,1);
          period.set(Calendar.HOUR_OF_DAY,0);
          values.clear();
          // The third period belongs to the third address.
          values.put(res.getString(2131689813),addr2);
          values.put(res.getString(2131689814),period.getTimeInMillis());
          period.add(Calendar.DAY_OF_MONTH,12);
          period.set(Calendar.SECOND,0);
          period.set(Calendar.MINUTE,59);
          period.set(Calendar.HOUR_OF_DAY,23);
          values.put(res.getString(2131689815),period.getTimeInMillis());
          dbHelper.getWritableDatabase().insertOrThrow(db_periods, null, values);
         }
        catch (Exception ignored)
         {
         }
       }

      String db_customer=res.getString(2131689692);
      table_exists=false;
      try
       {
        c = dbHelper.getWritableDatabase().query(
         db_customer, setColumns, "", osqlWhereArgs, "", "", "", "1");
        table_exists=true;
       }
      catch(Exception ignored)
       {
       }
      if(table_exists==false)
       {
        // The values of two column defaults are spliced into the SQL text: an integer resource and
        // PriceDefaults.DEFAULT_MODE.
        String SQLCreateQuery = "CREATE TABLE " + db_customer + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
         res.getString(2131689903) + " INTEGER DEFAULT -1," +
         res.getString(2131689889) + " TEXT DEFAULT ''," +
         res.getString(2131689882) + " DATE DEFAULT -1," +
         res.getString(2131689881) + " DATE DEFAULT -1," +
         res.getString(2131689890) + " INTEGER DEFAULT -1," +
         res.getString(2131689887) + " INTEGER DEFAULT -1," +
         res.getString(2131689888) + " INTEGER DEFAULT " + res.getInteger(2131361796) + "," +
         res.getString(2131689886) + " TEXT DEFAULT ''," +
         res.getString(2131689868) + " INTEGER DEFAULT -1," +
         res.getString(2131689869) + " INTEGER DEFAULT -1," +
         res.getString(2131689870) + " INTEGER DEFAULT -1," +
         res.getString(2131689926) + " INTEGER DEFAULT -1," +
         res.getString(2131689910) + " TEXT DEFAULT '', " +
         res.getString(2131689904) + " INTEGER DEFAULT -1," +
         res.getString(2131689912) + " TEXT DEFAULT ''," +
         res.getString(2131689909) + " TEXT DEFAULT ''," +
         res.getString(2131689908) + " REAL DEFAULT 0.0," +
         res.getString(2131689907) + " REAL DEFAULT 0.0," +
         res.getString(2131689905) + " REAL DEFAULT 0.0," +
         res.getString(2131689906) + " REAL DEFAULT 0.0," +
         res.getString(2131689916) + " TEXT DEFAULT ''," +
         res.getString(2131689913) + " INTEGER DEFAULT -1," +
         res.getString(2131689911) + " INTEGER DEFAULT " + PriceDefaults.DEFAULT_MODE + "," +
         res.getString(2131689901) + " INTEGER DEFAULT 1," +
         res.getString(2131689902) + " INTEGER DEFAULT 0," +
         res.getString(2131689915) + " DATE DEFAULT 0," +
         res.getString(2131689914) + " DATE DEFAULT 0)";
        try
         {
          // A swallowed CREATE failure makes the first insertOrThrow in the loop throw.
          dbHelper.getWritableDatabase().execSQL(SQLCreateQuery);
         }
        catch (Exception ignored)
         {
         }
        ContentValues values=new ContentValues();
        Calendar slot_start=Calendar.getInstance();
        Calendar slot_day=Calendar.getInstance();
        dbHelper.getWritableDatabase().setVersion(1);
        dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
        dbHelper.getWritableDatabase().setLockingEnabled(true);
        // Slots 0 to 23 repeat the six contact ids in order, so index k holds contact_id[k % 6].
        // The last six slots stay 0, and the rows below use only indexes 0 to 2.
        long[] contact_ids=new long[30];
        // i takes the values 0, 6, 12 and 18, so each pass fills six slots.
        for(int i=0;i<24;i+=6)
         {
          contact_ids[i]=contact_id[0];
          contact_ids[i+1]=contact_id[1];
          contact_ids[i+2]=contact_id[2];
          contact_ids[i+3]=contact_id[3];
          contact_ids[i+4]=contact_id[4];
          contact_ids[i+5]=contact_id[5];
         }
        // Seconds are cleared but milliseconds are not, so start times carry the current
        // millisecond value.
        slot_start.set(Calendar.HOUR_OF_DAY,8);
        slot_start.set(Calendar.MINUTE,0);
        slot_start.set(Calendar.SECOND,0);
        // Reads back the currency text stored during settings setup, trims it, and keeps the first
        // token split on comma or space, with a leading space. For example, "$, USD" becomes " $".
        // This requires the currency row to be present in the settings table.
        String curSymbol=" "+lookupValue(context,context.getString(R.string.osql_preferred_currency)).trim().split("[,\\ ]")[0];
        int i=0;
        // Three passes of twelve inserts each, giving 36 demo rows. Within a pass only the hour
        // and minute of slot_start change, so all rows of one pass share a date.
        while(i<3)
         {
          // slot_day is set and shifted during each pass, but only slot_start supplies the stored
          // times.
          slot_day.set(Calendar.YEAR,slot_start.get(Calendar.YEAR));
          slot_day.set(Calendar.MONTH,slot_start.get(Calendar.MONTH));
          slot_day.set(Calendar.DAY_OF_MONTH,slot_start.get(Calendar.DAY_OF_MONTH));
          slot_day.set(Calendar.HOUR_OF_DAY,8);
          slot_day.set(Calendar.MINUTE,0);
          slot_day.set(Calendar.SECOND,0);
          slot_start.set(Calendar.HOUR_OF_DAY,8);
          slot_start.set(Calendar.MINUTE,30);
          // The text is an id, a colon and a count. With rate id 2 it reads "2:0".
          String extra1=rate_id[1]+":0";
          values.clear();
          values.put(res.getString(2131689903),addr0);
          values.put(res.getString(2131689889),res.getString(2131690067));
          // The start time is the date of the current pass with the hour and minute set just
          // above.
          values.put(res.getString(2131689882),slot_start.getTimeInMillis());
          values.put(res.getString(2131689881),7200000);
          // The ids are joined by a comma, for example "1,2". Rows with two ids store 2 in the
          // next column, and rows with one id store 1.
          values.put(res.getString(2131689910),contact_ids[0]+","+contact_ids[1]);
          values.put(res.getString(2131689901),2);
          // Picks the third price row of the first category.
          values.put(res.getString(2131689913),price_id[0][2]);
          values.put(res.getString(2131689887),category_id[0]);
          values.put(res.getString(2131689888),res.getInteger(2131361796));
          values.put(res.getString(2131689886),res.getString(2131689962));
          values.put(res.getString(2131689904),setcsv_id[0]);
          values.put(res.getString(2131689909),curSymbol);
          // These numbers are passed as strings, and the REAL affinity of the columns stores them
          // as numbers.
          values.put(res.getString(2131689908),"50");
          values.put(res.getString(2131689905),"50");
          values.put(res.getString(2131689906),"100");
          values.put(res.getString(2131689916),extra1);
          dbHelper.getWritableDatabase().insertOrThrow(db_customer, null, values);
          slot_day.add(Calendar.DAY_OF_MONTH,1);
          slot_start.set(Calendar.HOUR_OF_DAY,10);
          slot_start.set(Calendar.MINUTE,30);
          String extra2=rate_id[1]+":0";
          values.clear();
          values.put(res.getString(2131689903),addr1);
          values.put(res.getString(2131689889),res.getString(2131690069));
          values.put(res.getString(2131689882),slot_start.getTimeInMillis());
          values.put(res.getString(2131689881),28800000);
          values.put(res.getString(2131689910),contact_ids[1]+","+contact_ids[2]);
          values.put(res.getString(2131689901),2);
          values.put(res.getString(2131689913),price_id[0][3]);
          values.put(res.getString(2131689887),category_id[0]);
          values.put(res.getString(2131689888),res.getInteger(2131361796));
          values.put(res.getString(2131689886),res.getString(2131689963));
          values.put(res.getString(2131689904),setcsv_id[1]);
          values.put(res.getString(2131689909),curSymbol);
          values.put(res.getString(2131689908),"150");
          values.put(res.getString(2131689905),"50");
          values.put(res.getString(2131689906),"100");
          values.put(res.getString(2131689916),extra2);
          dbHelper.getWritableDatabase().insertOrThrow(db_customer, null, values);
          slot_start.set(Calendar.HOUR_OF_DAY,7);
          slot_start.set(Calendar.MINUTE,0);
          // Unlike extra1 and extra2, this text starts with a comma and lists two id:count pairs.
          // With rate ids 3 and 4 it reads ",3:3,4:0".
          String extra3=","+rate_id[2]+":3,"+rate_id[3]+":0";
          values.clear();
          values.put(res.getString(2131689903),addr2);
          values.put(res.getString(2131689889),res.getString(2131690070));
          values.put(res.getString(2131689882),slot_start.getTimeInMillis());
          values.put(res.getString(2131689881),86400000);
          values.put(res.getString(2131689910),contact_ids[0]+","+contact_ids[2]);
          values.put(res.getString(2131689901),2);
          values.put(res.getString(2131689913),price_id[1][0]);
          values.put(res.getString(2131689887),category_id[1]);
          values.put(res.getString(2131689888),res.getInteger(2131361796));
          values.put(res.getString(2131689886),res.getString(2131689964));
          values.put(res.getString(2131689904),setcsv_id[2]);
          values.put(res.getString(2131689909),curSymbol);
          values.put(res.getString(2131689908),"136");
          values.put(res.getString(2131689905),"100");
          values.put(res.getString(2131689906),"100");
          values.put(res.getString(2131689916),extra3);
          dbHelper.getWritableDatabase().insertOrThrow(db_customer, null, values);
          slot_day.add(Calendar.DAY_OF_MONTH,1);
          slot_start.set(Calendar.HOUR_OF_DAY,7);
          slot_start.set(Calendar.MINUTE,0);
          // This row writes no contact list or count, so those columns keep their defaults, '' and
          // 1.
          values.clear();
          values.put(res.getString(2131689903),addr0);
          values.put(res.getString(2131689889),res.getString(2131690071));
          values.put(res.getString(2131689882),slot_start.getTimeInMillis());
          values.put(res.getString(2131689881),18000000);
          values.put(res.getString(2131689913),price_id[2][2]);
          values.put(res.getString(2131689887),category_id[2]);
          values.put(res.getString(2131689888),res.getInteger(2131361796));
          values.put(res.getString(2131689886),res.getString(2131689964));
          // Refers to setcsv_id[10], one of the 15 entries the setcsv loop fills.
          values.put(res.getString(2131689904),setcsv_id[10]);
          values.put(res.getString(2131689909),curSymbol);
          values.put(res.getString(2131689908),"60");
          values.put(res.getString(2131689905),"60");
          values.put(res.getString(2131689906),"100");
          dbHelper.getWritableDatabase().insertOrThrow(db_customer, null, values);
          slot_start.set(Calendar.HOUR_OF_DAY,12);
          slot_start.set(Calendar.MINUTE,0);
          values.clear();
          values.put(res.getString(2131689903),addr1);
          values.put(res.getString(2131689889),res.getString(2131690072));
          values.put(res.getString(2131689882),slot_start.getTimeInMillis());
          values.put(res.getString(2131689881),86400000);
          values.put(res.getString(2131689913),price_id[2][0]);
          values.put(res.getString(2131689887),category_id[2]);
          values.put(res.getString(2131689888),res.getInteger(2131361796));
          values.put(res.getString(2131689886),res.getString(2131689964));
          values.put(res.getString(2131689904),setcsv_id[6]);
          values.put(res.getString(2131689909),curSymbol);
          values.put(res.getString(2131689908),"50");
          values.put(res.getString(2131689905),"50");
          values.put(res.getString(2131689906),"100");
          dbHelper.getWritableDatabase().insertOrThrow(db_customer, null, values);
          slot_start.set(Calendar.HOUR_OF_DAY,8);
          slot_start.set(Calendar.MINUTE,30);
          values.clear();
          values.put(res.getString(2131689903),addr2);
          values.put(res.getString(2131689889),res.getString(2131690073));
          values.put(res.getString(2131689882),slot_start.getTimeInMillis());
          values.put(res.getString(2131689881),14400000);
          values.put(res.getString(2131689913),price_id[3][2]);
          values.put(res.getString(2131689887),category_id[3]);
          values.put(res.getString(2131689888),res.getInteger(2131361796));
          values.put(res.getString(2131689886),res.getString(2131689962));
          values.put(res.getString(2131689904),setcsv_id[2]);
          values.put(res.getString(2131689909),curSymbol);
          values.put(res.getString(2131689908),"45");
          values.put(res.getString(2131689905),"45");
          values.put(res.getString(2131689906),"100");
          dbHelper.getWritableDatabase().insertOrThrow(db_customer, null, values);
          slot_start.set(Calendar.HOUR_OF_DAY,12);
          slot_start.set(Calendar.MINUTE,30);
          values.clear();
          values.put(res.getString(2131689903),addr0);
          values.put(res.getString(2131689889),res.getString(2131690074));
          values.put(res.getString(2131689882),slot_start.getTimeInMillis());
          values.put(res.getString(2131689881),10800000);
          // A single contact id is stored as plain text, for example "3", with no comma.
          values.put(res.getString(2131689910),""+contact_ids[2]);
          values.put(res.getString(2131689901),1);
          values.put(res.getString(2131689913),price_id[3][2]);
          values.put(res.getString(2131689887),category_id[3]);
          values.put(res.getString(2131689888),res.getInteger(2131361796));
          values.put(res.getString(2131689886),res.getString(2131689962));
          values.put(res.getString(2131689904),setcsv_id[0]);
          values.put(res.getString(2131689909),curSymbol);
          values.put(res.getString(2131689908),"35");
          values.put(res.getString(2131689905),"35");
          values.put(res.getString(2131689906),"100");
          dbHelper.getWritableDatabase().insertOrThrow(db_customer, null, values);
          slot_start.set(Calendar.HOUR_OF_DAY,15);
          slot_start.set(Calendar.MINUTE,30);
          values.clear();
          values.put(res.getString(2131689903),addr1);
          values.put(res.getString(2131689889),res.getString(2131690075));
          values.put(res.getString(2131689882),slot_start.getTimeInMillis());
          values.put(res.getString(2131689881),86400000);
          values.put(res.getString(2131689910),""+contact_ids[2]);
          values.put(res.getString(2131689901),1);
          values.put(res.getString(2131689913),price_id[3][0]);
          values.put(res.getString(2131689887),category_id[3]);
          values.put(res.getString(2131689888),res.getInteger(2131361796));
          values.put(res.getString(2131689886),res.getString(2131689962));
          values.put(res.getString(2131689904),setcsv_id[0]);
          values.put(res.getString(2131689909),curSymbol);
          values.put(res.getString(2131689908),"50");
          values.put(res.getString(2131689905),"50");
          values.put(res.getString(2131689906),"100");
          dbHelper.getWritableDatabase().insertOrThrow(db_customer, null, values);
          slot_start.set(Calendar.HOUR_OF_DAY,12);
          slot_start.set(Calendar.MINUTE,0);
          values.clear();
          values.put(res.getString(2131689903),addr2);
          values.put(res.getString(2131689889),res.getString(2131690076));
          values.put(res.getString(2131689882),slot_start.getTimeInMillis());
          values.put(res.getString(2131689881),86400000);
          values.put(res.getString(2131689913),price_id[4][0]);
          values.put(res.getString(2131689887),category_id[4]);
          values.put(res.getString(2131689888),res.getInteger(2131361796));
          values.put(res.getString(2131689886),res.getString(2131689965));
          values.put(res.getString(2131689904),setcsv_id[2]);
          values.put(res.getString(2131689909),curSymbol);
          values.put(res.getString(2131689908),"45");
          values.put(res.getString(2131689905),"45");
          values.put(res.getString(2131689906),"100");
          dbHelper.getWritableDatabase().insertOrThrow(db_customer, null, values);
          // slot_day steps back here, while the start of the next row comes from slot_start alone.
          slot_day.add(Calendar.DAY_OF_MONTH,-1);
          slot_start.set(Calendar.HOUR_OF_DAY,8);
          slot_start.set(Calendar.MINUTE,30);
          values.clear();
          values.put(res.getString(2131689903),addr0);
          values.put(res.getString(2131689889),res.getString(2131690067));
          values.put(res.getString(2131689882),slot_start.getTimeInMillis());
          values.put(res.getString(2131689881),14400000);
          values.put(res.getString(2131689910),""+contact_ids[1]);
          values.put(res.getString(2131689901),1);
          values.put(res.getString(2131689913),price_id[5][2]);
          values.put(res.getString(2131689887),category_id[5]);
          values.put(res.getString(2131689888),res.getInteger(2131361796));
          values.put(res.getString(2131689886),res.getString(2131689966));
          values.put(res.getString(2131689904),setcsv_id[0]);
          values.put(res.getString(2131689909),curSymbol);
          values.put(res.getString(2131689908),"39");
          values.put(res.getString(2131689905),"39");
          values.put(res.getString(2131689906),"100");
          dbHelper.getWritableDatabase().insertOrThrow(db_customer, null, values);
          slot_start.set(Calendar.HOUR_OF_DAY,12);
          slot_start.set(Calendar.MINUTE,30);
          values.clear();
          values.put(res.getString(2131689903),addr1);
          values.put(res.getString(2131689889),res.getString(2131690069));
          values.put(res.getString(2131689882),slot_start.getTimeInMillis());
          values.put(res.getString(2131689881),129600000);
          values.put(res.getString(2131689913),price_id[5][0]);
          values.put(res.getString(2131689887),category_id[5]);
          values.put(res.getString(2131689888),res.getInteger(2131361796));
          values.put(res.getString(2131689886),res.getString(2131689967));
          values.put(res.getString(2131689904),setcsv_id[1]);
          values.put(res.getString(2131689909),curSymbol);
          values.put(res.getString(2131689908),"50");
          values.put(res.getString(2131689905),"50");
          values.put(res.getString(2131689906),"100");
          dbHelper.getWritableDatabase().insertOrThrow(db_customer, null, values);
          slot_day.add(Calendar.DAY_OF_MONTH,-1);
          slot_start.set(Calendar.HOUR_OF_DAY,12);
          slot_start.set(Calendar.MINUTE,0);
          values.clear();
          values.put(res.getString(2131689903),addr2);
          values.put(res.getString(2131689889),res.getString(2131690070));
          values.put(res.getString(2131689882),slot_start.getTimeInMillis());
          values.put(res.getString(2131689881),86400000);
          // Picks category 7 and its first price. Both exist because ten categories were kept.
          values.put(res.getString(2131689913),price_id[7][0]);
          values.put(res.getString(2131689887),category_id[7]);
          values.put(res.getString(2131689888),res.getInteger(2131361796));
          values.put(res.getString(2131689886),res.getString(2131689968));
          values.put(res.getString(2131689904),setcsv_id[10]);
          values.put(res.getString(2131689909),curSymbol);
          values.put(res.getString(2131689908),"50");
          values.put(res.getString(2131689905),"50");
          values.put(res.getString(2131689906),"100");
          dbHelper.getWritableDatabase().insertOrThrow(db_customer, null, values);
          // The hour and date are set first, then the calendar is shifted. The net effect is that
          // the next pass starts two days later, because its first step resets the hour anyway.
          // Pass 0 uses today, pass 1 today+2 and pass 2 today+4.
          slot_start.set(Calendar.HOUR_OF_DAY,12);
          slot_start.set(Calendar.MINUTE,0);
          // Moves on to the next pass. The day shift and the extra four hours both go through
          // Calendar.add.
          slot_start.add(Calendar.DAY_OF_MONTH,2);
          slot_start.add(Calendar.HOUR_OF_DAY,4);
          i++;
         }
       }

      String db_order=res.getString(2131689697);
      table_exists=false;
      try
       {
        c = dbHelper.getWritableDatabase().query(
         db_order, setColumns, "", osqlWhereArgs, "", "", "", "1");
        table_exists=true;
       }
      catch(Exception ignored)
       {
       }
      if(table_exists==false)
       {
        // Each order row gets a time column, a flag column and a name. The other columns keep
        // their defaults.
        String SQLCreateQuery = "CREATE TABLE " + db_order + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        res.getString(2131689942) + " DATE DEFAULT -1," +
        res.getString(2131689945) + " INTEGER DEFAULT -1," +
        res.getString(2131689946) + " INTEGER DEFAULT -1," +
        res.getString(2131689947) + " INTEGER DEFAULT -1," +
        res.getString(2131689940) + " INTEGER DEFAULT 0," +
        res.getString(2131689941) + " DATE DEFAULT -1," +
        res.getString(2131689948) + " TEXT DEFAULT ''," +
        res.getString(2131689939) + " TEXT DEFAULT ''," +
        res.getString(2131689943) + " TEXT DEFAULT ''," +
        res.getString(2131689818) + " DATE DEFAULT -1," +
        res.getString(2131689868) + " INTEGER DEFAULT -1, " +
        res.getString(2131689944) + " INTEGER DEFAULT -1 )";

        try
         {
          // A failed CREATE makes the first insert in the loop below throw out of initDatabase.
          dbHelper.getWritableDatabase().execSQL(SQLCreateQuery);
         }
        catch (Exception ignored)
         {
         }
        // Seconds are cleared but milliseconds are not, so every order time carries the current
        // millisecond value.
        Calendar slot_start=Calendar.getInstance();
        slot_start.set(Calendar.SECOND,0);
        slot_start.set(Calendar.HOUR_OF_DAY,7);
        // 00 is an integer literal equal to 0, so the minutes are set to zero.
        slot_start.set(Calendar.MINUTE,00);
        int i=0;
        // Five rows starting today at 07:00, fifteen minutes apart: 07:00, 07:15, 07:30, 07:45 and
        // 08:00. The names carry the suffixes -1 to -5.
        while(i<5)
         {
          // A new ContentValues is made for each row, so no value carries over from the previous
          // pass.
          ContentValues values=new ContentValues();
          values.clear();
          values.put(res.getString(2131689942),slot_start.getTimeInMillis());
          // Only the fourth row (i==3) stores 1 here. The rest store 0.
          if(i==3)
           {
            values.put(res.getString(2131689940),1);
           }
          else
           {
            values.put(res.getString(2131689940),0);
           }
          // The name is the resource text, a dash and the row number, from "-1" to "-5".
          values.put(res.getString(2131689948),res.getString(2131690423)+"-"+(i+1));
          dbHelper.getWritableDatabase().insertOrThrow(db_order, null, values);
          // Adds fifteen minutes after each insert, which produces the 07:00 to 08:00 series.
          slot_start.add(Calendar.MINUTE,15);
          i++;
         }
       }

      String db_absence=res.getString(2131689691);
      // This table uses its own flag instead of reusing table_exists, but the probe works the same
      // way.
      boolean db_absence_exists=false;
      try
       {
        c = dbHelper.getWritableDatabase().query(
          db_absence, setColumns, "", osqlWhereArgs, "", "", "", "1");
        db_absence_exists=true;
       }
      catch(Exception ignored)
       {
       }

      if(db_absence_exists==false)
       {
        // The absence table is only created here, with no demo rows.
        String ABSENCECreateQuery = "CREATE TABLE " + db_absence + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        res.getString(2131689838) + " DATE DEFAULT -1," +
        res.getString(2131689861) + " TEXT DEFAULT ''," +
        res.getString(2131689860) + " DATE DEFAULT -1," +
        res.getString(2131689847) + " TEXT DEFAULT ''," +
        res.getString(2131689846) + " DATE DEFAULT -1," +
        res.getString(2131689859) + " DATE DEFAULT -1," +
        res.getString(2131689843) + " TEXT DEFAULT ''," +
        res.getString(2131689839) + " TEXT DEFAULT ''," +
        res.getString(2131689840) + " TEXT DEFAULT ''," +
        res.getString(2131689837) + " TEXT DEFAULT ''," +
        res.getString(2131689851) + " TEXT DEFAULT ''," +
        res.getString(2131689858) + " TEXT DEFAULT ''," +
        res.getString(2131689855) + "  REAL DEFAULT 0.0," +
        res.getString(2131689854) + "  REAL DEFAULT 0.0," +
        res.getString(2131689852) + "  REAL DEFAULT 0.0," +
        res.getString(2131689853) + "  REAL DEFAULT 0.0," +
        res.getString(2131689856) + " TEXT DEFAULT ''," +
        res.getString(2131689844) + " TEXT DEFAULT ''," +
        res.getString(2131689857) + " TEXT DEFAULT ''," +
        res.getString(2131689841) + " INTEGER DEFAULT 0," +
        res.getString(2131689842) + " INTEGER DEFAULT 0," +
        res.getString(2131689849) + " REAL DEFAULT -1.0," +
        res.getString(2131689850) + " REAL DEFAULT -1.0," +
        res.getString(2131689848) + " INTEGER DEFAULT 0," +
        res.getString(2131689845) + " INTEGER DEFAULT 0 )";
        try
         {
          dbHelper.getWritableDatabase().execSQL(ABSENCECreateQuery);
         }
        catch (Exception e)
         {
          // The exception text is built and then thrown away, so a failed CREATE passes silently.
          e.toString();
         }
        new ContentValues();
        Calendar.getInstance();
       }

      String db_stats=res.getString(2131689808);
      table_exists=false;
      try
       {
        c = dbHelper.getWritableDatabase().query(
         db_stats, setColumns, "", osqlWhereArgs, "", "", "", "1");
        table_exists=true;
       }
      catch(Exception ignored)
       {
       }
      if(table_exists==false)
       {
        // The stats table is only created, with no rows.
        String SQLCreateQuery = "CREATE TABLE " + db_stats + "( _id INTEGER PRIMARY KEY AUTOINCREMENT," +
         res.getString(2131689862) + "  INTEGER DEFAULT 0," +
         res.getString(2131689865) + "  INTEGER DEFAULT 0," +
         res.getString(2131689866) + " TEXT DEFAULT ''," +
         res.getString(2131689863) + " INTEGER DEFAULT 0," +
         res.getString(2131689864) + " REAL DEFAULT 0.0 )";
        try
         {
          dbHelper.getWritableDatabase().execSQL(SQLCreateQuery);
         }
        catch (Exception e)
         {
          // A failed CREATE is ignored in the same way as for the absence table.
          e.toString();
         }
       }

      String db_log=res.getString(2131689807);
      table_exists=false;
      try
       {
        c = dbHelper.getWritableDatabase().query(
         db_log, setColumns, "", osqlWhereArgs, "", "", "", "1");
        table_exists=true;
       }
      catch(Exception ignored)
       {
       }
      if(table_exists==false)
       {
        // The log table holds two integer columns and one text column, and no rows are written.
        String SQLCreateQuery = "CREATE TABLE " + db_log + "( _id INTEGER PRIMARY KEY AUTOINCREMENT," +
         res.getString(2131689836) + "  INTEGER DEFAULT 0," +
         res.getString(2131689834) + "  INTEGER DEFAULT 0," +
         res.getString(2131689835) + " TEXT DEFAULT '' )";
        try
         {
          dbHelper.getWritableDatabase().execSQL(SQLCreateQuery);
         }
        catch (Exception e)
         {
          e.toString();
         }
       }

      String db_assignment=res.getString(2131689809);
      table_exists=false;
      try
       {
        c = dbHelper.getWritableDatabase().query(
         db_assignment, setColumns, "", osqlWhereArgs, "", "", "", "1");
        table_exists=true;
       }
      catch(Exception ignored)
       {
       }
      if(table_exists==false)
       {
        // The assignment table gets two id columns that default to -1 and two dates that default
        // to 0.
        String SQLCreateQuery = "CREATE TABLE " + db_assignment + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
         res.getString(2131689893) + " INTEGER DEFAULT -1," +
         res.getString(2131689895) + " INTEGER DEFAULT -1," +
         res.getString(2131689894) + " DATE DEFAULT 0," +
         res.getString(2131689892) + " DATE DEFAULT 0 )";
        try
         {
          dbHelper.getWritableDatabase().execSQL(SQLCreateQuery);
         }
        catch (Exception ignored)
         {
         }
        Calendar.getInstance().set(Calendar.SECOND,0);
       }

      String db_messages=res.getString(2131689810);
      table_exists=false;
      try
       {
        c = dbHelper.getWritableDatabase().query(
         db_messages, setColumns, "", osqlWhereArgs, "", "", "", "1");
        table_exists=true;
       }
      catch(Exception ignored)
       {
       }
      if(table_exists==false)
       {
        // Each message row holds a contact id, a time, a title and a body.
        String SQLCreateQuery = "CREATE TABLE " + db_messages + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
         res.getString(2131689936) + " INTEGER DEFAULT 0," +
         res.getString(2131689938) + " DATE DEFAULT 0," +
         res.getString(2131689937) + " TEXT DEFAULT ''," +
         res.getString(2131689935) + " TEXT DEFAULT '' )";
        try
         {
          // A failed CREATE makes the first insert below throw out of initDatabase.
          dbHelper.getWritableDatabase().execSQL(SQLCreateQuery);
         }
        catch (Exception ignored)
         {
         }
        Calendar msg_time=Calendar.getInstance();
        // Milliseconds are cleared here and again on each pass, unlike the order and period times.
        msg_time.set(Calendar.MILLISECOND,0);
        ContentValues values=new ContentValues();
        // Each pass steps back one day and forward twelve hours, so the messages end up twelve
        // hours apart going backwards, all at minute 15. For example, at Monday 10:40 the first
        // falls on Sunday 22:15, the next on Sunday 10:15, then Saturday 22:15. The twelve hours
        // are added to the hour reached on the previous pass, which is why the offsets accumulate.
        for(int i=0;i<11;i++)
         {
          msg_time.add(Calendar.DAY_OF_YEAR,-1);
          msg_time.set(Calendar.SECOND,0);
          msg_time.set(Calendar.MINUTE,15);
          msg_time.add(Calendar.HOUR_OF_DAY,12);
          msg_time.set(Calendar.MILLISECOND,0);
          values.clear();
          // Every demo message is addressed to contact_id[0], which is 0 when the contact table
          // was not created in this call.
          values.put(context.getString(2131689936),contact_id[0]);
          values.put(context.getString(2131689938),msg_time.getTimeInMillis());
          // Titles end in "-0" to "-10", following i.
          values.put(context.getString(2131689937),context.getString(2131690431)+"-"+i);
          StringBuilder builder=new StringBuilder();
          // Message i gets i+1 lines joined by newlines, capped at 10. So i=9 and i=10 both get
          // ten lines.
          for(int j=0;j<=i && j<10;j++)
           {
            if(j>0)
             {
              builder.append("\n");
             }
            // Each line is the resource text followed by " text " and the line number j.
            builder.append(context.getString(2131690176)+" text "+j);
           }
          values.put(context.getString(2131689935),builder.toString());
          // insertOrThrow makes a failure end initDatabase before the helper is closed.
          dbHelper.getWritableDatabase().insertOrThrow(db_messages, null, values);
         }
       }

      if(c != null)
       {
        // Closes the cursor left by the last table probe.
        c.close();
       }
      // The helper is closed before the Idconfig calls, which run only after every table has been
      // probed or created.
      dbHelper.close();
      // initialize runs before refresh, and both run after the helper above has been closed.
      Idconfig.initialize(context);
      Idconfig.refresh(context);
      // Every path that reaches this line returns true. Failures surface as exceptions thrown
      // earlier instead of a false result.
      return true;
     }

    /**
     * Behaves like updateValue: an unknown key changes nothing, and a null val is stored as
     * "null".
     */
    public void setValue(String key,String val)
     {
       // Same as updateValue, but the Context comes from the instance.
       DatabaseHelper dbHelper = new DatabaseHelper(context);
       ContentValues values= new ContentValues();
       String [] osqlWhereArgs= { key };
       String osqlWhere = context.getString(R.string.db_col_key) + " = ?";
       String settingsTable=context.getResources().getString(R.string.db_tb_settings_name);

       values.clear();
       // ""+val stores the text form. For example, "3" stays "3".
       values.put(context.getString(R.string.db_col_value), ""+val);
       // The count of changed rows is dropped here as well, so a missing key goes unnoticed.
       dbHelper.getWritableDatabase().update(settingsTable, values, osqlWhere, osqlWhereArgs);
       dbHelper.close();
     }
 }
