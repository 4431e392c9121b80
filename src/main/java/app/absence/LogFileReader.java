/*
 * Reads a log file and returns its text behind a one-line header naming where it lives. The
 * directory comes from the saved settings under a resource-named key. With no settings, or with no
 * such key, the result is an empty string rather than the header alone.
 */
package app.absence;

import android.app.Activity;
import android.content.ContentValues;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public abstract class LogFileReader {
    public static String readLogFile(Activity context, StorageManager storageManager, DatabaseHelper databaseHelper) {
        ContentValues options = StorageManager.readSettings(context);
        if (options == null)
            return "";
        String logDir = options.getAsString(context.getResources().getString(2131689633));
        if (logDir == null)
            return "";

        String header = "";
        header += context.getResources().getString(2131690217) + ":  ";
        // Only the header drops "/mnt" from the path; the file itself is opened with the unaltered
        // path.
        header += logDir.replace("/mnt", "") + "/" + context.getResources().getString(2131690733) + "\n\n";

        String logText = header;
        try {

            // A missing or unreadable file lands in the catch below, so the caller still gets at
            // least the header.
            FileInputStream fileInputStream = new FileInputStream(logDir + '/' + context.getResources().getString(2131690733));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                // Each tab becomes six spaces and each line gets a newline, so the text also ends
                // with one.
                logText += line.replace("\t", "      ") + "\n";
            }

            bufferedReader.close();
            fileInputStream.close();
        } catch (Exception ignored) {
            // keep whatever was read before the failure
        }
        return logText;
    }

}
