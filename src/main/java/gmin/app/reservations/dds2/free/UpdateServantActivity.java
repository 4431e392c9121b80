/*
 * Loads one category record through ColorMapLoader, fills the title and name fields and keeps the
 * chosen colour index in a field that the swatch row and the preview share. A swatch tap updates
 * only that field and the preview. Nothing is written until Save, which stores the trimmed texts
 * together with the index and closes the screen. The database helper lives from onCreate to
 * onDestroy.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.absence.ColorMapLoader;
import app.absence.DatabaseHelper;
import app.absence.ThemeHelper;

/**
 * Edits one category ("servant", extra "servant_id"): its title, its name and its colour, one of
 * the colour indexes category_color_1 to _15. Save writes the row and returns RESULT_OK; with no
 * such category the screen closes at once.
 */
public class UpdateServantActivity extends Activity {

    private DatabaseHelper dbHelper;
    private long servantId;
    /**
     * The selected colour index, written back as the free_bg_color value; 0 when the record held
     * none.
     */
    private int colorIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.update_servant);
        ThemeHelper.applyFrame(this, R.id.crm_servant_root);

        dbHelper = new DatabaseHelper(getApplicationContext());
        servantId = getIntent().getLongExtra("servant_id", -1);
        ContentValues servant = ColorMapLoader.getRecord(servantId, this, dbHelper);
        // A missing record ends the screen before any button is wired, so no save can run for that
        // id.
        if (servant == null) {
            finish();
            return;
        }
        ((EditText) findViewById(R.id.crm_servant_title)).setText(servant.getAsString(getString(R.string.servant_title)));
        ((EditText) findViewById(R.id.crm_servant_name)).setText(servant.getAsString(getString(R.string.servant_name)));
        Integer storedIndex = servant.getAsInteger(getString(R.string.free_bg_color));
        // A record without a stored colour starts at index 0.
        colorIndex = storedIndex != null ? storedIndex : 0;
        showColor();

        // One swatch per colour index; a tap selects it.
        LinearLayout colors = (LinearLayout) findViewById(R.id.crm_servant_colors);
        // Each swatch is a square cell_width pixels wide, followed by a cell_spacing gap.
        int size = getResources().getDimensionPixelSize(R.dimen.cell_width);
        int gap = getResources().getDimensionPixelSize(R.dimen.cell_spacing);
        for (int colorId : ColorMapLoader.COLOR_INDEXES) {
            // COLOR_INDEXES holds resource ids; the index is read from the resources, and that
            // integer is the value stored.
            final int index = getResources().getInteger(colorId);
            View swatch = new View(this);
            swatch.setBackgroundResource(ColorMapLoader.getBackgroundResource(this, index));
            // The swatch's content description is its index as text.
            swatch.setContentDescription("" + index);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the field and the preview change; no swatch is drawn as selected.
                    colorIndex = index;
                    showColor();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.rightMargin = gap;
            colors.addView(swatch, params);
        }

        findViewById(R.id.crm_servant_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveServant();
            }
        });
        findViewById(R.id.crm_servant_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null)
            dbHelper.close();
        super.onDestroy();
    }

    private void showColor() {
        findViewById(R.id.crm_servant_preview).setBackgroundResource(ColorMapLoader.getBackgroundResource(this, colorIndex));
    }

    private void saveServant() {
        ContentValues values = new ContentValues();
        // Texts are trimmed, so a field holding only spaces stores an empty string.
        values.put(getString(R.string.servant_title), ((EditText) findViewById(R.id.crm_servant_title)).getText().toString().trim());
        values.put(getString(R.string.servant_name), ((EditText) findViewById(R.id.crm_servant_name)).getText().toString().trim());
        values.put(getString(R.string.free_bg_color), colorIndex);
        // All three columns are written on every save, changed or not.
        ColorMapLoader.updateRecord(servantId, values, this, dbHelper);
        setResult(RESULT_OK);
        finish();
    }
}
