/*
 * Lets the user reorder the colour groups by hand. onCreate loads the groups once into the list
 * field and marks the group whose id came in the intent. Up, Down and row taps change only that
 * in-memory list and the marked id, and each change redraws every row through showGroups. Nothing
 * reaches the database until save, which writes each group's position as its code, so Cancel or
 * Back leaves the stored order as it was.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import app.absence.AbsenceEntry;
import app.absence.ColorMapLoader;
import app.absence.DatabaseHelper;
import app.absence.ThemeHelper;

/**
 * The position of a colour group (category) in the lists: the groups in their order, the group of
 * extra "id" marked (a tap marks another); Up / Down move the marked group one place, OK stores
 * the order in the groups' code column (1, 2, ...) and returns RESULT_OK.
 */
public class SetGrpListPositionAct extends Activity {

    private DatabaseHelper database;
    /**
     * The groups in the order shown; move swaps entries here and save stores this order.
     */
    private ArrayList<AbsenceEntry> groups;
    /**
     * The id of the marked group, -1 when the intent gave none; with -1 no row is bold and move
     * does nothing until a row is tapped.
     */
    private long groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.grp_position);
        database = new DatabaseHelper(getApplicationContext());

        groupId = getIntent().getLongExtra("id", -1);
        groups = ColorMapLoader.loadGroups(this, database);
        showGroups();

        findViewById(R.id.grp_position_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                move(-1);
            }
        });
        findViewById(R.id.grp_position_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                move(1);
            }
        });
        findViewById(R.id.grp_position_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.grp_position_cancel).setOnClickListener(new View.OnClickListener() {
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

    /** Moves the marked group step places, when it stays inside the list. */
    private void move(int step) {
        // Finds the marked group's index by scanning the whole list; from stays -1 when the id is
        // not in it.
        int from = -1;
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).getId() == groupId) {
                from = i;
            }
        }
        int to = from + step;
        // Example: with four groups and the marked one at index 0, Up gives to = -1, and with it
        // at index 3, Down gives to = 4, so both clicks are ignored.
        if (from < 0 || to < 0 || to >= groups.size()) {
            return;
        }
        Collections.swap(groups, from, to);
        showGroups();
    }

    private void showGroups() {
        LinearLayout list = (LinearLayout) findViewById(R.id.grp_position_list);
        // The rows are rebuilt from scratch each time, so they always match the list order and the
        // current mark.
        list.removeAllViews();
        for (final AbsenceEntry group : groups) {
            TextView row = new TextView(this);
            ThemeHelper.applyTextStyle(this, row, R.style.BigTextStyle);
            // The row text is the title directly followed by the name, with no separator.
            row.setText(group.getValues().getAsString(getString(R.string.servant_title))
                    + group.getValues().getAsString(getString(R.string.servant_name)));
            row.setTextColor(Color.WHITE);
            row.setBackgroundResource(ColorMapLoader.getBackgroundResource(this,
                    group.getValues().getAsInteger(getString(R.string.free_bg_color))));
            row.setPadding(16, 16, 16, 16);
            // The marked group is bold and fully opaque; the others are drawn at 60% alpha.
            row.setTypeface(null, group.getId() == groupId ? Typeface.BOLD : Typeface.NORMAL);
            row.setAlpha(group.getId() == groupId ? 1f : 0.6f);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap only moves the mark; the order changes only through Up and Down.
                    groupId = group.getId();
                    showGroups();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 2, 0, 2);
            list.addView(row, params);
        }
    }

    private void save() {
        for (int i = 0; i < groups.size(); i++) {
            ContentValues values = new ContentValues();
            // Codes start at 1, so the first row gets 1 and the third gets 3; every group is
            // rewritten, even those that did not move.
            values.put(getString(R.string.cl_cat_code), i + 1);
            ColorMapLoader.updateRecord(groups.get(i).getId(), values, this, database);
        }
        setResult(RESULT_OK);
        finish();
    }
}
