/*
 * Keeps one on/off switch in the package-named private preferences, read as off until a value is
 * stored under the webcal_enabled_key string. It also turns a data-change notice into a later call
 * to SyncState.startMonitorIfPending on the main looper. No state is held in fields: every call
 * goes to the preferences or to a new Handler.
 */
package gmin.app.reservations.dds2.free.webcal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.absence.SyncState;
import gmin.app.reservations.dds2.free.R;

/**
 * The web calendar's switch and its change notice. Whether it is on is kept in the shared
 * preferences file named after the package (ActWebCal writes it). The changes themselves are
 * sent by ConnMonitorSrvc.
 */
public abstract class SrvcWebCal {

    public static boolean isWebCalEnabled(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(context.getString(R.string.webcal_enabled_key), false);
    }

    public static void setWebCalEnabled(Context context, boolean enabled) {
        // commit writes the file before it returns, unlike apply; its boolean result is ignored.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean(context.getString(R.string.webcal_enabled_key), enabled).commit();
    }

    /**
     * Tells the web calendar that the data of db ("GDC" settings, "GDG" reservations) changed.
     * SyncState writes the change stamp right after this call, so the check whether to send
     * (SyncState.startMonitorIfPending, with its purchase check and the switch) is posted to the
     * main thread and runs after the stamp is written.
     */
    public static void notifyUpdate(final Context context, String db) {
        // A new Handler is made for each call. Posting queues the check behind the message now
        // running, even when called on the main thread. db is not passed on, so every notice leads
        // to the same check.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SyncState.startMonitorIfPending(context);
            }
        });
    }
}
