/*
 * Lists every entry returned by ServiceQuery.getServices as a table row with a visibility
 * checkbox, a coloured name button and an alias text, and lets the user toggle, open or add
 * entries. The database helper opened in onCreate is shared by the row listeners, the add-menu
 * callback and the cancel button. refreshList rebuilds the whole table and re-binds the top
 * buttons; it runs on start, on configuration change and whenever an edit screen returns
 * RESULT_OK. Toggling a checkbox writes the flag straight to the database and records a sync
 * timestamp, without rebuilding the list.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import display.ScreenHelper;

import app.absence.AbsenceEntry;
import app.absence.AdBanner;
import app.absence.DatabaseHelper;
import app.absence.RecordReader;
import app.absence.ServiceQuery;
import app.absence.SyncState;
import app.absence.ThemeHelper;

import java.util.ArrayList;

import o3.ServiceButton;

import app.absence.MenuPopup;

/**
 * Shows the resources in a list. Each row has a checkbox that toggles whether the resource
 * is shown, and a clickable row that leads to the resource (or separator) edit screen.
 * The add button at the top opens a popup for adding a new resource or a separator.
 * <p>
 * A {@link DatabaseHelper} is opened when this screen is created and closed when it is destroyed.
 */
public class ResourcesListAct extends Activity {

