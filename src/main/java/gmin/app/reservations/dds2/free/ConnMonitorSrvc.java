/*
 * Runs as a foreground intent service: onCreate posts an ongoing low-importance notification, then
 * each start intent is checked. For each intent the tables are split into the settings table and
 * all the rest, and each pending part is encoded and posted. Every run opens its own
 * DatabaseHelper and closes it at the end. The two posts do not depend on each other, so the local
 * and remote stamps can move separately, and one part can succeed while the other stays pending.
 */
package gmin.app.reservations.dds2.free;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.absence.DatabaseHelper;
import app.absence.NetworkChecker;
import app.absence.SyncState;
import app.sms.reminder.SmsIntentService;
import protocol.PacketEncoder;

/**
 * Sends the web calendar what changed since its last sync, started by SyncState with the action
 * "ConnMonitorSrvc:start". A pending GDC change sends the settings table, a pending GDG change
 * every other table, each as JSON posted to the web calendar server ("gdc" or "gdg" after the
 * address the setting webcal_server_key holds). Once the server has taken a part, SyncState's
 * local (GDC) or remote (GDG) stamp is set, so that part is no longer pending. Without a network,
 * or when the server does not answer with success, everything stays pending for the next start.
 */
public class ConnMonitorSrvc extends SmsIntentService {

    /**
     * Fixed channel and notification ids, so each creation reuses the same channel and replaces
     * the same notification.
     */
    private static final String CHANNEL_ID = "webcal";
    private static final int NOTIFICATION_ID = 31045;

    @Override
    public void onCreate() {
        super.onCreate();
        Notification.Builder builder;
        // Channels exist from Android 8.0 on. Creating one that already exists again leaves its
        // user settings as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.webcal_title), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.webcal_title))
                .setContentText(getString(R.string.webcal_sending));
        // Enters the foreground before any intent is handled, while the service object is first
        // created.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other intent is ignored: it needs the start action and the "db" extra set to true.
        if (intent == null || !"ConnMonitorSrvc:start".equals(intent.getAction())
                || !intent.getBooleanExtra("db", false)) {
            return;
        }
        // Offline, the method returns before any stamp changes, so both parts stay pending.
        if (!NetworkChecker.isOnline(this)) {
            return;
        }
        String server = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
                .getString(getString(R.string.webcal_server_key), getString(R.string.webcal_server_default));
        SyncState syncState = new SyncState();
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList<String> settings = new ArrayList<String>();
        settings.add(getString(R.string.db_tb_settings_name));
        ArrayList<String> data = PacketEncoder.tableNames(db);
        // removeAll takes the settings table out of the list, so data holds every other table.
        data.removeAll(settings);

        // The stamp is taken before sending: a change made while sending stays pending.
        long now = System.currentTimeMillis();
        // The && short-circuits, so a part that is not pending is never posted.
        if (SyncState.isGdcSyncPending(this) && post(server + "gdc", db, settings)) {
            syncState.setLocalStamp(this, now);
        }
        if (SyncState.isGdgSyncPending(this) && post(server + "gdg", db, data)) {
            syncState.setRemoteStamp(this, now);
        }
        dbHelper.close();
    }

    /**
     * Posts the tables as JSON; true when the server answered with a 2xx code.
     */
    private boolean post(String address, SQLiteDatabase db, ArrayList<String> tables) {
        HttpURLConnection connection = null;
        try {
            // The body is built before connecting, so an encoding error returns false without
            // opening a connection.
            byte[] body = PacketEncoder.encodeTables(db, tables).toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The fixed length sends a Content-Length header and streams the body without
            // buffering it all again.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int code = connection.getResponseCode();
            // Only 2xx counts as success: 204 passes, while 304 or 500 leave the part pending.
            return code >= 200 && code < 300;
        } catch (IOException | JSONException e) {
            // Every failure becomes false, which leaves that part's stamp unchanged.
            return false;
        } finally {
            if (connection != null) {
                // Runs on success and failure alike, releasing the connection each time.
                connection.disconnect();
            }
        }
    }
}
