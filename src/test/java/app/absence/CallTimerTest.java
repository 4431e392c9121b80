/*
 * Tests a reservation's work timer through AddReservationActivity. Each test stores a reservation
 * with a timer start and total, opens it, taps the timer area, and reads back the popup's views
 * and the stored columns. The shared fields hold the helper, the activity controller and the
 * latest popup. tearDown dismisses the popup and destroys the activity, and resets the no-ads
 * purchase flag so a paid state set by one test does not reach the next.
 */
package app.absence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import billing.BillingClient;
import gmin.app.reservations.dds2.free.AddReservationActivity;
import gmin.app.reservations.dds2.free.R;

@RunWith(RobolectricTestRunner.class)
public class CallTimerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DatabaseHelper db;
    private ActivityController<AddReservationActivity> controller;
    /**
     * Set by openTimer; tearDown dismisses it without a null check, so every test must call
     * openTimer.
     */
    private PopupWindow popup;

    @Before
    public void setUp() {
        db = new DatabaseHelper(app);
    }

    @After
    public void tearDown() {
        BillingClient.setPurchasedForTest(NetworkChecker.NO_ADS_PRODUCT, false);
        // ends the timer threads of the popup and of the screen
        popup.dismiss();
        controller.destroy();
    }

    /**
     * timerStart goes into G0509 and timerTotal into G0508, both in milliseconds; the reservation
     * itself starts now and lasts one hour.
     */
    private long addReservation(long timerStart, long timerTotal) {
        ContentValues values = new ContentValues();
        values.put(app.getString(R.string.dex_start), System.currentTimeMillis());
        values.put(app.getString(R.string.dex_duration), 3600000L);
        values.put(app.getString(R.string.G0509), timerStart);
        values.put(app.getString(R.string.G0508), timerTotal);
        return AppointmentQuery.insert(values, app, db);
    }

    /** Opens the reservation and its work timer; returns the timer popup's view. */
    private View openTimer(long id) {
        Intent intent = new Intent(app, AddReservationActivity.class).putExtra("appointment_db_id", id);
        controller = Robolectric.buildActivity(AddReservationActivity.class, intent).setup();
        controller.get().findViewById(R.id.layoutTimer).performClick();
        // The latest popup the application saw is taken as the timer's, so it must be the one
        // opened by the click above.
        popup = shadowOf(app).getLatestPopupWindow();
        return popup.getContentView();
    }

    private long stored(long id, int column) {
        return AppointmentQuery.getById(id, app, db).getAsLong(app.getString(column));
    }

    @Test
    public void stopAndStartStoreTheTimerInTheReservation() {
        long start = System.currentTimeMillis() - 120000;
        long id = addReservation(start, 30000);
        View timer = openTimer(id);
        assertEquals(View.VISIBLE, timer.findViewById(R.id.span).getVisibility());

        // The first tap stops a running timer: G0509 drops to 0 and the elapsed time is added to
        // G0508. Started 120 s ago with 30 s stored, the total is at least 150000 and at most
        // 30000 plus the time since start, measured after the tap.
        timer.findViewById(R.id.image).performClick();
        assertEquals(0, stored(id, R.string.G0509));
        long total = stored(id, R.string.G0508);
        assertTrue(total >= 150000 && total <= 30000 + System.currentTimeMillis() - start);

        // The second tap starts the timer again: the new start is at least the test's now (start +
        // 120000), and the total stays as it was.
        timer.findViewById(R.id.image).performClick();
        assertTrue(stored(id, R.string.G0509) >= start + 120000);
        assertEquals(total, stored(id, R.string.G0508));
    }

    @Test
    public void theFreeVersionLocksARunningTimerAfterFiveMinutes() {
        // Six minutes is past the free version's five-minute limit. The timer shows locked, and
        // the click below leaves the stored start unchanged.
        long start = System.currentTimeMillis() - 6 * 60000;
        long id = addReservation(start, 0);
        View timer = openTimer(id);
        assertEquals(View.GONE, timer.findViewById(R.id.span).getVisibility());
        assertEquals(View.VISIBLE, timer.findViewById(R.id.timer_unlock).getVisibility());
        assertFalse(timer.findViewById(R.id.image).isEnabled());
        timer.findViewById(R.id.image).performClick();
        assertEquals(start, stored(id, R.string.G0509));

        // The first screen and popup are closed here because openTimer replaces both fields, and
        // tearDown only ends the last ones.
        popup.dismiss();
        controller.destroy();
        // With the no-ads product marked bought, the same stored start shows the span, and a tap
        // stops the timer.
        BillingClient.setPurchasedForTest(NetworkChecker.NO_ADS_PRODUCT, true);
        timer = openTimer(id);
        assertEquals(View.VISIBLE, timer.findViewById(R.id.span).getVisibility());
        timer.findViewById(R.id.image).performClick();
        assertEquals(0, stored(id, R.string.G0509));
    }

    /** A stopped worker ends even when the display is refreshed with a new one before it wakes. */
    @Test
    public void aStoppedAndRefreshedTimerKeepsOneWorker() throws Exception {
        long id = addReservation(System.currentTimeMillis() - 1000, 0);
        openTimer(id);
        TextView text = new TextView(app);
        Handler handler = new Handler(Looper.getMainLooper());
        // A second TimerDisplay on the same reservation; its updater field exposes the worker
        // thread to wait on.
        TimerDisplay display = new TimerDisplay(controller.get(), db, handler, null, text, id, false);
        Thread old = display.updater;
        // the worker waits for the helper while the screen stops the display and shows it again
        synchronized (db) {
            while (old.getState() != Thread.State.BLOCKED) Thread.sleep(10);
            // Runs only once the old worker is BLOCKED on the helper's monitor held here, so
            // stopping and refreshing both happen before the worker can look at whether it was
            // stopped.
            display.stopUpdater();
            display.refresh(controller.get(), db, handler, null, text, id, false);
        }
        // After the monitor is released, the old worker must end within 3 s. The second
        // stopUpdater ends the worker that refresh started, so no thread outlives the test.
        old.join(3000);
        display.stopUpdater();
        assertFalse(old.isAlive());
    }
}
