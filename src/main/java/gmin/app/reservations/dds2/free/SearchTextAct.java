/*
 * Filters the note line by line on every change of the query field and shows the matching lines
 * joined by newlines. The empty query at start shows the whole note.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import app.absence.ThemeHelper;

/**
 * Finds text in a note (extra "tx", the notes of CreateUserActivity): shows the note's lines that
 * contain the typed text, ignoring case; with nothing typed, every line.
 */
public class SearchTextAct extends Activity {

    /**
     * Never null after onCreate, because a missing extra becomes an empty note.
     */
    private String note;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_text);
        ThemeHelper.applyFrame(this, R.id.crm_search_root);

        note = getIntent().getStringExtra("tx");
        if (note == null)
            note = "";

        ((EditText) findViewById(R.id.crm_search_query)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showMatches(s.toString());
            }
        });
        findViewById(R.id.crm_search_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        showMatches("");
    }

    private void showMatches(String query) {
        // Trimmed and lower-cased in the device locale, as each line is. An empty query is
        // contained in every line, so everything shows.
        String wanted = query.trim().toLowerCase(Locale.getDefault());
        StringBuilder found = new StringBuilder();
        // Split on "\n" only, and split drops trailing empty lines. For example, "Ann\nBob" with
        // query "an" shows just "Ann".
        for (String line : note.split("\n")) {
            if (!line.toLowerCase(Locale.getDefault()).contains(wanted))
                continue;
            // A newline goes only between found lines, so the result has no leading or trailing
            // break.
            if (found.length() > 0)
                found.append("\n");
            found.append(line);
        }
        ((TextView) findViewById(R.id.crm_search_result)).setText(found);
    }
}
