/*
 * Tests the resources list and the group settings screens. The first test inserts a visible
 * service "Sauna", toggles its visibility box and renames it while picking a colour in the editor
 * its row starts. It then adds a separator through the add popup. The second test moves the
 * default group up in SetGrpListPositionAct and unticks the first group in ActGroupMenuItems,
 * reading both changes back through ColorMapLoader. Editor results are handed back to the list
 * with receiveResult.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import app.absence.AbsenceEntry;
import app.absence.ColorMapLoader;
import app.absence.DatabaseHelper;
import app.absence.ServiceQuery;
import o3.ServiceButton;

@RunWith(RobolectricTestRunner.class)
public class ResourcesListActTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DatabaseHelper db;

    @Before
    public void setUp() {
        db = new DatabaseHelper(app);
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Shorthand for reading a string resource, mostly the column names.
     */
    private String s(int id) {
        return app.getString(id);
    }

    /** The list row whose button reads name, or null. */
    private TableRow row(ResourcesListAct activity, String name) {
        ViewGroup table = (ViewGroup) activity.findViewById(R.id.resources_list_view);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            if (name.equals(((ServiceButton) row.getChildAt(1)).getText().toString()))
                return row;
        }
        return null;
    }

    /** Runs the editor the intent starts, types the name (and picks the first colour) and saves. */
    private Intent edit(Intent intent, String name, boolean pickColor) throws Exception {
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        ((EditText) activity.findViewById(R.id.rsc_edit_name)).setText(name);
        if (pickColor)
            ((LinearLayout) activity.findViewById(R.id.rsc_edit_colors)).getChildAt(1).performClick();
        activity.findViewById(R.id.rsc_edit_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return intent;
    }

    /**
     * Scans every service and returns the values of the first whose name matches, or null if none
     * does.
     */
    private ContentValues byName(String name) {
        for (AbsenceEntry entry : ServiceQuery.getServices(app, db))
            if (name.equals(entry.getValues().getAsString(s(R.string.tag_tablecolumn_servicename_key))))
                return entry.getValues();
        return null;
    }

    @Test
    public void aResourceIsHiddenEditedAndASeparatorAdded() throws Exception {
        ContentValues values = new ContentValues();
        values.put(s(R.string.tag_tablecolumn_servicename_key), "Sauna");
        values.put(s(R.string.tag_tablecolumn_showtile_key), 1);
        long id = ServiceQuery.insertEntry(values, app, db);
        ResourcesListAct list = Robolectric.buildActivity(ResourcesListAct.class).setup().get();
        ShadowActivity shadow = shadowOf(list);

        ((CheckBox) row(list, "Sauna").getChildAt(0)).performClick();
        assertEquals(0, (int) ServiceQuery.getService(id, app, db).getAsInteger(s(R.string.tag_tablecolumn_showtile_key)));

        row(list, "Sauna").performClick();
        // Row clicks start the editor for a result, and its "id" extra must carry the service id.
        Intent editor = shadow.getNextStartedActivityForResult().intent;
        assertEquals(id, editor.getLongExtra("id", -1));
        // Feeding RESULT_OK back lets the list reload, so the renamed row can be found by its new
        // name.
        shadow.receiveResult(edit(editor, "Sauna 2", true), Activity.RESULT_OK, new Intent());
        assertNotNull(row(list, "Sauna 2"));
        // The colour picked at index 1 is expected to be stored as this exact integer.
        assertEquals(-16760197, (int) ServiceQuery.getService(id, app, db).getAsInteger(s(R.string.tag_tablecolumn_colorcode_key)));

        list.findViewById(R.id.buttonAddResource).performClick();
        // The add button opens a popup, and AddSeparatorButton inside it starts the editor. Idling
        // lets that start happen before the next started intent is read.
        shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.AddSeparatorButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadow.receiveResult(edit(shadow.getNextStartedActivityForResult().intent, "Wellness", false),
                Activity.RESULT_OK, new Intent());
        ContentValues separator = byName("Wellness");
        // A separator is told apart from a plain resource by servicedeadoff 1, and it is also
        // stored as shown.
        assertEquals(1, (int) separator.getAsInteger(s(R.string.tag_tablecolumn_servicedeadoff_key)));
        assertEquals(1, (int) separator.getAsInteger(s(R.string.tag_tablecolumn_showtile_key)));
        assertNotNull(row(list, "Wellness"));
    }

    @Test
    public void theSettingsMoveTheDefaultGroupUpAndTakeAGroupOffTheLists() {
        AppConfigActivity settings = Robolectric.buildActivity(AppConfigActivity.class).setup().get();
        // The default group's id is read before any move, so the later check compares against it.
        long defaultId = ColorMapLoader.getDefaultCategory(app, db).getAsLong("_id");
        settings.findViewById(R.id.groupsOfReservationsSett).performClick();
        Intent position = shadowOf(settings).getNextStartedActivityForResult().intent;
        SetGrpListPositionAct positions = Robolectric.buildActivity(SetGrpListPositionAct.class, position).setup().get();

        positions.findViewById(R.id.grp_position_up).performClick();
        positions.findViewById(R.id.grp_position_save).performClick();
        // After one up move and a save, the default group is expected to come first in loadGroups
        // order.
        assertEquals(defaultId, ColorMapLoader.loadGroups(app, db).get(0).getId());

        settings.findViewById(R.id.visitsGroupsButton).performClick();
        Intent menu = shadowOf(settings).getNextStartedActivityForResult().intent;
        ActGroupMenuItems items = Robolectric.buildActivity(ActGroupMenuItems.class, menu).setup().get();
        ((CheckBox) ((ViewGroup) items.findViewById(R.id.grp_menu_list)).getChildAt(0)).performClick();
        ArrayList<AbsenceEntry> groups = ColorMapLoader.loadGroups(app, db);
        assertEquals(0, (int) groups.get(0).getValues().getAsInteger(s(R.string.key_v_public)));
        assertEquals(1, (int) groups.get(1).getValues().getAsInteger(s(R.string.key_v_public)));
    }
}
