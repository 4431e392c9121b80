/*
 * Reads one service row through ServiceRepository into a name field, a price field, a pricing
 * radio group and two check boxes. On save it maps the controls back to stored codes and inserts
 * or updates a row of the table named by tbl_rsrc_affiliates. The pricing type is stored as a code
 * from PRICING_TYPES and is matched to its radio button by the same index in PRICING_BUTTONS.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import app.absence.ClosingCommentLoader;
import app.absence.DatabaseHelper;
import app.absence.ServiceRepository;
import app.absence.ThemeHelper;

/**
 * Adds or edits one service that a reservation can select (a row of the rates table): its name,
 * price, pricing type, whether it is charged per person and whether it is offered. Extra "id" is
 * the row, -1 for a new one. Saving returns RESULT_OK.
 */
public class ServiceEditAct_dds extends Activity {

    /**
     * Codes of the per-person column. A checked box writes PER_PAX, an unchecked one NOT_PER_PAX;
     * on load only PER_PAX counts as checked.
     */
    private static final int PER_PAX = -9994;
    private static final int NOT_PER_PAX = -9995;

    /** The pricing types, in the order of the radio buttons. */
    private static final int[] PRICING_TYPES = {-9999, -9998, -9997, -9996};
    /**
     * Same order as PRICING_TYPES: index i of one belongs to index i of the other.
     */
    private static final int[] PRICING_BUTTONS = {R.id.svc_edit_oneday, R.id.svc_edit_custom,
            R.id.svc_edit_allday, R.id.svc_edit_quantity};

    private DatabaseHelper database;
    private long serviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.service_edit);
        database = new DatabaseHelper(getApplicationContext());

        serviceId = getIntent().getLongExtra("id", -1);
        // A new service starts on the first pricing type.
        int pricingType = PRICING_TYPES[0];
        if (serviceId != -1) {
            ContentValues service = ServiceRepository.getService(serviceId, this, database);
            if (service == null) {
                finish();
                return;
            }
            ((EditText) findViewById(R.id.svc_edit_name)).setText(service.getAsString(getString(R.string.tbl_services_cnm_label_hm)));
            // Formatted through ClosingCommentLoader.format before it goes into the price field.
            double cost = service.getAsDouble(getString(R.string.tbl_services_cnm_cost_hm));
            ((EditText) findViewById(R.id.svc_edit_price)).setText(ClosingCommentLoader.format(cost));
            // A stored code that is not in PRICING_TYPES leaves the loop below checking no radio
            // button.
            pricingType = service.getAsInteger(getString(R.string.tbl_services_cnm_cost_type_hm));
            ((CheckBox) findViewById(R.id.svc_edit_per_pax)).setChecked(
                    service.getAsInteger(getString(R.string.tbl_services_cnm_per_pax_hm)) == PER_PAX);
            ((CheckBox) findViewById(R.id.svc_edit_active)).setChecked(
                    service.getAsInteger(getString(R.string.tbl_services_cnm_active_hm)) != 0);
        }
        // Checks the button at the code's index: code -9997 is index 2, the all-day button.
        for (int i = 0; i < PRICING_TYPES.length; i++) {
            if (PRICING_TYPES[i] == pricingType) {
                ((RadioGroup) findViewById(R.id.svc_edit_pricing)).check(PRICING_BUTTONS[i]);
            }
        }

        findViewById(R.id.svc_edit_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.svc_edit_cancel).setOnClickListener(new View.OnClickListener() {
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
     * Inserts the new service or updates the edited one and returns RESULT_OK. A price that does
     * not parse is stored as 0; commas count as decimal points.
     */
    private void save() {
        // Stays 0 when the text does not parse.
        double cost = 0;
        try {
            // "12,50" becomes "12.50" and parses to 12.5.
            cost = Double.parseDouble(((EditText) findViewById(R.id.svc_edit_price)).getText().toString().trim().replace(",", "."));
        } catch (NumberFormatException ignored) {
        }
        // With no button checked, getCheckedRadioButtonId gives -1, nothing matches, and the first
        // type is saved.
        int pricingType = PRICING_TYPES[0];
        int checked = ((RadioGroup) findViewById(R.id.svc_edit_pricing)).getCheckedRadioButtonId();
        for (int i = 0; i < PRICING_BUTTONS.length; i++) {
            if (PRICING_BUTTONS[i] == checked) {
                pricingType = PRICING_TYPES[i];
            }
        }

        ContentValues values = new ContentValues();
        // The name is saved even when empty.
        values.put(getString(R.string.tbl_services_cnm_label_hm), ((EditText) findViewById(R.id.svc_edit_name)).getText().toString().trim());
        values.put(getString(R.string.tbl_services_cnm_cost_hm), cost);
        values.put(getString(R.string.tbl_services_cnm_cost_type_hm), pricingType);
        values.put(getString(R.string.tbl_services_cnm_per_pax_hm),
                ((CheckBox) findViewById(R.id.svc_edit_per_pax)).isChecked() ? PER_PAX : NOT_PER_PAX);
        // Stored as 1 or 0; on load any non-zero value counts as active.
        values.put(getString(R.string.tbl_services_cnm_active_hm),
                ((CheckBox) findViewById(R.id.svc_edit_active)).isChecked() ? 1 : 0);

        String table = getString(R.string.tbl_rsrc_affiliates);
        // -1 means a new service to insert; otherwise the existing row is updated by id.
        if (serviceId == -1) {
            database.getWritableDatabase().insert(table, null, values);
        } else {
            database.updateRow(table, serviceId, values);
        }
        setResult(RESULT_OK);
        finish();
    }
}
