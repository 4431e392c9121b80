/*
 * Starts the ads SDK once per screen and records how far the start has got in one volatile status
 * shared between the caller's thread and the handler's thread. execute sets the status to 0 before
 * calling MobileAds.initialize, and the completion callback moves it to 1 only through a Runnable
 * posted to the handler. pause and resume let a screen drop a start that is still running and ask
 * for it again; calling execute twice while the status is 0 or 1 does nothing.
 */
package app.absence;

import android.app.Activity;
import android.os.Handler;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Starts the ads service in the background for a screen of an app that is not ad-free. The
 * status code is -1 before the start (or after a pause), 0 while the service starts and 1 once
 * it is ready; the main screen's back key waits while it is 0.
 */
public class BackgroundSyncTask {

    private final Activity activity;
    private final Handler handler;
    /**
     * Volatile so that a change made on the handler's thread is seen by getStatusCode on any other
     * thread.
     */
    private volatile int statusCode = -1;

    public BackgroundSyncTask(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    /** Starts the service unless it is starting or ready; readiness is set on the handler. */
    public void execute() {
        if (statusCode != -1) {
            return;
        }
        // Set before initialize is called, so a second execute that arrives before the callback
        // returns at the check above instead of starting again.
        statusCode = 0;
        MobileAds.initialize(activity.getApplicationContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // The SDK's callback thread never writes the status itself; the change to 1 runs
                // wherever the given handler's looper runs.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // a start dropped by pause stays dropped
                        if (statusCode == 0) {
                            statusCode = 1;
                        }
                    }
                });
            }
        });
    }

    /** Stops waiting for a start that has not finished. */
    public void pause() {
        // A ready status of 1 is left alone, so pausing after the start has finished does not
        // force a second start on resume.
        if (statusCode == 0) {
            statusCode = -1;
        }
    }

    /** Starts again unless the service is ready. */
    public void resume() {
        execute();
    }

    public int getStatusCode() {
        return statusCode;
    }
}
