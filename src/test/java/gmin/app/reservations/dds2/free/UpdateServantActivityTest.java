/*
 * Opens UpdateServantActivity for the third group returned by ColorMapLoader.loadGroups, passing
 * its id under "servant_id". It fills title and name, picks the seventh colour swatch and saves.
 * It then reads the name map and the record back through ColorMapLoader to check all three.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.absence.ColorMapLoader;
import app.absence.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class UpdateServantActivityTest {

    @Test
    public void aCategoryGetsItsNewTitleNameAndColour() {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = new DatabaseHelper(app);
        long id = ColorMapLoader.loadGroups(app, db).get(2).getId();
        UpdateServantActivity activity = Robolectric.buildActivity(UpdateServantActivity.class,
                new Intent(app, UpdateServantActivity.class).putExtra("servant_id", id)).setup().get();

        ((EditText) activity.findViewById(R.id.crm_servant_title)).setText("VIP ");
        ((EditText) activity.findViewById(R.id.crm_servant_name)).setText("guests");
        ((ViewGroup) activity.findViewById(R.id.crm_servant_colors)).getChildAt(6).performClick();
        activity.findViewById(R.id.crm_servant_save).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The saved name is the title joined to the name with the title's trailing space dropped:
        // "VIP " and "guests" give "VIPguests".
        assertEquals("VIPguests", ColorMapLoader.getNameMap(app, db).get(id));
        ContentValues category = ColorMapLoader.getRecord(id, app, db);
        // Swatch index 6 matches the resource category_color_7, and that value is stored in the
        // free_bg_color column.
        assertEquals(app.getResources().getInteger(R.integer.category_color_7),
                (int) category.getAsInteger(app.getString(R.string.free_bg_color)));
        db.close();
    }
}
