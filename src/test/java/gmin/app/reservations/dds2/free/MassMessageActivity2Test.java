/*
 * Tests the mass-message screen. Picking a group must build one SMS intent addressed to its
 * members' phones, and a reservation without a category must still appear in the message
 * sub-mode's list. Rows are written straight into SQLite by insert. start builds the activity and
 * idles the main looper so its list is filled, and box finds a list row by the id its
 * ReservationCheckBox carries.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.absence.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class MassMessageActivity2Test {

    /**
     * Each test gets a new instance, so every instance reads the application anew.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private DatabaseHelper db;

    @Before
    public void setUp() {
        db = new DatabaseHelper(app);
        // Makes the shadow TelephonyManager report a device that can send SMS before any activity
        // is built.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsSmsCapable(true);
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * pairs alternates a column's string-resource id with its value. For example,
     * (R.string.col_name, "Eve") puts getString(col_name) → "Eve". Every value is stored as its
     * String.valueOf text. An odd count throws ArrayIndexOutOfBoundsException, and the return is
     * the row id SQLiteDatabase.insert gives, or -1 on error.
     */
    private long insert(int table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
            values.put(app.getString((Integer) pairs[i]), String.valueOf(pairs[i + 1]));
        return db.getWritableDatabase().insert(app.getString(table), null, values);
    }

    private MassMessageActivity2 start() {
        MassMessageActivity2 activity = Robolectric.buildActivity(MassMessageActivity2.class).setup().get();
        // Idling after setup lets work posted during creation fill the list before any row is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The check box of the list row that carries id, or null. */
    private ReservationCheckBox box(MassMessageActivity2 activity, long id) {
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.contacts_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Each row's first child is assumed to be a ReservationCheckBox; another view type
            // would throw ClassCastException.
            ReservationCheckBox box = (ReservationCheckBox) ((ViewGroup) rows.getChildAt(i)).getChildAt(0);
            if (box.getReservationId() == id)
                return box;
        }
        return null;
    }

    @Test
    public void theSmsGoesToThePhonesOfThePickedGroup() {
        // The group's row id is what box later matches, so the group's list row must carry that
        // same id.
        long group = insert(R.string.tbl_nm_cal_colors, R.string.servant_name, "Regulars",
                R.string.free_bg_color, app.getResources().getInteger(R.integer.category_color_3));
        insert(R.string.tbl_nm_person_crd, R.string.CustomerId, group, R.string.CustomerLastname, "Adams",
                R.string.CustomerFirstname, "Ann", R.string.CustomerPhone, "5550101");
        insert(R.string.tbl_nm_person_crd, R.string.CustomerId, group, R.string.CustomerLastname, "Baker",
                R.string.CustomerFirstname, "Bob", R.string.CustomerPhone, "5550202");
        // With three members, the shown count of "2" and recipients without "12" mean this member
        // is expected to be left out.
        insert(R.string.tbl_nm_person_crd, R.string.CustomerId, group, R.string.CustomerLastname, "Clark",
                R.string.CustomerFirstname, "Cy", R.string.CustomerPhone, "12");
        MassMessageActivity2 activity = start();

        box(activity, group).performClick();
        // The count is read right after the click, so ticking the box must update it on the spot.
        assertEquals("2", ((TextView) activity.findViewById(R.id.new_sent_count)).getText().toString());
        ((EditText) activity.findViewById(R.id.new_mass_text)).setText("Closed on Monday");
        activity.findViewById(R.id.send_mass_message).performClick();

        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The recipients follow "smsto:", joined by commas, in the order the members were
        // inserted.
        assertEquals("smsto:5550101,5550202", sms.getDataString());
        assertEquals("Closed on Monday", sms.getStringExtra("sms_body"));
    }

    @Test
    public void aReservationWithoutCategoryIsListedWithAllReservations() {
        long employee = insert(R.string.tb_employees, R.string.col_name, "Eve");
        long service = insert(R.string.tbl_nm_services, R.string.tag_tablecolumn_servicename_key, "Sauna",
                R.string.tag_tablecolumn_showtile_key, 1);
        // The reservation has an employee, a service, a start one hour from now and a one-hour
        // duration, but no category column at all.
        long reservation = insert(R.string.dex_table, R.string.appointment_employee, employee,
                R.string.appointment_service, service, R.string.appointment_start, System.currentTimeMillis() + 3600000L,
                R.string.appointment_durationMillis, 3600000L);
        MassMessageActivity2 activity = start();

        // send_mode opens a popup. Its submode_message entry switches the list, and idling lets
        // the reload finish before box searches it.
        activity.findViewById(R.id.send_mode).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.submode_message).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(box(activity, reservation));
    }
}
