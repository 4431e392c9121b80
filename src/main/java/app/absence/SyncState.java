/*
 * Keeps four timestamps in the app's private shared preferences, which are named after the
 * package: change stamps for GDC and GDG, and local and remote stamps. A sync is pending when a
 * change stamp is newer than its counterpart, GDC against local and GDG against remote. recordSync
 * updates a change stamp and notifies SrvcWebCal, while setLocalStamp and setRemoteStamp set the
 * counterparts. startMonitorIfPending uses this comparison to decide whether to start the
 * connection monitor service.
 */
package app.absence;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import gmin.app.reservations.dds2.free.ConnMonitorSrvc;
import gmin.app.reservations.dds2.free.R;
import gmin.app.reservations.dds2.free.webcal.SrvcWebCal;

public class SyncState {

    public static final int DATABASE_GDC = 1;
    public static final int DATABASE_GDG = 2;

    /**
     * Every stamp defaults to -1 when it has never been written.
     */
    private static long getGdgStamp( Context context ) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPref.getLong(context.getString(R.string.pref_syncStamp_gdg), -1);
    }
    private static long getGdcStamp( Context context ) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPref.getLong(context.getString(R.string.pref_syncStamp_gdc), -1);
    }
    private static long getLocalStamp( Context context ) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPref.getLong(context.getString(R.string.pref_syncStamp_local), -1);
    }
    private static long getRemoteStamp( Context context ) {
        return context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE).getLong(context.getString(R.string.pref_syncStamp_remote), -1);
    }

    public static boolean isGdcSyncPending ( Context context ) {
        // Example: a GDC stamp of 5000 and a local stamp of 4000 give true. With neither written,
        // both are -1 and the result is false.
        return getGdcStamp( context ) > getLocalStamp( context );
    }
    public static boolean isGdgSyncPending ( Context context ) {
        return getGdgStamp( context ) > getRemoteStamp( context );
    }

    /**
     * Nothing starts unless isAdFree and isWebCalEnabled both return true. The service is started
     * as a foreground service with the action ConnMonitorSrvc:start and the extra db set to true.
     */
    public static void startMonitorIfPending ( Context context ) {
        if (!NetworkChecker.isAdFree(context)) {
            return;
        }
        if (!SrvcWebCal.isWebCalEnabled(context))
            return;

        // start the connection monitor when a change stamp is newer than its last sync stamp
        if( isGdcSyncPending(context) || isGdgSyncPending(context) ) {
            Intent intentSync = new Intent( context, ConnMonitorSrvc.class);
            intentSync.setAction( "ConnMonitorSrvc:start" );
            intentSync.putExtra( "db", true );
            ContextCompat.startForegroundService( context, intentSync);
        }
    }

    public void recordSync( Context context, long stamp, int db ) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPref.edit();

        // Codes other than DATABASE_GDC and DATABASE_GDG write nothing and notify nobody, but the
        // empty edit is still committed.
        if( db == DATABASE_GDC ) {
            SrvcWebCal.notifyUpdate( context, "GDC" );
            prefsEditor.putLong( context.getString(R.string.pref_syncStamp_gdc), stamp );
        } else if( db == DATABASE_GDG ) {
            SrvcWebCal.notifyUpdate( context, "GDG" );
            prefsEditor.putLong( context.getString(R.string.pref_syncStamp_gdg), stamp );
        }
        // commit writes synchronously, so the stamp is stored before this method returns.
        prefsEditor.commit();
    }

    public void setLocalStamp( Context context, long stamp ) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPref.edit();
        prefsEditor.putLong( context.getString(R.string.pref_syncStamp_local), stamp );
        prefsEditor.commit();
    }

    public void setRemoteStamp( Context context, long stamp ) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPref.edit();
        prefsEditor.putLong( context.getString(R.string.pref_syncStamp_remote), stamp );
        prefsEditor.commit();
    }

}
