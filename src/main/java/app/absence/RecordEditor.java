/*
 * Changes rows of the table named by tableName, matching by _id. After every change it invalidates
 * the reminder cache and records the current time as the GDG change stamp in SyncState, which can
 * later make isGdgSyncPending true. Each call opens and closes its own DatabaseHelper.
 */
package app.absence;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.sms.reminder.CacheInvalidator;
import gmin.app.reservations.dds2.free.R;

public class RecordEditor {

    Context context;

    public RecordEditor( Context context, DatabaseHelper dbh ) {
        this.context = context;
    }

    public void deleteRecord( long id ) {

        String[] whereArgs;

        String temp = "" + id;
        whereArgs = new String[]{temp};

        DatabaseHelper dbh = new DatabaseHelper( context );

        String tableName = context.getResources().getString( R.string.tableName );
        SQLiteDatabase db = dbh.getWritableDatabase();
        db.delete( tableName, "_id = ?" , whereArgs);

        // The cache is invalidated while dbh is still open, before the helper is closed at the
        // end.
        new CacheInvalidator().invalidate(context, dbh);
        new SyncState().recordSync( context, System.currentTimeMillis(), SyncState.DATABASE_GDG );
        dbh.close();
    }
    public boolean updateStatus( long id, Integer status ) {

        String temp = "" + id;

        DatabaseHelper dbh = new DatabaseHelper( context );

        String tableName = context.getResources().getString( R.string.tableName );

        String[] queryArgs = {temp};
        ContentValues cv = new ContentValues();
        cv.put( context.getResources().getString(R.string.colStatus), status );
        // Cancelling also sets the alarm time column to -1, the same value computeTriggerTime uses
        // for no alarm.
        if( status == context.getResources().getInteger( R.integer.STATUS_CANCELLED ) )
            cv.put( context.getResources().getString( R.string.colAlarmTime), -1L );

        SQLiteDatabase db = dbh.getWritableDatabase();
        // The id is passed as a bound argument, so it reaches SQL as text matched against _id.
        db.update( tableName, cv, "_id = ?", queryArgs );


        new CacheInvalidator().invalidate(context, dbh);
        new SyncState().recordSync( context, System.currentTimeMillis(), SyncState.DATABASE_GDG );
        dbh.close();

        return true;
    }
}
