/*
 * Runs as a smoke test, not an assertion test. It asks the package manager for the manifest's
 * launch intent, builds that activity with the intent and prints the date label, column header,
 * row, block and unplaced containers of the main screen. It fails only if launching throws or a
 * looked-up view is missing or has the wrong type.
 */
package gmin.app.reservations.dds2.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: resolves the launcher activity of the manifest as Android does, starts it under
 * Robolectric and prints what the main screen shows. Run with
 * {@code mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // the grid is loaded by an AsyncTask: run it at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        // Class.forName plus asSubclass throws if the launcher component is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idling the main looper runs posted work, such as delivery of the AsyncTask's result,
        // before the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Launcher: " + launcher.getName());
        System.out.println("Date: " + text(activity, R.id.wallpaper_button) + "   " + text(activity, R.id.resourceSelectEditText));
        System.out.println("Columns: " + texts(activity.findViewById(R.id.date_row)));
        System.out.println("Rows: " + texts(activity.findViewById(R.id.grid_schedule_view_row_container_layout)));
        System.out.println("Blocks: " + texts(activity.findViewById(R.id.rootTable)));
        System.out.println("Not placed: " + texts(activity.findViewById(R.id.linearLayout_not_registered)));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The non-empty texts of the text views in the group, joined by " | ". */
    private static String texts(View view) {
        // Only direct children are read, and only TextViews with text. Nested groups and empty
        // labels are skipped, and newlines become spaces so each entry stays on one printed line.
        // A view that is not a ViewGroup throws ClassCastException.
        StringBuilder out = new StringBuilder();
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().length() > 0) {
                if (out.length() > 0) out.append(" | ");
                out.append(((TextView) child).getText().toString().replace('\n', ' '));
            }
        }
        return out.toString();
    }
}
