/*
 * Asks in an alert dialog whether to delete one file and, once the user confirms, deletes it and
 * notifies the caller through a Handler.
 */
package app.absence;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import java.io.File;

import gmin.app.reservations.dds2.free.R;

/**
 * Offers to delete a file or an empty folder. After a deletion it posts arg1 = 1, so the caller
 * reloads its list; a failed or cancelled deletion posts nothing.
 */
public abstract class FileActionDialog {

    public static void show(Activity activity, final File file, final Handler.Callback callback) {
        new AlertDialog.Builder(activity)
                .setTitle(file.getName())
                .setMessage(activity.getString(R.string.file_action_delete_question))
                .setPositiveButton(activity.getString(R.string.file_action_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // File.delete returns false for a folder that still holds files, so only
                        // files and empty folders are removed; a false result posts nothing.
                        if (file.delete()) {
                            Message message = new Message();
                            message.arg1 = 1;
                            // The Handler uses the looper of the thread running the click, so the
                            // callback runs after this click handler has returned.
                            new Handler(callback).sendMessage(message);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
