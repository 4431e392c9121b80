/*
 * Shows the customer list, rebuilt from the database on every onStart, so edits made in
 * CreateUserActivity appear on return. pickMode is read once from the start intent and decides
 * whether a tap returns the id or opens the editor. Each row's listener captures its own customer.
 * The database helper lives from onCreate to onDestroy and is shared by the colour lookup and the
 * customer query.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import app.absence.AbsenceEntry;
import app.absence.AdBanner;
import app.absence.AppointmentNotifier;
import app.absence.ColorMapLoader;
import app.absence.DatabaseHelper;
import app.absence.ThemeHelper;

/**
 * The customers list, by last and first name, each row marked with its category's colour.
 * Started with "ppm" = true (pick mode), a tap on a row returns that customer's id as "pid";
 * otherwise the tap opens the customer in CreateUserActivity. The add button opens
 * CreateUserActivity for a new customer. The list is rebuilt in every onStart.
 */
public class CustomersActivity extends Activity {

    private DatabaseHelper dbHelper;
    private boolean pickMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.customers_list);
        ThemeHelper.applyFrame(this, R.id.crm_customers_root);

        dbHelper = new DatabaseHelper(getApplicationContext());
        // False when the extra is absent, so a plain start opens customers for editing.
        pickMode = getIntent().getBooleanExtra("ppm", false);

        findViewById(R.id.crm_customers_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 as user_db_id asks CreateUserActivity for a new customer.
                openCustomer(-1);
            }
        });
        findViewById(R.id.crm_customers_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        new AdBanner().attach(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilt here rather than in onCreate, so the list also refreshes when another activity
        // closes over it.
        reloadCustomers();
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null)
            dbHelper.close();
        super.onDestroy();
    }

    private void openCustomer(long customerId) {
        Intent intent = new Intent(this, CreateUserActivity.class);
        intent.putExtra("user_db_id", customerId);
        startActivity(intent);
    }

    /**
     * One row per customer: a swatch in the category's colour, then "first last", and
     * "  /  phone" when there is a phone number.
     */
    private void reloadCustomers() {
        LinearLayout list = (LinearLayout) findViewById(R.id.crm_customers_list);
        // Clearing first keeps a rebuild from adding a second copy of every row.
        list.removeAllViews();
        // Maps a customer id to a background drawable resource. Customers without an entry get the
        // default swatch.
        HashMap<Long, Integer> backgrounds = ColorMapLoader.getBackgroundMap(this, dbHelper);
        int swatchSize = getResources().getDimensionPixelSize(R.dimen.crm_swatch_size);
        int padSides = getResources().getDimensionPixelSize(R.dimen.row_padding_sides);
        int padTopBottom = getResources().getDimensionPixelSize(R.dimen.row_padding_topbottom);

        for (final AbsenceEntry customer : AppointmentNotifier.getCustomers(this, dbHelper)) {
            ContentValues values = customer.getValues();
            String first = values.getAsString(getString(R.string.CustomerFirstname));
            // First "Ann" and last "Lee" give "Ann Lee". An empty first name gives "Lee" with no
            // leading space. The first-name value must not be null, as isEmpty is called on it.
            String name = (first.isEmpty() ? "" : first + " ") + values.getAsString(getString(R.string.CustomerLastname));
            // Trimmed so that a blank phone adds nothing: " 555 " makes the row read "Ann Lee  /
            // 555".
            String phone = values.getAsString(getString(R.string.CustomerPhone)).trim();
            if (!phone.isEmpty())
                name += "  /  " + phone;

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(R.drawable.dd_selector);
            row.setPadding(padSides, padTopBottom, padSides, padTopBottom);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pickMode) {
                        Intent data = new Intent();
                        // In pick mode the caller gets the customer's id under "pid" and this
                        // screen closes.
                        data.putExtra("pid", customer.getId());
                        setResult(RESULT_OK, data);
                        finish();
                    }
                    else {
                        openCustomer(customer.getId());
                    }
                }
            });

            View swatch = new View(this);
            // The map is keyed by the CustomerId column's value.
            Integer background = backgrounds.get(values.getAsLong(getString(R.string.CustomerId)));
            swatch.setBackgroundResource(background != null ? background : R.drawable.background_default);
            row.addView(swatch, new LinearLayout.LayoutParams(swatchSize, swatchSize));

            TextView nameText = new TextView(this);
            ThemeHelper.applyTextStyle(this, nameText, R.style.TextAppearance_ListRow);
            nameText.setTextColor(ThemeHelper.resolveColor(this, R.attr.textColorPrimary));
            // One line with an ellipsis at the end, so a long name does not wrap the row.
            nameText.setSingleLine();
            nameText.setEllipsize(TextUtils.TruncateAt.END);
            nameText.setPadding(padSides, 0, 0, 0);
            nameText.setText(name);
            row.addView(nameText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            list.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }
}
