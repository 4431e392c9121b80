/*
 * Runs both ends of one RFCOMM link across several threads. The constructor opens the listening
 * socket. connect either starts a daemon accept thread or resends over the open link. startScan
 * registers a discovery receiver that dials each found device on a worker thread. Both paths end
 * in opened, which publishes the socket in the volatile field and starts a daemon reader.
 * sendPacket and close share that field, so whichever thread fails first clears it and the others
 * then see no connection. stop has to be called to unregister the receiver that startScan
 * registered and to close the sockets.
 */
package gmin.app.reservations.dds2.free.sync;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.UUID;

import app.absence.DatabaseHelper;
import app.absence.StorageManager;
import app.absence.SyncState;
import app.absence.ThemeHelper;
import app.sms.reminder.CacheInvalidator;
import gmin.app.reservations.dds2.free.R;
import protocol.PacketEncoder;

/**
 * The Bluetooth connection of the transfer screen. Activate makes this device visible and waits
 * on the app's service for the other device, which finds it by scanning and connects. The waiting
 * device then sends all its tables in one data packet, and the connecting device takes them over
 * in place of its own (the restore the settings screen checks for on return). Activate while
 * connected sends the data again; a test packet only checks the link. A packet is a 9-byte
 * header (PacketEncoder: type, long) and, for data, as many bytes of JSON as the long gives.
 */
public class BluetoothSession {

    /**
     * read acts only on these two types; for any other type byte it reads the 8-byte long and then
     * goes on to the next header, with no payload read.
     */
    private static final byte TYPE_DATA = 1;
    private static final byte TYPE_TEST = 2;

    /**
     * Both devices register and dial the same name and UUID: the listening side puts them in its
     * service record, and connectTo looks the service up by this UUID.
     */
    private static final String SERVICE_NAME = "dds2 transfer";
    private static final UUID SERVICE_UUID = UUID.fromString("5d3c7a1e-8b42-4f6d-9a0c-2e71b9f4c815");

    private final Activity activity;
    private final DatabaseHelper dbHelper;
    /**
     * Null when the system gives no BluetoothManager or adapter; the constructor then returns with
     * serverSocket still null.
     */
    BluetoothAdapter adapter;
    /**
     * Null when Bluetooth was off at construction, when listening failed, or after stop without
     * keepListening; in all those cases connect asks for visibility but does not wait.
     */
    private BluetoothServerSocket serverSocket = null;
    /** The open connection; null when there is none. */
    private volatile BluetoothSocket socket = null;
    /**
     * True while an accept thread is blocked on serverSocket, so a second connect does not start
     * another accept on the same socket.
     */
    private volatile boolean waiting = false;
    /**
     * Whether foundReceiver is registered: startScan registers it only once, and stop unregisters
     * it only when registered, since unregistering a receiver that is not registered throws.
     */
    private boolean scanning = false;
    /**
     * Set while a connect attempt runs on its worker thread, so ACTION_FOUND broadcasts that
     * arrive meanwhile start no second attempt.
     */
    private volatile boolean connecting = false;

