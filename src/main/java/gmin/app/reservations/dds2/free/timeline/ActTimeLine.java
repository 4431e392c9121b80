/*
 * Shows a customer's history. The id from the intent picks the name shown in the header and the
 * records RsvRecords returns. loadTimeline gives those records to a new TimelineAdapter each time
 * it runs. The helper opened in onCreate is closed in onDestroy.
 */
package gmin.app.reservations.dds2.free.timeline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.absence.AppointmentNotifier;
import app.absence.DatabaseHelper;
import app.absence.RsvRecords;
import app.absence.ThemeHelper;
import app.timeline.rsv.TimelineAdapter;
import gmin.app.reservations.dds2.free.R;

/**
 * A customer's history (extra "pi", the customer id): the records of the closed tasks and
 * reservations, latest first, in TimelineAdapter. A record edited in ActEditHistoryEntry
 * (request 9301) is shown again when it returns.
 */
public class ActTimeLine extends Activity {

    private DatabaseHelper dbHelper;
    private long personId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.timeline_customer);
        dbHelper = new DatabaseHelper(getApplicationContext());

        personId = getIntent().getLongExtra("pi", -1);
        // With no id the header keeps the layout's text, but the timeline is still loaded for -1.
        if (personId != -1)
            ((TextView) findViewById(R.id.timeline_name)).setText(AppointmentNotifier.getField(this, dbHelper, personId, 2));
        ((RecyclerView) findViewById(R.id.timeline_list)).setLayoutManager(new LinearLayoutManager(this));
        loadTimeline();
    }

    /**
     * A new adapter is built from a fresh read each time, rather than the old one being updated.
     */
    private void loadTimeline() {
        ((RecyclerView) findViewById(R.id.timeline_list)).setAdapter(
                new TimelineAdapter(this, dbHelper, RsvRecords.getTimeline(personId, this, dbHelper)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled edit leaves the list as it is.
        if (requestCode == 9301 && resultCode == RESULT_OK)
            loadTimeline();
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null)
            dbHelper.close();
        super.onDestroy();
    }
}
