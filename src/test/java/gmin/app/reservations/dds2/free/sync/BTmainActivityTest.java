/*
 * Checks Bluetooth sync in both directions under Robolectric shadows. After granting permissions
 * and turning on location and the adapter, it inserts a reservation, presses btnActivate and
 * connects a peer to the activity's session socket. The bytes sent to that peer are read as
 * packets: one type byte, then for data packets an eight-byte length and a UTF-8 JSON body keyed
 * by table name. The same data packet is then fed back in to show that receiving it restores a
 * deleted row.
 */
package gmin.app.reservations.dds2.free.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.absence.AppointmentQuery;
import app.absence.DatabaseHelper;
import gmin.app.reservations.dds2.free.R;

/** Bluetooth transfer between this device and another one. */
@RunWith(RobolectricTestRunner.class)
public class BTmainActivityTest {

    @Test
    public void connectedPeerGetsDataAndTestPacket() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        DatabaseHelper db = new DatabaseHelper(app);
        ContentValues reservation = new ContentValues();
        reservation.put(app.getString(R.string.dex_title), "Transferred");
        long id = AppointmentQuery.insert(reservation, app, db);

        BTmainActivity activity = Robolectric.buildActivity(BTmainActivity.class).setup().get();
        activity.findViewById(R.id.btnActivate).performClick();
        // deviceConnected returns the socket the activity gets. Its output sink holds what the
        // activity sends, and its input feeder supplies what the activity reads.
        BluetoothSocket peer = shadowOf(activity.session.getSocket())
                .deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
        DataInputStream sent = new DataInputStream(shadowOf(peer).getOutputStreamSink());

        // On connecting, all tables go to the other device in one data packet.
        byte[] header = new byte[9];
        // The header is type byte 1 followed by the body length as a long. ByteBuffer reads it
        // big-endian by default.
        sent.readFully(header);
        assertEquals(1, header[0]);
        // The packet array keeps the 9 header bytes and makes room for the body, so a 300-byte
        // body gives 309 bytes. The packet can then be replayed unchanged.
        byte[] packet = Arrays.copyOf(header, 9 + (int) ByteBuffer.wrap(header, 1, 8).getLong());
        sent.readFully(packet, 9, packet.length - 9);
        String json = new String(packet, 9, packet.length - 9, StandardCharsets.UTF_8);
        assertTrue(new JSONObject(json).getJSONArray(app.getString(R.string.dex_table)).toString().contains("Transferred"));

        activity.findViewById(R.id.btnTestConnected).performClick();
        // The test button sends type 2 followed by one fixed long and no JSON body.
        assertEquals(2, sent.readByte());
        assertEquals(81139050L, sent.readLong());

        // A data packet received replaces this device's rows with the other device's.
        AppointmentQuery.deleteAppointment(id, app, db);
        OutputStream received = shadowOf(peer).getInputStreamFeeder();
        // The received packet is handled asynchronously, so the loop polls up to 100 times at 50
        // ms, about five seconds, until the row is back.
        received.write(packet);
        received.flush();
        for (int wait = 0; wait < 100 && AppointmentQuery.getById(id, app, db) == null; wait++) {
            Thread.sleep(50);
        }
        // The row returns under the same id, so applying received data restores rows with their
        // original ids rather than adding new ones.
        assertEquals("Transferred", AppointmentQuery.getById(id, app, db).getAsString(app.getString(R.string.dex_title)));
        db.close();
    }
}
