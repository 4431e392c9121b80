/*
 * Follows a reminder from database rows to sound. The test inserts a customer and a reservation
 * one day ahead with an alarm offset, asks AppointmentNotifier to schedule the alarm, fires the
 * scheduled PendingIntent and checks that it starts AlarmAudioService. The service is then built
 * from that same intent. The test checks the foreground notification text and that the music
 * stream volume is given back after each alert, then stops the service with reset.
 */
package gmin.app.reservations.dds2.free.rmd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import app.absence.AppointmentNotifier;
import app.absence.AppointmentQuery;
import app.absence.DatabaseHelper;
import gmin.app.reservations.dds2.free.R;

/** The alarm set for a reservation starts the reminder, which shows the reservation. */
@RunWith(RobolectricTestRunner.class)
public class AlarmAudioServiceTest {

    @Test
    public void reminderAlarmShowsReservation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = new DatabaseHelper(app);
        ContentValues customer = new ContentValues();
        customer.put(app.getString(R.string.CustomerFirstname), "Ann");
        customer.put(app.getString(R.string.CustomerLastname), "Lee");
        long customerId = db.getWritableDatabase().insert(app.getString(R.string.tbl_nm_person_crd), null, customer);
        ContentValues reservation = new ContentValues();
        reservation.put(app.getString(R.string.appointment_start), System.currentTimeMillis() + 86400000L);
        reservation.put(app.getString(R.string.appointment_durationMillis), 3600000L);
        // The shared user ids column holds the customer row id as text; the notification text is
        // built from that customer's first and last name.
        reservation.put(app.getString(R.string.appointment_sharedUserIds), String.valueOf(customerId));
        reservation.put(app.getString(R.string.conf_alarm_offset_colname), 2);
        long id = AppointmentQuery.insert(reservation, app, db);

        AppointmentNotifier.checkAlarm(id, app, db);
        // Sending the scheduled alarm's operation makes the alarm fire; its started service is
        // read on the next line.
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmAudioService.class.getName(), started.getComponent().getClassName());

        // a one-second alert at the set volume gives the music volume back when it ends
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(Settings.System.DEFAULT_NOTIFICATION_URI.toString())),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // startCommand(0, 1) delivers the alarm's intent with start id 1; the later direct call
        // uses id 2.
        AlarmAudioService service = Robolectric.buildService(AlarmAudioService.class, started).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Ann Lee", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Two seconds of main-looper time let the one-second playback finish and its completion
        // handling restore the volume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // the user turns the music up; the next alert gives back that volume
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        // The volume to give back is read at each alert, not once when the service is created:
        // after the user sets 8, the second alert restores 8, not 3.
        service.onStartCommand(started, 0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // reset must stop the service, which the shadow records as a stopped-service intent.
        AlarmAudioService.reset(app);
        assertEquals(AlarmAudioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        db.close();
    }
}
