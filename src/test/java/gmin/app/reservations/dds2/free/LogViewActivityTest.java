/*
 * Checks that the log viewer reached from the settings help dialog shows the log file of the
 * configured storage folder. The test writes a log file into a temporary directory and stores that
 * directory under db_key_storage with StorageManager. It then clicks from settings to the help
 * dialog's neutral button and launches LogViewActivity with the intent that click started. The
 * assertion pins the exact header and body text, including how a tab in the file is rendered.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;

import app.absence.StorageManager;

@RunWith(RobolectricTestRunner.class)
public class LogViewActivityTest {

    /**
     * TemporaryFolder gives each run an empty directory and removes it afterwards, so the written
     * log never carries over between runs.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void showsTheLogFileOfTheStorageFolder() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The folder sits at root + "mnt/data", but the expected header below uses root +
        // "/data/". The viewer is therefore expected to leave out the "/mnt" segment.
        File dir = new File(folder.getRoot(), "mnt/data");
        dir.mkdirs();
        FileWriter writer = new FileWriter(new File(dir, ctx.getString(R.string.log_file_name)));
        // The tab after "08:00" is expected to show as six spaces in the view.
        writer.write("08:00\tstarted\nbackup done\n");
        writer.close();
        new StorageManager(ctx).setValue(ctx.getString(R.string.db_key_storage), dir.getPath());

        // settings -> help -> the log button
        AppConfigActivity settings = Robolectric.buildActivity(AppConfigActivity.class).setup().get();
        settings.findViewById(R.id.captionButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling after the dialog click lets posted work start the viewer before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(LogViewActivity.class.getName(), started.getComponent().getClassName());
        LogViewActivity activity = Robolectric.buildActivity(LogViewActivity.class, started).setup().get();

        // the header shows the path without "/mnt"
        assertEquals(ctx.getString(R.string.label_log_file) + ":  " + folder.getRoot().getPath() + "/data/"
                        + ctx.getString(R.string.log_file_name) + "\n\n08:00      started\nbackup done\n",
                ((TextView) activity.findViewById(R.id.txtView_Log)).getText().toString());
    }
}
