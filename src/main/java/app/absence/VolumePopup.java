/*
 * Shows a popup with a volume slider; each move plays a ringtone at the new level and updates a
 * percentage title. When the popup is dismissed, the last level is sent to the caller's callback
 * as arg1 of a message. State lives in static fields set by show, so the listener and dismiss
 * handler act on the popup opened last.
 */
package app.absence;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import app.sms.reminder.RingtonePlayer;
import gmin.app.reservations.dds2.free.R;
import popup.PopupBuilder;

public abstract class VolumePopup {

    private static View popupView;
    private static PopupBuilder popup;
    static Activity activity;
    static DatabaseHelper dbHelper;
    static int volume;
    static String label;
    static RingtonePlayer player;

    /**
     * Relies on show having set the static fields first; progress 7 of a max of 15 gives a title
     * of 46 % through integer division.
     */
    static class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            volume = progress;
            player.play(volume, label);
            popup.setTitle(activity.getString(R.string.volume) + "   " + progress * 100 / seekBar.getMax() + " %");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    static VolumeSeekListener seekListener = new VolumeSeekListener();

    /**
     * The Handler takes the current thread's looper, so the message reaches callback on that
     * thread; the result is always true.
     */
    public static boolean sendVolumeMessage(Handler.Callback callback) {
        Handler handler = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = volume;
        handler.sendMessage(msg);
        return true;
    }

    public static void show(Activity activity, View view, DatabaseHelper dbHelper, int volume, String label, Handler.Callback callback) {
        VolumePopup.activity = activity;
        VolumePopup.dbHelper = dbHelper;
        VolumePopup.volume = volume;
        VolumePopup.label = label;
        VolumePopup.player = new RingtonePlayer(activity);
        popup = new PopupBuilder();
        popup.inflate(activity, R.layout.volume);
        popupView = popup.getView();
        PopupWindow window = popup.getPopupWindow();
        AudioManager audioManager = (AudioManager) VolumePopup.activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        SeekBar volumeSeekBar = popupView.findViewById(R.id.messageWindow_volumeSeekBar);
        // The slider's range is the device's music stream volume steps.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(volume);
        volumeSeekBar.setOnSeekBarChangeListener(seekListener);

        popup.setTitle(activity.getString(R.string.volume) + "   " + volume * 100 / volumeSeekBar.getMax() + " %");

        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                sendVolumeMessage(callback);
            }
        });
        popup.show(activity, view, ThemeHelper.getThemeIndex(activity));
    }
}
