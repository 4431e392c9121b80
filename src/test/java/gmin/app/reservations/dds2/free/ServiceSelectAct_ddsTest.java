/*
 * Exercises the service picker activity under Robolectric against a real DatabaseHelper. Each test
 * inserts rows into the services table with addService, launches the picker with an intent built
 * by start, finds a service's row by the id carried in its ServiceCheckBox, and reads the total
 * label and the result intent. The selection passed in and returned under "svi" is a
 * comma-separated list of id:count:price entries, so expected values are built from the generated
 * row ids. The last test also drives ServiceEditAct_dds and checks what it writes back to the same
 * table.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.absence.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class ServiceSelectAct_ddsTest {

    /**
     * Two days in milliseconds, passed as the "dr" extra; the day-based service in the tests shows
     * 2 as its count because of this value.
     */
    private static final long TWO_DAYS = 2 * 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private DatabaseHelper db;

    @Before
    public void setUp() {
        db = new DatabaseHelper(app);
    }

    /** Adds a service to the rates table: pricing type, price, not per person, offered. */
    private long addService(String name, int pricingType, double cost) {
        // The per-person column gets -9995 here, while the editor test shows that ticking the per
        // person box stores -9994. The returned row id is the id the picker's check boxes carry.
        ContentValues values = new ContentValues();
        values.put(app.getString(R.string.tbl_services_cnm_label_hm), name);
        values.put(app.getString(R.string.tbl_services_cnm_cost_type_hm), pricingType);
        values.put(app.getString(R.string.tbl_services_cnm_cost_hm), cost);
        values.put(app.getString(R.string.tbl_services_cnm_per_pax_hm), -9995);
        values.put(app.getString(R.string.tbl_services_cnm_active_hm), 1);
        return db.getWritableDatabase().insert(app.getString(R.string.tbl_rsrc_affiliates), null, values);
    }

    /**
     * Passes the selection in "svi", the stay length in "dr", 2 in "adc" and 0 in "chc". setup()
     * runs create through resume, so the rows exist when this returns, and an empty selection
     * starts with nothing ticked.
     */
    private ActivityController<ServiceSelectAct_dds> start(String selection) {
        Intent intent = new Intent(app, ServiceSelectAct_dds.class);
        intent.putExtra("svi", selection);
        intent.putExtra("dr", TWO_DAYS);
        intent.putExtra("adc", 2);
        intent.putExtra("chc", 0);
        return Robolectric.buildActivity(ServiceSelectAct_dds.class, intent).setup();
    }

    /** The row of a service: its check box, then the layout with the count field first. */
    private LinearLayout row(Activity activity, long serviceId) {
        // Each child's first view must be a ServiceCheckBox or the cast throws. Throwing
        // AssertionError instead of returning null makes a missing row fail here, not as a
        // NullPointerException later.
        LinearLayout rows = activity.findViewById(R.id.ssal);
        for (int i = 0; i < rows.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) rows.getChildAt(i);
            if (((ServiceSelectAct_dds.ServiceCheckBox) row.getChildAt(0)).getServiceId() == serviceId) {
                return row;
            }
        }
        throw new AssertionError("no row for service " + serviceId);
    }

    private CheckBox box(Activity activity, long serviceId) {
        return (CheckBox) row(activity, serviceId).getChildAt(0);
    }

    private TextView count(Activity activity, long serviceId) {
        // The row's second child is a nested layout whose first child is the count field; the
        // editor test reads its second child for the service label.
        return (TextView) ((LinearLayout) row(activity, serviceId).getChildAt(1)).getChildAt(0);
    }

    private String total(Activity activity) {
        // Tests compare only the start of this text, so whatever follows the number, such as
        // decimals or a currency sign, is not fixed.
        return ((TextView) activity.findViewById(R.id.ss_currency)).getText().toString();
    }

    private String result(Activity activity) {
        // OK must finish with RESULT_OK before the "svi" extra of the result is read as the new
        // selection.
        activity.findViewById(R.id.ss_ok_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra("svi");
    }

    @Test
    public void quantitiesAndDaysMakeTheTotalAndTheTickedServicesAreReturned() {
        long breakfast = addService("Breakfast", -9996, 10);
        long parking = addService("Parking", -9997, 5);
        // Breakfast is preselected with count 3 and price 10.0, so the total starts at 3 × 10 =
        // 30.
        ServiceSelectAct_dds activity = start(breakfast + ":3:10.0").get();

        assertTrue(box(activity, breakfast).isChecked());
        assertEquals("3", count(activity, breakfast).getText().toString());
        assertTrue(total(activity).startsWith("30"));

        // Ticking parking adds 5 for each of the two days: 30 + 10 = 40. Raising breakfast to 4
        // then gives 40 + 10 = 50, so the total follows text edits in the count field without any
        // button press.
        box(activity, parking).setChecked(true);
        assertTrue(total(activity).startsWith("40"));
        ((EditText) count(activity, breakfast)).setText("4");
        assertTrue(total(activity).startsWith("50"));

        // Breakfast comes first with its edited count 4. Parking carries -9997, the pricing value
        // it was stored with, in the count slot rather than its day count.
        assertEquals(breakfast + ":4:10.0," + parking + ":-9997:5.0", result(activity));
    }

    @Test
    public void tickingFillsTheRowAndAnUntickedServiceStaysUntickedAfterARebuild() {
        long towels = addService("Towels", -9996, 2);
        long parking = addService("Parking", -9997, 5);
        // Towels starts ticked with count 1 from the selection string.
        ActivityController<ServiceSelectAct_dds> controller = start(towels + ":1:2.0");
        ServiceSelectAct_dds activity = controller.get();

        // the day count of a ticked all-days service shows in its row
        box(activity, parking).setChecked(true);
        assertEquals("2", count(activity, parking).getText().toString());
        // Unticking clears the count field; ticking again shows 0, not the earlier 1.
        box(activity, towels).setChecked(false);
        assertEquals("", count(activity, towels).getText().toString());
        box(activity, towels).setChecked(true);
        assertEquals("0", count(activity, towels).getText().toString());
        box(activity, towels).setChecked(false);

        // coming back to the screen rebuilds the list
        controller.pause().stop().restart().start().resume();
        // After the restart the ticks follow what was done on screen, not the "svi" extra the
        // activity was started with, in which towels was ticked.
        assertFalse(box(activity, towels).isChecked());
        assertTrue(box(activity, parking).isChecked());
        assertEquals("2", count(activity, parking).getText().toString());
        // Towels is left out of the result, so only ticked rows are returned.
        assertEquals(parking + ":-9997:5.0", result(activity));
    }

    @Test
    public void aServiceIsAddedAndEditedAndTheListShowsIt() {
        ServiceSelectAct_dds list = start("").get();
        list.findViewById(R.id.ss_add_button).performClick();
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(ServiceEditAct_dds.class.getName(), add.getComponent().getClassName());
        // The add button starts the editor for a result with id -1 when no row is being edited.
        assertEquals(-1L, add.getLongExtra("id", 0));

        ServiceEditAct_dds editor = Robolectric.buildActivity(ServiceEditAct_dds.class, add).setup().get();
        ((EditText) editor.findViewById(R.id.svc_edit_name)).setText("Sauna");
        ((EditText) editor.findViewById(R.id.svc_edit_price)).setText("12,5");
        ((RadioGroup) editor.findViewById(R.id.svc_edit_pricing)).check(R.id.svc_edit_quantity);
        ((CheckBox) editor.findViewById(R.id.svc_edit_per_pax)).setChecked(true);
        // The price was typed with a comma as decimal separator and is stored as 12.5. The
        // quantity radio button is saved as -9996 and the ticked per person box as -9994, as the
        // queries below assert.
        editor.findViewById(R.id.svc_edit_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        ContentValues added = db.queryRow(app.getString(R.string.tbl_rsrc_affiliates),
                app.getString(R.string.tbl_services_cnm_label_hm) + " = ?", new String[]{"Sauna"}, null);
        long sauna = added.getAsLong("_id");
        assertEquals(12.5, added.getAsDouble(app.getString(R.string.tbl_services_cnm_cost_hm)), 0);
        assertEquals(-9996, (int) added.getAsInteger(app.getString(R.string.tbl_services_cnm_cost_type_hm)));
        assertEquals(-9994, (int) added.getAsInteger(app.getString(R.string.tbl_services_cnm_per_pax_hm)));
        // Handing the editor's result back to the list makes it show the new row, whose label view
        // starts with the name.
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);
        assertTrue(((TextView) ((LinearLayout) row(list, sauna).getChildAt(1)).getChildAt(1)).getText().toString().startsWith("Sauna"));

        // a tap on the row opens it for editing
        row(list, sauna).getChildAt(1).performClick();
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        editor = Robolectric.buildActivity(ServiceEditAct_dds.class, edit).setup().get();
        // The editor shows the stored price with two decimals.
        assertEquals("12.50", ((EditText) editor.findViewById(R.id.svc_edit_price)).getText().toString());
        ((EditText) editor.findViewById(R.id.svc_edit_price)).setText("15");
        ((CheckBox) editor.findViewById(R.id.svc_edit_active)).setChecked(false);
        editor.findViewById(R.id.svc_edit_save).performClick();
        // Saving writes 15 over 12.5 in the same row id, and the cleared active box stores 0.
        ContentValues saved = db.getRow(app.getString(R.string.tbl_rsrc_affiliates), sauna);
        assertEquals(15.0, saved.getAsDouble(app.getString(R.string.tbl_services_cnm_cost_hm)), 0);
        assertEquals(0, (int) saved.getAsInteger(app.getString(R.string.tbl_services_cnm_active_hm)));
    }
}
