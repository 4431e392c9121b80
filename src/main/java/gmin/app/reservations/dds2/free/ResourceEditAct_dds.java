/*
 * Fills a form from a resource row, or with defaults for a new one. A resource can pick a
 * background colour from a strip of generated buttons. The form is written back through
 * ServiceQuery. onCreate sets rowId, separator, color and textColor, the colour buttons change the
 * last two, and save reads all four. Each save also records its time in SyncState.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.absence.AbsenceEntry;
import app.absence.DatabaseHelper;
import app.absence.ServiceQuery;
import app.absence.SyncState;
import app.absence.ThemeHelper;

/**
 * Edits one row of the resource list (a row of the schedule grid), or adds one. Extras: "id" the
 * row (-1 for a new row), "sep" true when the new row is a separator (a group heading). A
 * separator has a name, a description and a position; a resource also has its colour and the
 * children discount. A new row is shown and goes after the last row. Saving returns RESULT_OK.
 */
public class ResourceEditAct_dds extends Activity {

    /** The colours a resource can take; its text is white on each. */
    private static final int[] COLORS = {-16760197, -10065664, -10813412, 0xFF1565C0, 0xFF2E7D32,
            0xFF6A1B9A, 0xFFC62828, 0xFF455A64};

    /**
     * Opened in onCreate and closed in onDestroy.
     */
    private DatabaseHelper database;
    private long rowId;
    private boolean separator;
    /**
     * -1 means no colour, shown as the default row background. A new row keeps it until a colour
     * button is tapped.
     */
    private int color = -1;
    /**
     * An edited row keeps its stored text colour until a colour button resets this to white.
     */
    private int textColor = Color.WHITE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.resource_edit);
        database = new DatabaseHelper(getApplicationContext());

        rowId = getIntent().getLongExtra("id", -1);
        separator = getIntent().getBooleanExtra("sep", false);
        if (rowId != -1) {
            ContentValues row = ServiceQuery.getService(rowId, this, database);
            if (row == null) {
                finish();
                return;
            }
            // For an existing row the stored flag overrides extra "sep"; 1 marks a separator.
            separator = row.getAsInteger(getString(R.string.tag_tablecolumn_servicedeadoff_key)) == 1;
            color = row.getAsInteger(getString(R.string.tag_tablecolumn_colorcode_key));
            textColor = row.getAsInteger(getString(R.string.tag_tablecolumn_textcolor_key));
            ((EditText) findViewById(R.id.rsc_edit_name)).setText(row.getAsString(getString(R.string.tag_tablecolumn_servicename_key)));
            ((EditText) findViewById(R.id.rsc_edit_description)).setText(row.getAsString(getString(R.string.tag_tablecolumn_servicetextshortname_key)));
            ((EditText) findViewById(R.id.rsc_edit_position)).setText(row.getAsString(getString(R.string.srvc_colSortKey)));
            ((EditText) findViewById(R.id.rsc_edit_discount)).setText(row.getAsString(getString(R.string.tag_tablecolumn_servicetimelength_key)));
        } else {
            // The last returned row's position plus one: a last position of 7 gives 8, and with no
            // rows the default 1 stays.
            ArrayList<AbsenceEntry> rows = ServiceQuery.getServices(this, database);
            int position = 1;
            if (!rows.isEmpty()) {
                position = rows.get(rows.size() - 1).getValues().getAsInteger(getString(R.string.srvc_colSortKey)) + 1;
            }
            ((EditText) findViewById(R.id.rsc_edit_position)).setText("" + position);
            ((EditText) findViewById(R.id.rsc_edit_discount)).setText("0");
        }

        ((TextView) findViewById(R.id.rsc_edit_title)).setText(separator ? R.string.rsc_edit_separator_title : R.string.rsc_edit_resource_title);
        // A separator hides the colour and discount part and gets no colour buttons, so color and
        // textColor stay unused.
        if (separator) {
            findViewById(R.id.rsc_edit_resource_part).setVisibility(View.GONE);
        } else {
            // The first button clears the colour to -1; the COLORS buttons follow in array order.
            addColorButton(-1, getString(R.string.rsc_no_color));
            for (int c : COLORS) {
                addColorButton(c, "");
            }
            showColor();
        }

        findViewById(R.id.rsc_edit_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.rsc_edit_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        database.close();
    }

    /**
     * Adds a square button, sized to a table row's height on both sides, to the colour strip.
     * Tapping it sets color, resets textColor to white and redraws the sample.
     */
    private void addColorButton(final int buttonColor, String text) {
        Button button = new Button(this);
        button.setText(text);
        if (buttonColor == -1) {
            button.setBackgroundResource(R.drawable.table_row_background);
        } else {
            button.setBackgroundColor(buttonColor);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                color = buttonColor;
                textColor = Color.WHITE;
                showColor();
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.table_row_height),
                getResources().getDimensionPixelSize(R.dimen.table_row_height));
        // Margins are raw pixels, not scaled by screen density.
        params.setMargins(4, 4, 4, 4);
        ((LinearLayout) findViewById(R.id.rsc_edit_colors)).addView(button, params);
    }

    /** Shows the chosen colour as the grid will: -1 is the default background with white text. */
    private void showColor() {
        TextView sample = (TextView) findViewById(R.id.rsc_edit_color);
        if (color == -1) {
            sample.setBackgroundResource(R.drawable.table_row_background);
            sample.setTextColor(Color.WHITE);
        } else {
            sample.setBackgroundColor(color);
            sample.setTextColor(textColor);
        }
    }

    /**
     * Parses the trimmed field as an int. Empty text, non-digits or a value outside int range give
     * the fallback: " 12 " gives 12, while "1.5" gives the fallback.
     */
    private int readNumber(int viewId, int fallback) {
        try {
            return Integer.parseInt(((EditText) findViewById(viewId)).getText().toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Inserts the new row or updates the edited one, then returns RESULT_OK. A row needs a name.
     */
    private void save() {
        String name = ((EditText) findViewById(R.id.rsc_edit_name)).getText().toString().trim();
        // With an empty name a toast shows, and nothing is saved or closed.
        if (name.isEmpty()) {
            ThemeHelper.showToast(this, getString(R.string.rsc_name_missing));
            return;
        }
        ContentValues values = new ContentValues();
        values.put(getString(R.string.tag_tablecolumn_servicename_key), name);
        values.put(getString(R.string.tag_tablecolumn_servicetextshortname_key),
                ((EditText) findViewById(R.id.rsc_edit_description)).getText().toString().trim());
        // Unparsable position text is stored as 1.
        values.put(getString(R.string.srvc_colSortKey), readNumber(R.id.rsc_edit_position, 1));
        // Separators leave out the discount and colour columns, so an update never touches them.
        if (!separator) {
            values.put(getString(R.string.tag_tablecolumn_servicetimelength_key), readNumber(R.id.rsc_edit_discount, 0));
            values.put(getString(R.string.tag_tablecolumn_colorcode_key), color);
            values.put(getString(R.string.tag_tablecolumn_textcolor_key), textColor);
        }
        // The separator and tile flags are set only on insert; updates keep the stored values.
        if (rowId == -1) {
            values.put(getString(R.string.tag_tablecolumn_servicedeadoff_key), separator ? 1 : 0);
            values.put(getString(R.string.tag_tablecolumn_showtile_key), 1);
            ServiceQuery.insertEntry(values, this, database);
        } else {
            ServiceQuery.updateEntry(rowId, values, this, database);
        }
        // Records the time of this write under DATABASE_GDG on every save, whether it inserted or
        // updated.
        new SyncState().recordSync(this, System.currentTimeMillis(), SyncState.DATABASE_GDG);
        setResult(RESULT_OK);
        finish();
    }
}
