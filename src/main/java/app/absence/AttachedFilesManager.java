package app.absence;

import android.content.Context;

import java.util.ArrayList;

import app.model.ServiceSelection;

/**
 * The priced service lines of a reservation, one per service of its selection
 * ("id:quantity:price,..."), priced by ClosingCommentLoader, then the total line.
 */
public class AttachedFilesManager {

    public ArrayList<AttachedFile> getAttachedFiles(Context context, DatabaseHelper dbHelper, String selection,
                                                    Long durationMillis, Integer adults, Integer children) {
        ArrayList<AttachedFile> files = new ArrayList<AttachedFile>();
        ClosingCommentLoader loader = new ClosingCommentLoader();
        double total = 0;
        for (ServiceSelection entry : AppointmentQuery.parseServiceSelection(selection)) {
            // A selection of this one service gives its line, then the total; a service that no
            // longer exists gives the total alone.
            ArrayList<ClosingRecord> lines = loader.computeClosingSums(context, dbHelper,
                    entry.getServiceId() + ":" + entry.getQuantity() + ":" + entry.getPrice(),
                    durationMillis, adults, children);
            if (lines.size() < 2)
                continue;
            files.add(new AttachedFile(entry.getServiceId(), lines.get(0).getLabel(), entry.getQuantity(), lines.get(0).getAmount()));
            total += lines.get(0).getAmount();
        }
        files.add(new AttachedFile(-1, ClosingRecord.SUMMARY, 0, total));
        return files;
    }
}