    /**
     * Opened in onCreate and closed in onDestroy, by the cancel button and by the add-menu
     * callback.
     */
    DatabaseHelper database;
    Activity activity = this;
    /**
     * Created and attached in onCreate; not used again in this class.
     */
    private AdBanner adBanner;
    /**
     * Container that refreshList empties and refills with one row per entry.
     */
    TableLayout tableLayout;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the rows so the minimum row width is recomputed from the current screen width.
        refreshList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.list_layout);

        tableLayout = findViewById(R.id.resources_list_view);
        // Uses the application context, so the helper is not tied to this activity instance.
        database = new DatabaseHelper(getApplicationContext());

        adBanner = new AdBanner();
        adBanner.attach(activity);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The list is drawn here rather than in onCreate, so it is redrawn each time the screen
        // becomes visible again.
        refreshList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        database.close();
    }

    final Handler.Callback addMenuCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Any message except the cancel button closes the database before the switch starts an
            // edit screen.
            if (msg.arg1 != R.id.buttonCancelChanges) {
                database.close();
            }
            switch (msg.arg1) {
                case R.id.AddSeparatorButton:
                    Intent intentSep = new Intent(activity, ResourceSeparatorAct.class);
                    // An id of -1 asks the edit screen for a new entry; the "sep" flag tells it
                    // whether that entry is a separator.
                    intentSep.putExtra("id", -1L);
                    intentSep.putExtra("sep", true);
                    // Uses the same request code as row clicks, so onActivityResult treats new and
                    // edited entries alike.
                    ResourcesListAct.this
                            .startActivityForResult(intentSep, getResources().getInteger(R.integer.activity_resourceEditAct_finish_RequestCode));
                    break;
                case R.id.AddResourceButton:

                    Intent intent = new Intent(activity, ResourceEditAct_dds.class);
                    intent.putExtra("id", -1L);
                    intent.putExtra("sep", false);
                    ResourcesListAct.this
                            .startActivityForResult(intent, getResources().getInteger(R.integer.activity_resourceEditAct_finish_RequestCode));
                    break;
            }
            return true;
        }
    };

    // region Draw a new list here
    private void refreshList() {

        Context context = getApplicationContext();
        Resources res = context.getResources();

        View addResourceButton = findViewById(R.id.buttonAddResource);
        // Listeners are set again on every rebuild; each call replaces the previous one.
        addResourceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes addMenuCallback, which receives the id of the tapped popup button in
                // msg.arg1.
                MenuPopup.showMenu(activity, addMenuCallback, R.layout.resource_add_place_popup_view, new int[]{}, getString(R.string.AddDialogTitle), Gravity.CENTER, findViewById(R.id.popup_anchor));
            }
        });

        View buttonCancel = findViewById(R.id.cancel_button);
        buttonCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the database and returns RESULT_OK to the caller, the same result the
                // back key gives.
                database.close();
                Intent upIntent = new Intent();
                setResult(RESULT_OK, upIntent);
                finish();
            }
        });

        // remove all view references
        tableLayout.removeAllViews();

        // These layout params objects are shared by every row built below; they are not changed
        // inside the loop.
        TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(0, 0, 0, 0);

        // The checkbox cell is as tall as table_row_height. Its top and bottom margins use the
        // same text_big_margin as the text cells, so the cells line up.
        TableRow.LayoutParams checkParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, (int) (1f * res.getDimensionPixelSize(R.dimen.table_row_height)));
        checkParams.setMargins(getResources().getDimensionPixelSize(R.dimen.checkbox_margin), (int) (1f * getResources().getDimensionPixelSize(R.dimen.text_big_margin)), 0, (int) (1f * getResources().getDimensionPixelSize(R.dimen.text_big_margin)));
        checkParams.gravity = Gravity.CENTER_VERTICAL;

        int resNameSep = 0;

        TableRow.LayoutParams cellParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
        // The left margin is twice list_row_margin, and the right margin is resNameSep, which is
        // 0.
        cellParams.setMargins(2 * getResources().getDimensionPixelSize(R.dimen.list_row_margin), (int) (1f * getResources().getDimensionPixelSize(R.dimen.text_big_margin)), resNameSep, (int) (1f * getResources().getDimensionPixelSize(R.dimen.text_big_margin)));
        cellParams.gravity = Gravity.CENTER_VERTICAL;

        new RecordReader(context, database);
        int maxWidth = 0;
        int screenWidth = ScreenHelper.getScreenWidth(activity);

        // The row width is the screen width minus padding on both sides, e.g. 1080 px minus 2 × 16
        // px gives 1048 px.
        maxWidth = screenWidth - 2 * getResources().getDimensionPixelSize(R.dimen.list_row_padding);

        // Each row takes the next value from all three counters. Row 0 gets ids 1000, 3000 and
        // 4000, and row 1 gets 1001, 3001 and 4001, so no two views in the table share an id.
        int checkBoxId = 1000;
        int infoTextId = 3000;
        int listButtonId = 4000;

        int checkedColor = ThemeHelper.resolveResourceId(activity, R.attr.colored_check);

        ArrayList<AbsenceEntry> entriesList = ServiceQuery.getServices(activity, database);
        int rowIndex = 0;
        for (AbsenceEntry entry : entriesList) {

            // 3 columns - checkbox, colored name button, alias text. Unchecked rows are dimmed.
            TableRow tableRow = new TableRow(getApplicationContext());
            tableRow.setPadding(0, 0, 0, 0);

            // An isShown value greater than zero counts as checked, and any other value counts as
            // hidden.
            int isChecked = entry.getValues().getAsInteger(res.getString(R.string.db_field_isShown));
            String resourceName = entry.getValues().getAsString(res.getString(R.string.db_field_resourceName));
            String resourceAlias = entry.getValues().getAsString(res.getString(R.string.db_field_resourceAlias));

            final ServiceButton nameButton = new ServiceButton(context, entry.getId());
            final TextView infoText = new TextView(context);

            CheckBox checkBox = new CheckBox(context);
            checkBox.setButtonDrawable(checkedColor);
            checkBox.setId(checkBoxId++);
            checkBox.setGravity(Gravity.CENTER | Gravity.CENTER_VERTICAL);
            final long entryId = entry.getId();
            if (isChecked > 0) {
                // The checked state is set before the listener is attached, so filling in the row
                // does not write back to the database.
                checkBox.setChecked(true);
                applyCheckedStyle(true, nameButton, infoText);

            } else {
                checkBox.setChecked(false);
                applyCheckedStyle(false, nameButton, infoText);
            }

            // Writes 1 or 0 to isShown for this entry and restyles the row at once, instead of
            // rebuilding the table.
            checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ContentValues cv = new ContentValues();
                    int value;
                    if (isChecked) {
                        value = 1;
                    } else {
                        value = 0;
                    }
                    applyCheckedStyle(isChecked, nameButton, infoText);
                    cv.put(getApplicationContext().getResources().getString(R.string.db_field_isShown), value);
                    ServiceQuery.updateEntry(entryId, cv, activity, database);
                    // Records the time of each toggle under SyncState.DATABASE_GDG.
                    new SyncState().recordSync(activity, System.currentTimeMillis(), SyncState.DATABASE_GDG);
                }
            });

            ThemeHelper.applyTextStyle(context, nameButton, R.style.BigTextStyle);

            // Only non-separator entries use their stored colour. A colour of -1 means none is
            // set, so the default row background and white text are used.
            if (entry.getValues().getAsInteger(getString(R.string.db_field_isSeparator)) == 0) {
                if (-1 == entry.getValues().getAsInteger(getString(R.string.db_field_color))) {
                    nameButton.setBackgroundResource(R.drawable.table_row_background);
                    nameButton.setTextColor(Color.WHITE);
                } else {
                    nameButton.setBackgroundColor(entry.getValues().getAsInteger(getString(R.string.db_field_color)));
                    // The text uses the stored inverse colour so it stays readable on the entry's
                    // own background.
                    nameButton.setTextColor(entry.getValues().getAsInteger(getString(R.string.db_field_color_inverse)));
                }
            } else {
                nameButton.setTextColor(ThemeHelper.resolveColor(activity, R.attr.ColorMenuText));
                nameButton.setBackgroundColor(0x112233);
            }

            nameButton.setText(resourceName);
            nameButton.setMaxLines(1);
            nameButton.setPadding(getApplicationContext().getResources().getDimensionPixelSize(R.dimen.resource_button_padding),
                    getApplicationContext().getResources().getDimensionPixelSize(R.dimen.table_cell_padding_vertical),
                    getApplicationContext().getResources().getDimensionPixelSize(R.dimen.resource_button_padding),
                    getApplicationContext().getResources().getDimensionPixelSize(R.dimen.table_cell_padding_vertical));

            nameButton.setId(listButtonId++);
            nameButton.setGravity(Gravity.CENTER | Gravity.CENTER_VERTICAL);
            // rowIndex is incremented before use, so the descriptions are 1-based: the first row
            // is "res_1".
            rowIndex ++;
            nameButton.setContentDescription("res_" + rowIndex);

            ThemeHelper.applyTextStyle(context, infoText, R.style.BigTextStyle);
            infoText.setText(resourceAlias);
            infoText.setGravity(Gravity.CENTER_VERTICAL);
            infoText.setId(infoTextId++);
            infoText.setSingleLine(true);
            infoText.setEllipsize(TextUtils.TruncateAt.END);

            infoText.setPadding(getApplicationContext().getResources().getDimensionPixelSize(R.dimen.table_cell_padding_vertical),
                    getApplicationContext().getResources().getDimensionPixelSize(R.dimen.table_cell_padding_vertical),
                    getApplicationContext().getResources().getDimensionPixelSize(R.dimen.table_cell_padding_vertical),
                    getApplicationContext().getResources().getDimensionPixelSize(R.dimen.table_cell_padding_vertical));

            // Applied again after the text style has been set on infoText, so the checked or
            // dimmed colour is the last one set.
            if (isChecked > 0) {
                applyCheckedStyle(true, nameButton, infoText);
            } else {
                applyCheckedStyle(false, nameButton, infoText);
            }

            tableRow.addView(checkBox, checkParams);
            tableRow.addView(nameButton, cellParams);
            tableRow.addView(infoText, cellParams);

            // The minimum width is applied only when the computed width is over 100 px; narrower
            // results leave the row to size itself.
            if (maxWidth > 100) {
                tableRow.setMinimumWidth(maxWidth);
            }
            // Add the TableRow to the TableLayout
            tableLayout.addView(tableRow, rowParams);

            tableRow.setBackgroundResource(ThemeHelper.resolveResourceId(activity, R.attr.background_card1));
            tableRow.setClickable(true);
            // The child views are made non-clickable so that taps anywhere on the row reach the
            // row's click listener.
            nameButton.setClickable(false);
            infoText.setClickable(false);

            tableRow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent;

                    // Separators open ResourceSeparatorAct and all other entries open
                    // ResourceEditAct_dds, each with the entry's real id.
                    if (entry.getValues().getAsInteger(getString(R.string.db_field_isSeparator)) == 0) {
                        intent = new Intent(ResourcesListAct.this, ResourceEditAct_dds.class);                  // create intent
                        intent.putExtra("id", entry.getId());
                    } else {
                        intent = new Intent(ResourcesListAct.this, ResourceSeparatorAct.class);                  // create intent
                        intent.putExtra("id", entry.getId());
                    }

                    ResourcesListAct.this.startActivityForResult(intent, getResources().getInteger(R.integer.activity_resourceEditAct_finish_RequestCode));
                }
            });
        }

        // Asks the table to refresh its drawable state after all rows have been added.
        tableLayout.refreshDrawableState();
    }
    // endregion

    private void applyCheckedStyle(boolean isChecked, final ServiceButton nameButton, TextView infoText) {
        // Checked rows are fully opaque with menu-coloured alias text. Unchecked rows dim the
        // button to 0.6 and the alias to 0.7, and use the secondary text colour.
        if (isChecked) {
            nameButton.setAlpha(1f);
            infoText.setAlpha(1f);
            infoText.setTextColor(ThemeHelper.resolveColor(activity, R.attr.ColorMenuText));

        } else {
            nameButton.setAlpha(0.6f);
            infoText.setAlpha(0.7f);
            infoText.setTextColor(ThemeHelper.resolveColor(activity, R.attr.text_secondary_color));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including a cancelled edit, leaves the current rows as
        // they are.
        if (resultCode != RESULT_OK) {
            return;
        }
        refreshList();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and reports RESULT_OK, the same as the cancel button, so the
        // caller gets the same result either way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