    /**
     * Takes the device's adapter and, when Bluetooth is on, opens the socket this device waits
     * on; when it is off, asks the user to turn it on.
     */
    public BluetoothSession(Activity activity, DatabaseHelper dbHelper, StorageManager settingsStore) {
        this.activity = activity;
        this.dbHelper = dbHelper;
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            return;
        }
        try {
            // After the enable request the session does not listen later: serverSocket stays null
            // in this instance even once the user turns Bluetooth on.
            if (!adapter.isEnabled()) {
                activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                return;
            }
            // Registering the service record with the UUID is what lets the scanning device reach
            // this socket by UUID alone.
            serverSocket = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
        } catch (IOException | SecurityException e) {
            serverSocket = null;
        }
    }

    /** The socket this device waits on for the other one, or null. */
    public BluetoothServerSocket getSocket() {
        return serverSocket;
    }

    public boolean isConnected() {
        return socket != null;
    }

    /**
     * Sends the data again when connected; else makes the device visible and waits for the other
     * one, then sends it the data.
     */
    public void connect(Activity activity) {
        // The resend runs on a new thread because sendData reads the whole database and sendPacket
        // writes to a blocking stream.
        if (isConnected()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendData();
                }
            }).start();
            return;
        }
        try {
            // The system dialog is only requested when the device is not already connectable and
            // discoverable; a missing permission ends in the catch below.
            if (adapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE));
            }
        } catch (SecurityException e) {
            // the other device can still connect when paired
        }
        // Returns when an accept thread is already waiting, or when there is no socket to wait on.
        if (waiting || serverSocket == null) {
            return;
        }
        waiting = true;
        // The thread keeps its own final reference; stop may set the field to null while accept is
        // blocked, and closing the socket makes accept throw, which ends the thread.
        final BluetoothServerSocket listening = serverSocket;
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // opened must come before sendData, because sendPacket finds the connection
                    // through the socket field that opened sets.
                    opened(listening.accept());
                    sendData();
                } catch (IOException e) {
                    // closed by stop
                }
                // Reset on both success and failure; the server socket stays open after accept, so
                // a later connect can wait on it again.
                waiting = false;
            }
        });
        // Daemon, so a thread still blocked in accept does not keep the process alive.
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * Looks for the other device; the first one found that offers the app's service is
     * connected to.
     */
    public void startScan() {
        // Repeated calls register only once and just restart discovery.
        if (!scanning) {
            activity.getApplicationContext().registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            scanning = true;
        }
        try {
            // Cancelling first makes a call during a running scan start a fresh one.
            adapter.cancelDiscovery();
            adapter.startDiscovery();
        } catch (SecurityException e) {
            // nothing found without the permission
        }
    }

    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_FOUND comes for every nearby device, not only those offering the service; the
            // UUID is only tested by the connect attempt, which fails on other devices and
            // restarts discovery.
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null || connecting || isConnected()) {
                return;
            }
            // Set on the main thread before the worker starts, so the very next broadcast already
            // sees the attempt.
            connecting = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    connectTo(device);
                    connecting = false;
                }
            }).start();
        }
    };

    private void connectTo(BluetoothDevice device) {
        BluetoothSocket client = null;
        try {
            // The scan is stopped before connecting, since an ongoing discovery slows the connect.
            adapter.cancelDiscovery();
            client = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
            // Blocks until the link is up or throws; a device without the service record fails
            // here.
            client.connect();
            opened(client);
        } catch (IOException | SecurityException e) {
            // client is still null when createRfcommSocketToServiceRecord threw; close returns at
            // once for null.
            close(client);
            try {
                // Discovery restarts so that the next device found can be tried.
                adapter.startDiscovery();
            } catch (SecurityException ignored) {
                // no further scan
            }
        }
    }

    /** Writes the packet to the connection; a failed write closes it. */
    public synchronized void sendPacket(byte[] packet) {
        // A local copy of the volatile field, so a concurrent close cannot turn it null between
        // the check and the write.
        BluetoothSocket connected = socket;
        if (connected == null) {
            return;
        }
        try {
            OutputStream out = connected.getOutputStream();
            out.write(packet);
            out.flush();
        } catch (IOException e) {
            // Closing the socket also makes the reader's blocked read throw, which ends that
            // thread.
            close(connected);
        }
    }

    /**
     * Ends the scan and the connection; the socket this device waits on is closed too unless
     * keepListening.
     */
    public void stop(Context context, boolean keepListening) {
        if (scanning) {
            context.getApplicationContext().unregisterReceiver(foundReceiver);
            scanning = false;
        }
        try {
            adapter.cancelDiscovery();
        } catch (SecurityException e) {
            // no scan was running
        }
        // close(null) is a no-op; the reader thread ends once its socket is closed.
        close(socket);
        // With keepListening the server socket stays open, and an accept thread blocked on it
        // keeps waiting.
        if (!keepListening && serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                // already closed
            }
            serverSocket = null;
        }
    }

    private void opened(final BluetoothSocket connected) {
        // Published before the reader starts, so a sendData that follows finds the connection.
        socket = connected;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                // The reader gets this socket rather than the field, so on failure it closes only
                // its own connection.
                read(connected);
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    private void close(BluetoothSocket connected) {
        if (connected == null) {
            return;
        }
        // The field is only cleared when it still holds this socket, so closing an old connection
        // does not drop a newer one.
        if (socket == connected) {
            socket = null;
        }
        try {
            connected.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Reads packets until the connection ends. */
    private void read(BluetoothSocket connected) {
        try {
            DataInputStream in = new DataInputStream(connected.getInputStream());
            while (true) {
                // DataInputStream reads a 1-byte type and then an 8-byte big-endian long, the 9
                // header bytes.
                byte type = in.readByte();
                long value = in.readLong();
                if (type == TYPE_DATA) {
                    // For example, value 1200 gives a 1200-byte buffer; readFully blocks until all
                    // of it arrives, or throws EOFException when the link ends first.
                    byte[] json = new byte[(int) value];
                    in.readFully(json);
                    // restore runs on this reader thread, not the UI thread.
                    restore(new JSONObject(new String(json, StandardCharsets.UTF_8)));
                    show(R.string.bt_data_received);
                } else if (type == TYPE_TEST) {
                    show(R.string.bt_test_received);
                }
            }
        } catch (IOException | JSONException e) {
            // The loop ends only by an exception; a malformed JSON payload closes the link the
            // same way a broken stream does.
            close(connected);
        }
    }

    /** Sends every table of this device in one data packet. */
    private void sendData() {
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Every table PacketEncoder.tableNames lists is encoded into one JSON object and sent
            // as UTF-8 bytes.
            byte[] json = PacketEncoder.encodeTables(db, PacketEncoder.tableNames(db)).toString()
                    .getBytes(StandardCharsets.UTF_8);
            // 9 header bytes, 1 for the type and 8 for the length; for example 500 JSON bytes make
            // a 509-byte packet with the JSON from offset 9.
            byte[] packet = new byte[9 + json.length];
            PacketEncoder.putType(TYPE_DATA, packet);
            PacketEncoder.putLong(json.length, packet);
            System.arraycopy(json, 0, packet, 9, json.length);
            // Does nothing when there is no connection.
            sendPacket(packet);
        } catch (JSONException e) {
            // nothing sent
        }
    }

    /**
     * Replaces the rows of each of this device's tables that the data holds, in one transaction;
     * then the data folder setting is set back to this device's, and the alarms and the web
     * calendar follow the new data.
     */
    private void restore(JSONObject data) throws JSONException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // When getJSONObject throws, endTransaction runs without setTransactionSuccessful, so
        // every table is rolled back and none is half replaced.
        db.beginTransaction();
        try {
            // The receiving device's own table names drive the loop, so tables in the data that
            // this device lacks are ignored.
            for (String table : PacketEncoder.tableNames(db)) {
                JSONArray rows = data.optJSONArray(table);
                // A table that is missing from the data keeps its rows, while an empty array
                // empties it.
                if (rows == null) {
                    continue;
                }
                db.delete(table, null, null);
                for (int i = 0; i < rows.length(); i++) {
                    db.insert(table, null, rowValues(rows.getJSONObject(i)));
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // These run only after the commit; a JSONException from the loop skips them and reaches
        // read.
        StorageManager.refreshStoragePathIn(activity, dbHelper);
        new CacheInvalidator().invalidate(activity, dbHelper);
        // Records the current time as the moment of this sync.
        new SyncState().recordSync(activity, System.currentTimeMillis(), SyncState.DATABASE_GDG);
    }

    /**
     * Maps JSON values to column types: for {"a":3,"b":2.5,"c":"x","d":null}, a is stored as long
     * 3, b as double 2.5, c as "x" and d as NULL; booleans and nested objects are stored as their
     * toString text.
     */
    private static ContentValues rowValues(JSONObject row) throws JSONException {
        ContentValues values = new ContentValues();
        Iterator<String> columns = row.keys();
        while (columns.hasNext()) {
            String column = columns.next();
            Object value = row.get(column);
            if (value == JSONObject.NULL) {
                values.putNull(column);
            } else if (value instanceof Integer || value instanceof Long) {
                values.put(column, ((Number) value).longValue());
            } else if (value instanceof Number) {
                values.put(column, ((Number) value).doubleValue());
            } else {
                values.put(column, value.toString());
            }
        }
        return values;
    }

    /**
     * Toasts are posted to the UI thread because read calls this from the reader thread.
     */
    private void show(final int message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ThemeHelper.showToast(activity, activity.getString(message));
            }
        });
    }
}
