/*
 * Lists every colour group as a check box and writes a box's state straight into that group's
 * record when the user toggles it. Nothing waits for OK: by the time RESULT_OK is returned, every
 * change is already stored, and no path undoes them. The database helper is opened in onCreate,
 * used by both the loader and the change listeners, and closed in onDestroy.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import app.absence.AbsenceEntry;
import app.absence.ColorMapLoader;
import app.absence.DatabaseHelper;
import app.absence.ThemeHelper;

/**
 * The colour groups (categories): one check box a group for its listed column (0 = the group's
 * reservations are left out of the reports). A change is stored at once; OK returns RESULT_OK.
 */
public class ActGroupMenuItems extends Activity {

    private DatabaseHelper database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.grp_menu_items);
        database = new DatabaseHelper(getApplicationContext());

        LinearLayout list = (LinearLayout) findViewById(R.id.grp_menu_list);
        // Each group is an AbsenceEntry whose columns are read by names held in string resources.
        for (final AbsenceEntry group : ColorMapLoader.loadGroups(this, database)) {
            CheckBox box = new CheckBox(this);
            ThemeHelper.applyTextStyle(this, box, R.style.BigTextStyle);
            // Title and name are joined with no separator, so title "A" and name "B" give the
            // label "AB".
            box.setText(group.getValues().getAsString(getString(R.string.servant_title))
                    + group.getValues().getAsString(getString(R.string.servant_name)));
            box.setTextColor(Color.WHITE);
            box.setBackgroundResource(ColorMapLoader.getBackgroundResource(this,
                    group.getValues().getAsInteger(getString(R.string.free_bg_color))));
            // Any non-zero stored value shows as checked.
            box.setChecked(group.getValues().getAsInteger(getString(R.string.key_v_public)) != 0);
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ContentValues values = new ContentValues();
                    // Always stored as 1 or 0, whatever non-zero value was there before.
                    values.put(getString(R.string.key_v_public), isChecked ? 1 : 0);
                    // group is final and captured per box, so each listener updates its own row.
                    ColorMapLoader.updateRecord(group.getId(), values, ActGroupMenuItems.this, database);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Two pixels above and below each box keep the coloured backgrounds apart.
            params.setMargins(0, 2, 0, 2);
            list.addView(box, params);
        }

        findViewById(R.id.grp_menu_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper is shared with the listeners, so it is closed only when the screen is
        // destroyed.
        database.close();
    }
}
