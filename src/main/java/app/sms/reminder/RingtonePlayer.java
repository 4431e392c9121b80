/*
 * Plays one alert sound through a shared MediaPlayer after forcing the music stream to a given
 * volume, and puts the earlier volume back once playback ends or fails. play() records the prior
 * level in savedVolume, and both its exception branch and the completion listener restore that
 * level and set the field back to -1. Each play resets the player first, and the listener resets
 * it again after playback.
 */
package app.sms.reminder;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

public class RingtonePlayer {
    Context context;
    /**
     * Created once in the constructor and reused by every play call.
     */
    MediaPlayer player = null;
    int streamType = AudioManager.STREAM_ALARM;

    /**
     * -1 means no level is held; any other value is owed back to the music stream.
     */
    int savedVolume = -1;

    public RingtonePlayer(Context ctx)
    {
        context=ctx;
        player = new MediaPlayer();
    }

    public void play(int new_volume, String alert)
    {
        if (null==alert) return;

        Uri alert_uri = Uri.parse(alert);

        // reset returns the player to its idle state, which setDataSource requires, so a later
        // play can load a new source.
        player.reset();
        player.setOnCompletionListener(completionListener);

        AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        // Only the first saved volume is kept until it is restored, so repeated plays restore the
        // user's level rather than an earlier override.
        if (savedVolume == -1) {
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        try {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, new_volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

            player.setDataSource(context, alert_uri);
            player.prepare();
            player.start();

        } catch (Exception ex) {
            // An exception from setDataSource, prepare or start means playback never began, so the
            // level is restored here rather than by the listener.
            if (savedVolume != -1) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                savedVolume = -1;
            }
        }
    }

    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (savedVolume != -1) {
                AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                savedVolume = -1;
            }
            // Resetting after completion leaves the player idle for the next play call.
            player.reset();
        }
    };
}
