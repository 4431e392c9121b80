/*
 * The screen works on one list field, items, which search rebuilds through AppointmentHelper and
 * hands to a new AppointmentListAdapter together with the search text, so every search drops the
 * ticks and the selection mode. The mode is fixed in onCreate, where a customer id overrides the m
 * extra. Delete, the highlight switches and the export all act on the adapter or the items left by
 * the last search. A delete or an edited reservation runs search again, so the list follows the
 * database.
 */
package gmin.app.reservations.dds2.free.srch2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.absence.AppointmentNotifier;
import app.absence.AppointmentQuery;
import app.absence.ConfirmDialog;
import app.absence.DatabaseHelper;
import app.absence.StorageManager;
import app.absence.ThemeHelper;
import app.report.HtmlReportWriter;
import app.schedule.ui.AppointmentHelper;
import app.schedule.ui.AppointmentItem;
import app.schedule.ui.AppointmentListAdapter;
import app.schedule.ui.DialogHelper;
import filter.FilterType;
import gmin.app.reservations.dds2.free.R;

/**
 * The reservation search screen. It lists the reservations from now on (extra "m" =
 * futureSearch), all of them (no extra), or those of one customer (extra "cid", the customer's
 * id); a text typed in the search field narrows the first two to the reservations whose title or
 * notes hold it. The rows come from AppointmentHelper and are shown by AppointmentListAdapter: a
 * tapped row opens its details with the text highlighted (as the switches of
 * DialogHelper.showSettingsDialog say), and its buttons edit the reservation or show its day on
 * the main screen (y, m, d). Ticked rows can be deleted, and the list can be
 * written as the search report. The search modes are shared with the main screen, which starts a
 * future search, and with the search report of HtmlReportWriter.
 */
public class SearchRsv_v2 extends Activity {

    /** Lists the reservations from now on. */
    public static final int futureSearch = 1;
    /** Matches a text in the reservations. */
    public static final int searchByText = 2;
    /** Lists the reservations of one customer card. */
    public static final int searchByPerson = 3;

    /** The request code AppointmentListAdapter opens a reservation for editing with. */
    private static final int REQ_EDIT = 8940;

    private DatabaseHelper dbHelper;
    /**
     * futureSearch, searchByPerson or the raw m extra; with no m it is 0, and search then lists
     * over all time like the all-reservations mode.
     */
    private int searchMode;
    /**
     * -1 unless a customer search was asked for.
     */
    private long customerId;
    /**
     * Set by search, which onCreate calls last, so it exists before any button can be clicked.
     */
    private AppointmentListAdapter adapter;
    /**
     * AppointmentItem rows in the order loadItems returns them; exportReport takes the first and
     * the last as the report's range.
     */
    private ArrayList items = new ArrayList();

