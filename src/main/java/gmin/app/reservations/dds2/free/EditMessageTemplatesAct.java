/*
 * Maps extra "md" to a settings key and a title, loads that key's stored text into an editor, and
 * on OK writes the edited text back under the same key. Cancel sets RESULT_CANCELED explicitly, so
 * the caller can tell the two outcomes apart.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import app.absence.StorageManager;
import app.absence.ThemeHelper;

/**
 * Edits one of the six message templates of the settings screen. "md" (0..5) picks it in the
 * order of the screen's template buttons; OK stores the text in the settings table and returns
 * RESULT_OK, so the screen refreshes its template labels.
 */
public class EditMessageTemplatesAct extends Activity {

    /** The settings keys of the templates, by "md". */
    private static final int[] TEMPLATE_KEYS = {R.string.settingsKeySms1, R.string.settingsKeySms2,
            R.string.settingsKeySmsRmind, R.string.settingsKeySms3, R.string.settingsKeySms4, R.string.settingsKeySms5};

    /**
     * Titles shown above the editor, indexed by "md" in step with TEMPLATE_KEYS; both arrays must
     * keep the same order and length.
     */
    private static final int[] TEMPLATE_TITLES = {R.string.tmpl_new, R.string.tmpl_change,
            R.string.tmpl_reminder, R.string.tmpl_employee, R.string.tmpl_reservation, R.string.tmpl_contact};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_message_template);

        // A missing extra opens the first template. "md" indexes both arrays directly, so it must
        // be 0..5.
        int template = getIntent().getIntExtra("md", 0);
        // Final so the save listener stores the text under the same key it was loaded from.
        final String key = getString(TEMPLATE_KEYS[template]);
        final EditText text = (EditText) findViewById(R.id.tmpl_text);
        ((TextView) findViewById(R.id.tmpl_title)).setText(TEMPLATE_TITLES[template]);
        text.setText(StorageManager.lookupValue(this, key));

        findViewById(R.id.tmpl_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored exactly as typed, without trimming, so leading and trailing spaces stay
                // part of the template.
                StorageManager.updateValue(EditMessageTemplatesAct.this, key, text.getText().toString());
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.tmpl_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
