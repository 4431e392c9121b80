/*
 * Runs a screen that prepares a Bluetooth session from the Activate button and can send a test
 * packet from a second button. A tap on Activate passes a location-service check on Android 10 and
 * later, then a permission check, then builds a BluetoothSession and connects it. If location is
 * off, the user is sent to system settings and, when it comes back on, the activity restarts
 * itself with an "rsc" extra so that onStart taps Activate again. A granted permission result also
 * taps Activate again. A partial wake lock is taken in onCreate and released in onStop, together
 * with the session and the database helper.
 */
package gmin.app.reservations.dds2.free.sync;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import gmin.app.reservations.dds2.free.R;
import app.absence.DatabaseHelper;
import app.absence.LifecycleHelper;
import app.absence.PermissionHelper;
import app.absence.StorageManager;
import app.absence.ThemeHelper;
import protocol.PacketEncoder;

import java.util.Calendar;

public class BTmainActivity extends ComponentActivity{
    /**
     * Taken in onCreate only when WAKE_LOCK is granted, so it may stay null; onStop releases it.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Alias of this for the anonymous listeners and runnables below, where this would mean the
     * inner object.
     */
    final ComponentActivity activity = this;
    BluetoothSession session;
    /**
     * Created in onCreate on the UI thread and handed to PermissionHelper requests.
     */
    android.os.Handler handler;
    /**
     * Tags the location-settings launch so onActivityResult can tell its result apart.
     */
    final int locationRequestCode = 18932;
    StorageManager settingsStore = null;
    DatabaseHelper dbHelper = null;

    // Connects the session if its socket is ready, otherwise reports a timeout and drops the session
    private void retryBluetooth() {
        // A null session also lands here, so the timeout message shows and the session stays null.
        if(session == null || session.getSocket() == null) {
            ThemeHelper.showMessage(activity, getString(R.string.msgbt_timedout));
            session = null;
            return;
        }
        session.connect(activity);
    }

    // Helper to get permissions
    // Returns true if no permission request had to be started
    private boolean checkPermissions() {
        // The same as !requestPermission(...): true only when PermissionHelper started no request.
        return true != PermissionHelper.requestPermission(activity, handler, 4);
    }

