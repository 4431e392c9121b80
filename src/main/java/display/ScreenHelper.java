/*
 * Reads the width in pixels from the display metrics of the activity's resources.
 */
package display;

import android.app.Activity;

/**
 * Screen measures.
 */
public class ScreenHelper {

    /** The width of the screen in pixels. */
    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }
}
