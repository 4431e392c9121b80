/*
 * Reads rows of the services table named by srvcTableName into ContentValues, either one row by
 * _id or all rows in display order. Every value is fetched with getString, so numeric columns
 * arrive as strings. Each method opens its own DatabaseHelper rather than using the one given to
 * the constructor.
 */
package app.absence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import gmin.app.reservations.dds2.free.R;

public class RecordReader {

    Context context;
    DatabaseHelper dbh;

    public RecordReader( Context context, DatabaseHelper dbh ) {
        this.context = context;
        this.dbh = dbh;
    }

    /**
     * Returns only the name, price and market-space values of the row; notes, the active flag and
     * _id are queried but not copied. When no row has this id, the result is an empty
     * ContentValues, not null.
     */
    public ContentValues readRecord( long id ) {

        SQLiteDatabase db;
        String temp;

        DatabaseHelper dbh = new DatabaseHelper( context );
        db = dbh.getReadableDatabase();

        ContentValues cv = new ContentValues();

        String tableName;
        tableName = context.getResources().getString( R.string.srvcTableName );

        String[] selectArgs;
        temp = "" + id;
        selectArgs = new String[] { temp };

        String[] columns = { BaseColumns._ID,
                context.getResources().getString( R.string.srvc_colServiceName ),
                context.getResources().getString( R.string.srvc_colPrice ),
                context.getResources().getString( R.string.srvc_colNotes ),
                context.getResources().getString( R.string.srvc_colIsActive),
                context.getResources().getString( R.string.srvc_colMarketSpace) };

        Cursor c = db.query( tableName, columns, "_id = ?", selectArgs,
                null, null, null, null );


        if( c != null && c.moveToFirst()) {
            cv.put( context.getResources().getString( R.string.srvc_colServiceName ),
                    c.getString(c.getColumnIndex( context.getResources().getString( R.string.srvc_colServiceName ) ))
            );
            cv.put( context.getResources().getString( R.string.srvc_colPrice ),
                    c.getString(c.getColumnIndex( context.getResources().getString( R.string.srvc_colPrice ) ))
            );
            cv.put( context.getResources().getString( R.string.srvc_colMarketSpace),
                    c.getString(c.getColumnIndex( context.getResources().getString( R.string.srvc_colMarketSpace) ))
            );
        }

        if( c != null ) { c.close(); }
        dbh.close();

        return cv;
    }


    /**
     * Returns one ContentValues per row holding _id as a long, plus name, price, active flag and
     * market space. It returns null when the table has no rows.
     */
    public ContentValues[] readAll() {

        SQLiteDatabase db;

        Cursor c; String tableName;
        ContentValues[] srvcsArray = null;

        try {
            DatabaseHelper dbh = new DatabaseHelper( context );

            String[] columns = { BaseColumns._ID,
                    context.getResources().getString( R.string.srvc_colServiceName ),
                    context.getResources().getString( R.string.srvc_colPrice ),
                    context.getResources().getString( R.string.srvc_colNotes ),
                    context.getResources().getString( R.string.srvc_colIsActive),
                    context.getResources().getString( R.string.srvc_colMarketSpace) };

            tableName = context.getResources().getString( R.string.srvcTableName );

            // Orders rows by sort key, then by name ignoring case. For example, two services with
            // the same sort key named apple and Banana come out as apple, Banana.
            String sort = context.getResources().getString( R.string.srvc_colSortKey ) + "," +
                    context.getResources().getString( R.string.srvc_colServiceName ) + " COLLATE NOCASE";

            db = dbh.getReadableDatabase();
            c = db.query( tableName, columns, null, null, null,
                    null, sort, null );

            if( c != null && c.moveToFirst()) {
                // The array is sized from the row count, and each row is stored at its cursor
                // position, so indexes 0 to count-1 follow the sort order.
                srvcsArray = new ContentValues[c.getCount()];
                do {
                    // Each row gets its own ContentValues, so array entries never share state.
                    ContentValues cv = new ContentValues();
                    cv.clear();
                    cv.put( BaseColumns._ID, c.getLong(c.getColumnIndex( BaseColumns._ID )));
                    cv.put( context.getResources().getString( R.string.srvc_colServiceName ),
                            c.getString(c.getColumnIndex( context.getResources().getString( R.string.srvc_colServiceName ) ))
                    );
                    cv.put( context.getResources().getString( R.string.srvc_colPrice ),
                            c.getString(c.getColumnIndex( context.getResources().getString( R.string.srvc_colPrice ) ))
                    );
                    cv.put( context.getResources().getString( R.string.srvc_colIsActive ),
                            c.getString(c.getColumnIndex( context.getResources().getString( R.string.srvc_colIsActive ) ))
                    );
                    cv.put( context.getResources().getString( R.string.srvc_colMarketSpace ),
                            c.getString(c.getColumnIndex( context.getResources().getString( R.string.srvc_colMarketSpace ) ))
                    );

                    srvcsArray[c.getPosition()] = cv;

                } while (c.moveToNext());
            }

            if( c != null ) { c.close(); }
            dbh.close();
        } catch( Exception e ) {
            // on failure the rows read so far are returned
        }

        return srvcsArray;
    }

}