    // Android 10 (API 29) requires the location service to be active
    private boolean ensureLocationEnabled() {
        // Before Android 10 this returns false, so the caller goes on without a location check.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q)
            return false;
        boolean enabled = LocationManagerCompat.isLocationEnabled((android.location.LocationManager)getSystemService(LOCATION_SERVICE));
        if(!enabled) {
            ThemeHelper.showDialog(activity, null, getString(R.string.msgnotice_locationrequired), new android.os.Handler.Callback(){
                @Override
                public boolean handleMessage(Message msg) {
                    // The dialog is expected to report its choice in arg1, and only 1 opens the
                    // location settings screen; any other answer does nothing more.
                    if(msg.arg1 == 1) {
                        startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), locationRequestCode);
                    }
                    return false;
                }
            });
            // True means the caller must stop, since the flow resumes only through
            // onActivityResult.
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == locationRequestCode) {
            boolean enabled = LocationManagerCompat.isLocationEnabled((android.location.LocationManager)getSystemService(LOCATION_SERVICE));
            // If location is still off, the activity ends with RESULT_CANCELED and is not
            // restarted.
            if(enabled == false) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            // Get a new activity and destroy the current one
            android.os.Handler h = new android.os.Handler();
            // After 400 ms a fresh instance replaces this one. Example: on Android 10 with
            // location off, a tap on Activate shows the dialog, the user enables location in
            // settings, and back here the new instance starts with rsc=1, so onStart taps Activate
            // and ensureLocationEnabled now returns false.
            h.postDelayed(new Runnable(){
                @Override
                public void run() {
                    Intent restartIntent = new Intent(activity, activity.getClass());
                    // Any rsc value above -1 makes onStart of the new instance call Activate.
                    restartIntent.putExtra("rsc", 1);
                    activity.setResult(RESULT_OK);
                    activity.finish();

                    activity.startActivity(restartIntent);
                    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }, 400);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Update theme
        ThemeHelper.styleToolbar(activity, R.id.toolBar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set theme
        ThemeHelper.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bt_info);
        ThemeHelper.styleToolbar(activity, R.id.toolBar);
        LifecycleHelper.attach(activity);

        settingsStore = new StorageManager(this.getApplicationContext());
        dbHelper = new DatabaseHelper(this.getApplicationContext());
        handler = new android.os.Handler();

        // Without the wake-lock permission setup stops here: no wake lock is taken and neither
        // button gets a click listener.
        if(checkSelfPermission(Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        PowerManager mgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
        wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dds2:lt:WL7A43k93aBT");

        if(wakeLock != null) {
            try {
                wakeLock.acquire();
            }
            catch (Exception e) {
                // Ignored
            }
        }

        // The session field is only set by the Activate listener, so it is still null here and the
        // button starts with the prepare label.
        if(session == null || session.adapter == null) {
            Button bt = findViewById(R.id.btnActivate);
            bt.setText(getString(R.string.txt_bt_prepare));
        }

        findViewById(R.id.btnActivate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(true == ensureLocationEnabled()) {
                    // Continued from onActivityResult
                    return;
                }
                // If a permission request was started, onRequestPermissionsResult taps this button
                // again once it is granted.
                if(checkPermissions()) {
                    if(session == null || session.adapter == null) {
                        session = new BluetoothSession(activity, dbHelper, settingsStore);
                    }
                    // If the adapter is off, the tap does nothing more.
                    if(session.adapter.isEnabled()) {
                        retryBluetooth();
                    }
                }
            }
        });

        // Handle tests
        findViewById(R.id.btnTestConnected).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(session == null) {
                    return;
                }
                // Without a connection the tap starts a scan and sends nothing.
                if(session.isConnected() == false) {
                    session.startScan();
                    return;
                }
                // If a permission request had to be started, nothing is sent on this tap.
                if(true == PermissionHelper.requestPermission(activity, handler, 1)) {
                    return;
                }

                Calendar.getInstance();
                // A nine-byte buffer that PacketEncoder fills with type 2 and the fixed long
                // before the session sends it.
                byte packet[] = new byte[9];
                PacketEncoder.putType((byte)2, packet);
                PacketEncoder.putLong(81139050L, packet);
                session.sendPacket(packet);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs after every resume, so a missing BLUETOOTH_SCAN grant starts the request with the
        // same code 4 as checkPermissions.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermission(activity, handler, 4);
            return;
        }

        // The resync label appears only when the session has a socket and the adapter is on and
        // both connectable and discoverable.
        if(session != null && session.getSocket() != null && session.adapter.isEnabled() && session.adapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            // Update state information
            Button bt = findViewById(R.id.btnActivate);
            bt.setText(getString(R.string.text_resync));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // After a denial only a message shows; after a grant, Activate is tapped again to continue
        // where the permission check stopped.
        if(PermissionHelper.handleResult(this, new android.os.Handler(), requestCode, permissions, grantResults) != PackageManager.PERMISSION_GRANTED) {
            ThemeHelper.showMessage(activity, getResources().getString(R.string.msgbt_no_permission));
            return;
        }
        // Re-start method to resume
        findViewById(R.id.btnActivate).callOnClick();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // -1 is the default when no extra is present, so only the relaunch from onActivityResult
        // taps Activate here.
        int rsc = getIntent().getIntExtra("rsc", -1);
        if (rsc > -1) {
            findViewById(R.id.btnActivate).callOnClick();
            return;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(session != null) {
            // The session is stopped but the field is kept, so a later tap on Activate reuses it
            // if its adapter is set.
            session.stop(this, false);
        }
        // Any exception from release is swallowed, so onStop always goes on to close the database
        // helper and detach.
        if(wakeLock != null) {
            try {
                wakeLock.release();
            }
            catch(Exception e) {
                // Ignored
            }
        }
        if(dbHelper != null)
            dbHelper.close();

        LifecycleHelper.detach(activity);
    }
}
