/*
 * Checks the two tap behaviours of the customer list on one stored customer. Started with the
 * "ppm" extra, a tap returns the customer's row id as "pid" with RESULT_OK. Started without it, a
 * tap opens CreateUserActivity for that row.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.absence.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class CustomersActivityTest {

    /**
     * Matches on the text of each row's second child. fail throws when no row matches, so the null
     * return is never reached.
     */
    private View row(Activity activity, String text) {
        ViewGroup list = activity.findViewById(R.id.crm_customers_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            if (text.equals(((TextView) row.getChildAt(1)).getText().toString()))
                return row;
        }
        fail("no row " + text);
        return null;
    }

    @Test
    public void aTappedCustomerIsPickedOrOpened() {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = new DatabaseHelper(app);
        ContentValues values = new ContentValues();
        values.put(app.getString(R.string.CustomerFirstname), "Zoe");
        values.put(app.getString(R.string.CustomerLastname), "Quist");
        values.put(app.getString(R.string.CustomerPhone), "5550199");
        values.put(app.getString(R.string.CustomerId), 1);
        // The id both screens are expected to pass on.
        long id = db.getWritableDatabase().insert(app.getString(R.string.tbl_nm_person_crd), null, values);
        // Closed before the activities start, so they read the row through their own database
        // access.
        db.close();

        CustomersActivity picker = Robolectric.buildActivity(CustomersActivity.class,
                new Intent(app, CustomersActivity.class).putExtra("ppm", true)).setup().get();
        // A row shows first and last name, then the phone, with two spaces on each side of the
        // slash.
        row(picker, "Zoe Quist  /  5550199").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(id, shadowOf(picker).getResultIntent().getLongExtra("pid", -1));

        CustomersActivity list = Robolectric.buildActivity(CustomersActivity.class).setup().get();
        row(list, "Zoe Quist  /  5550199").performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(CreateUserActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getLongExtra("user_db_id", -1));
    }
}