    /** Deletes the ticked reservations once the confirmation's OK button is clicked. */
    private final Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only the confirmation's OK key deletes; any other key returns false and deletes
            // nothing.
            if (msg.arg1 != R.id.confirm_default_key) {
                return false;
            }
            // getSelectedIds holds Long ids, cast one by one.
            for (Object id : adapter.getSelectedIds()) {
                AppointmentQuery.deleteAppointment((Long) id, SearchRsv_v2.this, dbHelper);
            }
            // Searching again rebuilds the list without the deleted rows and clears the ticks.
            search();
            return true;
        }
    };

    /** Rebinds the rows once the highlight switches are closed, so open details follow them. */
    private final Handler.Callback highlightCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The same adapter is rebound, so nothing is searched again.
            adapter.notifyDataSetChanged();
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_rsv);
        ThemeHelper.applyFrame(this, R.id.mainLayout);

        dbHelper = new DatabaseHelper(getApplicationContext());
        ((RecyclerView) findViewById(R.id.srch_list)).setLayoutManager(new LinearLayoutManager(this));
        customerId = getIntent().getLongExtra("cid", -1);
        // A cid wins over m, so a customer search ignores the mode extra.
        searchMode = customerId != -1 ? searchByPerson : getIntent().getIntExtra("m", 0);

        TextView title = findViewById(R.id.srch_title);
        // A customer search titles the screen from the customer's record and hides the text box,
        // so searchText stays empty.
        if (searchMode == searchByPerson) {
            title.setText(AppointmentNotifier.getField(this, dbHelper, customerId, 2));
            findViewById(R.id.srch_text_box).setVisibility(View.GONE);
        } else {
            title.setText(searchMode == futureSearch ? R.string.srch_title_future : R.string.srch_title_all);
        }

        findViewById(R.id.srch_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        findViewById(R.id.srch_highlight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showSettingsDialog(SearchRsv_v2.this, highlightCallback, getString(R.string.srch_highlight), v);
            }
        });
        findViewById(R.id.srch_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.toggleSelectionMode();
                // Delete is shown only while selection mode is on.
                findViewById(R.id.srch_delete).setVisibility(adapter.isSelectionMode() ? View.VISIBLE : View.GONE);
            }
        });
        findViewById(R.id.srch_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing ticked the click does nothing, so no confirmation is shown.
                if (!adapter.getSelectedIds().isEmpty()) {
                    ConfirmDialog.showDialog(v, "?", getString(R.string.srch_delete_question), deleteCallback, false);
                }
            }
        });
        findViewById(R.id.srch_export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportReport();
            }
        });

        // The first search also creates the adapter that the select, delete and highlight buttons
        // use.
        search();
    }

    /** The search text, trimmed; empty when searching by customer. */
    private String searchText() {
        // The field is hidden in this mode, so any text left in it is ignored.
        if (searchMode == searchByPerson) {
            return "";
        }
        return ((EditText) findViewById(R.id.srch_text)).getText().toString().trim();
    }

    /**
     * Lists the reservations of the search mode again, as new rows with nothing ticked. A future
     * search starts now; the others cover all time.
     */
    private void search() {
        String text = searchText();
        // Example: a future search started now passes the current millisecond time as the start;
        // the other modes pass -1.
        long from = searchMode == futureSearch ? System.currentTimeMillis() : -1;
        AppointmentHelper helper = new AppointmentHelper();
        if (searchMode == searchByPerson) {
            // The text passed here is always empty, since searchText returns empty for a customer.
            items = helper.loadItems(customerId, FilterType.BY_USER, null, this, dbHelper, null, from, -1, text);
        } else if (!text.isEmpty()) {
            items = helper.loadItems(-9999, FilterType.BY_TEXT, null, this, dbHelper, null, from, -1, text);
        } else {
            // With no text the same id is passed with FilterType.BY_SERVICE and the empty text.
            items = helper.loadItems(-9999, FilterType.BY_SERVICE, null, this, dbHelper, null, from, -1, text);
        }
        // A new adapter each time, given the text so the rows can highlight it.
        adapter = new AppointmentListAdapter(this, dbHelper, items, text);
        ((RecyclerView) findViewById(R.id.srch_list)).setAdapter(adapter);
        findViewById(R.id.srch_empty).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        // The new adapter starts outside selection mode, so Delete is hidden to match.
        findViewById(R.id.srch_delete).setVisibility(View.GONE);
    }

    /**
     * Writes the listed reservations as the search report, over the days from the first to the
     * last of them: by customer, or by the search text (HtmlReportWriter writes a text search only
     * when there is a text). Without rows there is nothing to write.
     */
    private void exportReport() {
        if (items.isEmpty()) {
            return;
        }
        Calendar from = Calendar.getInstance();
        // The range is taken from the first and last rows as listed, so it covers the whole list
        // when the rows come in time order.
        from.setTimeInMillis(((AppointmentItem) items.get(0)).time);
        Calendar to = Calendar.getInstance();
        to.setTimeInMillis(((AppointmentItem) items.get(items.size() - 1)).time);
        // Each end is formatted as -YYYYMMDD, so the name is the base text, the first day, the
        // last day and .html.
        String fileName = getString(R.string.srch_report_file)
                + String.format(Locale.getDefault(), "-%tY%tm%td", from, from, from)
                + String.format(Locale.getDefault(), "-%tY%tm%td", to, to, to) + ".html";
        // customerId is -1 outside a customer search; the mode passed is searchByPerson for a
        // customer and searchByText otherwise, also for a future or all search.
        HtmlReportWriter.exportSearchReport(this, dbHelper, customerId, from, to,
                StorageManager.lookupValue(this, getString(R.string.key_utility_path)), fileName,
                searchText(), searchMode == searchByPerson ? searchByPerson : searchByText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An edited or deleted reservation shows at once.
        if (requestCode == REQ_EDIT && resultCode == RESULT_OK) {
            // search builds a new adapter, so the ticks are cleared after an edit.
            search();
        }
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }
}
