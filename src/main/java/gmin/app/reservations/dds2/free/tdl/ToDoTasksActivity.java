/*
 * Holds one in-memory list of ScheduleEntry. loadTasks refills it from TaskDao for the current
 * kind filter and hands it, with the range mode, to a new TaskListAdapter. The two spinners change
 * rangeMode and appntFilter and reload only when the position really changes. The refresh view, a
 * result from the add screen and a return from a reservation screen reload it too. The report
 * button passes the same list, both filters and rangeEnd to HtmlReportWriter, so the report
 * matches the list on screen.
 */
package gmin.app.reservations.dds2.free.tdl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;

import app.absence.DatabaseHelper;
import app.absence.TaskDao;
import app.absence.ThemeHelper;
import app.report.HtmlReportWriter;
import app.tasks.list.ScheduleEntry;
import app.tasks.list.TaskListAdapter;
import gmin.app.reservations.dds2.free.R;

/**
 * The to-do list: the tasks and the reservation tasks in TaskListAdapter, filtered by a day range
 * and by kind, with the to-do report and the screen that adds a task.
 */
public class ToDoTasksActivity extends Activity {

    private DatabaseHelper dbHelper;
    /**
     * The adapter and the report share this list, so loadTasks clears and refills it instead of
     * replacing it.
     */
    private final ArrayList<ScheduleEntry> items = new ArrayList<ScheduleEntry>();
    /** TaskListAdapter's rangeMode: 0 all, 1 today, 2 one day, 3 seven days, 4 31 days either way. */
    private int rangeMode = 0;
    /** 0 all, 1 only tasks of a reservation, 2 only plain tasks. */
    private int appntFilter = 0;

    /**
     * The label of a day range, as listed by the range filter and printed in the to-do report.
     */
    public static String getFilterLabel(int filter, Activity activity) {
        // The default branch covers 0 and any value outside 1 to 4.
        switch (filter) {
            case 1:
                return activity.getString(R.string.tdl_range_today);
            case 2:
                return activity.getString(R.string.tdl_range_1);
            case 3:
                return activity.getString(R.string.tdl_range_7);
            case 4:
                return activity.getString(R.string.tdl_range_31);
            default:
                return activity.getString(R.string.tdl_range_all);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tdl_tasks);
        dbHelper = new DatabaseHelper(getApplicationContext());
        ((RecyclerView) findViewById(R.id.tdl_list)).setLayoutManager(new LinearLayoutManager(this));

        // The labels are made in rangeMode order, so a spinner position is the mode itself.
        String[] ranges = new String[5];
        for (int i = 0; i < ranges.length; i++)
            ranges[i] = getFilterLabel(i, this);
        Spinner rangeSpinner = findViewById(R.id.tdl_range);
        rangeSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, ranges));
        rangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A Spinner reports its first selection, position 0, after layout; this check
                // skips that reload, since onCreate already loads.
                if (rangeMode == position)
                    return;
                rangeMode = position;
                loadTasks();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The order matches appntFilter: 0 all, 1 reservation tasks, 2 plain tasks.
        String[] kinds = {getString(R.string.tdl_kind_all), getString(R.string.tdl_kind_appointments), getString(R.string.tdl_kind_tasks)};
        Spinner kindSpinner = findViewById(R.id.tdl_kind);
        kindSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, kinds));
        kindSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (appntFilter == position)
                    return;
                appntFilter = position;
                loadTasks();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // TaskListAdapter clicks this view after it deleted a task.
        findViewById(R.id.tdl_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTasks();
            }
        });
        findViewById(R.id.tdl_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ToDoTasksActivity.this, CreateTaskActivity.class);
                // Long literals, so the getLongExtra calls in CreateTaskActivity find them.
                intent.putExtra("td", -1L);
                intent.putExtra("rd", -1L);
                intent.putExtra("sd", System.currentTimeMillis());
                // onActivityResult reloads for this code.
                startActivityForResult(intent, 23042);
            }
        });
        findViewById(R.id.tdl_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HtmlReportWriter.exportToDoReport(items, appntFilter, rangeMode, 0, rangeEnd(), ToDoTasksActivity.this, dbHelper);
            }
        });
        loadTasks();
    }

    /**
     * The end of the chosen range: today, or one, seven or 31 days on, at 23:59:59.
     */
    private long rangeEnd() {
        // Indexed by rangeMode; the -1 of mode 0 means no end. For example mode 3 gives seven days
        // from now at 23:59:59, and mode 1 gives today at 23:59:59.
        int[] days = {-1, 0, 1, 7, 31};
        if (days[rangeMode] < 0)
            return Long.MAX_VALUE;
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, days[rangeMode]);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        return cal.getTimeInMillis();
    }

    /**
     * Reads the tasks again into the list the adapter shares.
     */
    private void loadTasks() {
        items.clear();
        // Only the kind filter is applied in the query; the day range is passed on to the adapter.
        items.addAll(TaskDao.getEntries(appntFilter, this, dbHelper));
        ((RecyclerView) findViewById(R.id.tdl_list)).setAdapter(new TaskListAdapter(this, dbHelper, items, appntFilter, rangeMode, 0));
    }

    /**
     * Reloads for either request code whatever the result code, so a cancelled edit also reloads.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 23042: a task was edited here; 23047: TaskListAdapter opened a reservation.
        if (requestCode == 23042 || requestCode == 23047)
            loadTasks();
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null)
            dbHelper.close();
        super.onDestroy();
    }
}
