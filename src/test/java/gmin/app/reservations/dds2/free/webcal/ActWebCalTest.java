/*
 * Robolectric tests that the ActWebCal switch only takes effect once the no-ads product is bought.
 * Once the switch is on, a pending GDG sync must reach a local WebCalServer through
 * ConnMonitorSrvc. BillingClient's test flag fakes the purchase, and tearDown clears it so it does
 * not leak into the other test.
 */
package gmin.app.reservations.dds2.free.webcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.absence.NetworkChecker;
import app.absence.SyncState;
import billing.BillingClient;
import gmin.app.reservations.dds2.free.ConnMonitorSrvc;
import gmin.app.reservations.dds2.free.R;
import webcal.server.WebCalServer;

/** The web calendar, behind the ad-free purchase. */
@RunWith(RobolectricTestRunner.class)
public class ActWebCalTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        BillingClient.setPurchasedForTest(NetworkChecker.NO_ADS_PRODUCT, false);
    }

    /** Turns the web calendar on or off in its screen; true when the switch could be used. */
    private boolean switchWebCal(boolean on) {
        // A fresh screen is built on each call. The checkbox is set even when disabled, so the
        // result reads the enabled state and the purchase notice, not the checked state.
        ActWebCal screen = Robolectric.buildActivity(ActWebCal.class).setup().get();
        CheckBox enabled = screen.findViewById(R.id.webcal_enabled);
        enabled.setChecked(on);
        screen.findViewById(R.id.webcal_ok).performClick();
        assertTrue(screen.isFinishing());
        return enabled.isEnabled() && screen.findViewById(R.id.webcal_purchase_notice).getVisibility() == View.GONE;
    }

    @Test
    public void paidWebCalendarSendsPendingChange() throws Exception {
        BillingClient.setPurchasedForTest(NetworkChecker.NO_ADS_PRODUCT, true);
        assertTrue(switchWebCal(true));
        assertTrue(SrvcWebCal.isWebCalEnabled(app));
        // Port 0 lets the system choose a free port; getPort reports it, and the address is saved
        // under webcal_server_key.
        WebCalServer server = new WebCalServer(0);
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.webcal_server_key), "http://localhost:" + server.getPort() + "/").commit();

        // Records a GDG sync one second in the past, which leaves a sync pending.
        new SyncState().recordSync(app, System.currentTimeMillis() - 1000, SyncState.DATABASE_GDG);
        assertTrue(SyncState.isGdgSyncPending(app));
        // Idling lets the pending change start ConnMonitorSrvc. Robolectric only records started
        // services, so the test builds and starts that service itself.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ConnMonitorSrvc.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(ConnMonitorSrvc.class, start).create().startCommand(0, 1);
        // Polls up to 100 × 50 ms = 5 seconds for the send, since it runs off the test thread.
        for (int wait = 0; wait < 100 && SyncState.isGdgSyncPending(app); wait++) {
            Thread.sleep(50);
        }
        assertFalse(SyncState.isGdgSyncPending(app));
        // The first request received must be a "/gdg {" body that names the dex_table table.
        assertTrue(server.getReceived().get(0).startsWith("/gdg {"));
        assertTrue(server.getReceived().get(0).contains("\"" + app.getString(R.string.dex_table) + "\""));
        server.close();

        assertTrue(switchWebCal(false));
        assertFalse(SrvcWebCal.isWebCalEnabled(app));
    }

    @Test
    public void unpaidWebCalendarStaysOff() {
        // Without the purchase the switch is refused, and the calendar stays off.
        assertFalse(switchWebCal(true));
        assertFalse(SrvcWebCal.isWebCalEnabled(app));
        new SyncState().recordSync(app, System.currentTimeMillis(), SyncState.DATABASE_GDG);
        shadowOf(Looper.getMainLooper()).idle();
        // A recorded sync then starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
