/*
 * Each start reads the reservation by id and puts the service in the foreground with a
 * notification whose id is the reservation id. It then looks up the ringtone and volume through
 * StorageManager and hands both to a single RingtonePlayer kept across starts. A start with no
 * intent or an unknown id stops only that start and plays nothing. Every start returns
 * START_NOT_STICKY, so the system does not recreate the service after killing it.
 */
package gmin.app.reservations.dds2.free.rmd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import java.util.Calendar;

import app.absence.AppointmentNotifier;
import app.absence.AppointmentQuery;
import app.absence.DatabaseHelper;
import app.absence.DateFormatter;
import app.absence.ServiceQuery;
import app.absence.StorageManager;
import app.sms.reminder.RingtonePlayer;
import gmin.app.reservations.dds2.free.R;

/**
 * The reminder of a reservation, started by the alarm AppointmentNotifier sets, with the
 * reservation id in the extra "id". It shows the reservation in a notification and plays the
 * ringtone chosen in the settings at the chosen volume, as the settings' volume preview plays it.
 * It runs until reset stops it; the app does so when it opens, which a tap on the notification
 * does.
 */
public class AlarmAudioService extends Service {

    private static final String CHANNEL_ID = "reminders";

    /**
     * Created on the first start and reused, so a later reminder plays through the same player.
     */
    private RingtonePlayer player;

    /** Stops the reminder, with its notification. */
    public static void reset(Context context) {
        context.stopService(new Intent(context, AlarmAudioService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives id -1 and takes the same path as an unknown id.
        long id = intent == null ? -1 : intent.getLongExtra("id", -1);
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        ContentValues values = AppointmentQuery.getById(id, this, dbHelper);
        if (values == null) {
            dbHelper.close();
            // stopSelf(startId) stops the service only when no later start is pending, so a
            // reminder already playing keeps going.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The notification id is the reservation id cast to int, so a new start for the same
        // reservation replaces its own notification.
        startForeground((int) id, buildNotification(values, dbHelper));
        dbHelper.close();

        String ringtone = StorageManager.lookupValue(this, getString(R.string.settingsValname5));
        // An unset or empty setting falls back to the system's default notification sound.
        if (ringtone == null || ringtone.isEmpty()) {
            ringtone = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
        }
        int volume = 5;
        try {
            // parseInt also throws NumberFormatException for null, so a missing or non-numeric
            // setting keeps 5.
            volume = Integer.parseInt(StorageManager.lookupValue(this, getString(R.string.settingsValname6)));
        } catch (NumberFormatException e) {
            // the seeded default
        }
        if (player == null) {
            player = new RingtonePlayer(this);
        }
        player.play(volume, ringtone);
        return START_NOT_STICKY;
    }

    /**
     * Title: the start time and the service; text: the customers, else the reservation's title.
     * A tap opens the app.
     */
    private Notification buildNotification(ContentValues values, DatabaseHelper dbHelper) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(values.getAsLong(getString(R.string.appointment_start)));
        String title = DateFormatter.formatTime(this, start);
        ContentValues service = ServiceQuery.getService(values.getAsLong(getString(R.string.appointment_service)), this, dbHelper);
        if (service != null) {
            // The service name follows the formatted time after two spaces.
            title += "  " + service.getAsString(getString(R.string.tag_tablecolumn_servicename_key));
        }
        String text = AppointmentNotifier.resolveText(this, dbHelper, values.getAsString(getString(R.string.appointment_sharedUserIds)));
        if (text.isEmpty()) {
            text = values.getAsString(getString(R.string.dex_title));
        }

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not create a second one, so this can
            // run on every start.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.rmd_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            // The service plays the sound itself.
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(start.getTimeInMillis());
        // Without a launch intent the notification has no tap action.
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) {
            // FLAG_UPDATE_CURRENT reuses the single request code 0; FLAG_IMMUTABLE keeps the
            // intent from being changed by the receiver.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
