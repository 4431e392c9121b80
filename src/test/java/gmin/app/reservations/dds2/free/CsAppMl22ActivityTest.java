/*
 * Drives the main schedule activity under Robolectric against a real SQLite database that setUp
 * seeds with one service, one employee, one customer and one color group. Each test adds its own
 * reservations through booking, then starts the activity with start, which drains the main looper
 * so the grid built by the AsyncTask is on screen before any assertion. Views are located by
 * walking the tree (find), by reservation id among the grid's direct children (block), or inside
 * the popup shown last (clickInPopup). What a UI action wrote is checked by reading the row back
 * through AppointmentQuery.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import app.absence.AppointmentQuery;
import app.absence.DatabaseHelper;
import app.absence.DateFormatter;
import app.absence.StorageManager;
import gmin.app.reservations.dds2.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.dds2.free.srch2.SearchRsv_v2;
import gmin.app.reservations.dds2.free.tdl.ToDoTasksActivity;
import o3.AppointmentView;

/** The main screen, its navigation, the cell and block menus, the main menu and the exit. */
@RunWith(RobolectricTestRunner.class)
public class CsAppMl22ActivityTest {

    /**
     * All table and column names below are string resources resolved through this context, so the
     * schema the tests use follows the app's resources.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private DatabaseHelper db;
    /**
     * Row ids created in setUp; every booking references the service, customer and color group,
     * and the employee is chosen per call.
     */
    private long sauna, ann, eve, blue;
    /**
     * Tomorrow at the current hour with minutes, seconds and millis zeroed; set in setUp, and
     * bookings and expected dates are offsets from it.
     */
    private Calendar day;

    /**
     * The arguments alternate a column-name resource id and its value, so they must come in pairs.
     * For example, insert(t, R.string.col_name, "Ann") stores col_name = "Ann". Every value goes
     * in as its String.valueOf.
     */
    private long insert(int table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2)
            values.put(ctx.getString((Integer) columnsAndValues[i]), String.valueOf(columnsAndValues[i + 1]));
        // Returns the new row id, which is -1 when SQLiteDatabase.insert fails.
        return db.getWritableDatabase().insert(ctx.getString(table), null, values);
    }

    /** A one-hour sauna reservation of Eve with the employee, days after the test day at the hour; state 2 = in the strip. */
    private long booking(long employee, int days, int hour, int state) {
        // Cloned so the shared test day is not moved; days = 5 and hour = 9 give six days after
        // today at 09:00, with minutes and seconds already zero.
        Calendar start = (Calendar) day.clone();
        start.add(Calendar.DAY_OF_MONTH, days);
        start.set(Calendar.HOUR_OF_DAY, hour);
        // 3600000 ms is the one hour later printed as "1 h 00 min", and credit 50 is the amount
        // the slip shows. The lock column holds the state: 0 draws the reservation as a grid
        // block, and 2 puts it in the strip of not-registered items, as the tests below assert.
        return insert(R.string.dex_table, R.string.dex_title, "Massage", R.string.appointment_service, sauna,
                R.string.appointment_employee, employee, R.string.appointment_sharedUserIds, eve,
                R.string.appointment_group, blue, R.string.appointment_start, start.getTimeInMillis(),
                R.string.appointment_durationMillis, 3600000, R.string.appointment_credit, 50,
                R.string.dds_myBase_lock_colname, state);
    }

    @Before
    public void setUp() {
        // the grid is drawn by an AsyncTask: run it at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A new helper per test; only the reservation table is emptied, so reservation counts in
        // the tests start from zero.
        db = new DatabaseHelper(ctx);
        db.getWritableDatabase().delete(ctx.getString(R.string.dex_table), null, null);
        // A showtile value of 1 makes the service a visible grid row; with its short name it also
        // fills the slip's service line.
        sauna = insert(R.string.tbl_nm_services, R.string.tag_tablecolumn_servicename_key, "Sauna",
                R.string.tag_tablecolumn_servicetextshortname_key, "Hot room", R.string.tag_tablecolumn_showtile_key, 1);
        ann = insert(R.string.tb_employees, R.string.col_name, "Ann");
        eve = insert(R.string.tbl_nm_person_crd, R.string.CustomerFirstname, "Eve", R.string.CustomerLastname, "Stone",
                R.string.CustomerPhone, "5550101", R.string.CustomerEmail, "eve@example.org");
        blue = insert(R.string.tbl_nm_cal_colors, R.string.servant_name, "Blue", R.string.free_bg_color, 2131361826);
        // The fields below turn now into tomorrow on a whole hour, so booking can set the hour and
        // get an exact start time.
        day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Runs everything queued on the paused main looper, so posted UI work and AsyncTask results
     * are applied before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<CsAppMl22Activity> start() {
        // setup() takes the activity through create, start, resume and visible; the idle that
        // follows lets the grid finish drawing.
        ActivityController<CsAppMl22Activity> controller = Robolectric.buildActivity(CsAppMl22Activity.class).setup();
        idle();
        return controller;
    }

    /** The first view of the type (with the text, unless null) in the tree. */
    private static View find(View root, Class<?> type, String text) {
        // The node is tested before its children, so the search is depth-first in pre-order. When
        // a text is given, the type must be a TextView or subclass, or the cast fails.
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Only direct children of rootTable are scanned. A null result means the reservation is not
     * drawn, which several tests assert on purpose.
     */
    private static AppointmentView block(Activity activity, long id) {
        ViewGroup grid = activity.findViewById(R.id.rootTable);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (grid.getChildAt(i) instanceof AppointmentView && ((AppointmentView) grid.getChildAt(i)).appointmentId == id)
                return (AppointmentView) grid.getChildAt(i);
        return null;
    }

    /** Clicks the view of the id in the popup shown last. */
    private static void clickInPopup(int id) {
        // Each call must come right after the action that opens the popup, since only the most
        // recent popup is searched.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        idle();
    }

    /** Presses the grid in the sauna row (the first), in the column of the test day, and holds. */
    private static void longPressCell(Activity activity) {
        View grid = activity.findViewById(R.id.rootTable);
        // One column plus the gap between columns; x = step + step / 2 is the middle of the second
        // column. For example, with a 100 px column and a 10 px gap, step = 110 and x = 165. y =
        // 10 lies in the first row.
        int step = activity.getResources().getDimensionPixelSize(R.dimen.column_width)
                + activity.getResources().getDimensionPixelSize(R.dimen.column_middlegap);
        // The down event records the touch position before performLongClick, which carries no
        // coordinates of its own.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, step + step / 2, 10, 0));
        grid.performLongClick();
        idle();
    }

    private ContentValues row(long id) {
        return AppointmentQuery.getById(id, ctx, db);
    }

    private static String header(Calendar date) {
        // Day of month, short month name and year in the default locale, matching the end of the
        // screen's title text.
        return String.format(Locale.getDefault(), "%te %tb %tY", date, date, date);
    }

    @Test
    public void mainScreenShowsRowsBlocksAndTheSlipOfATappedBlock() {
        long id = booking(ann, 0, 10, 0);
        CsAppMl22Activity activity = start().get();

        // The screen opens on today's date, not on the booked day.
        assertTrue(((TextView) activity.findViewById(R.id.wallpaper_button)).getText().toString().endsWith(header(Calendar.getInstance())));
        assertNotNull(find(activity.findViewById(R.id.grid_schedule_view_row_container_layout), TextView.class, "Sauna"));
        assertNotNull(find(activity.findViewById(R.id.rootTable), TextView.class, "Blue"));

        // A plain tap opens the slip. The employee name lands in slip_customer, while the
        // customer's name and phone appear in slip_content.
        block(activity, id).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_slip).getVisibility());
        assertEquals("Ann", ((TextView) activity.findViewById(R.id.slip_customer)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.slip_content)).getText().toString().contains("Eve Stone / 5550101"));
        assertEquals("Sauna  /  Hot room", ((TextView) activity.findViewById(R.id.slip_timetimer_for_en)).getText().toString());
        assertEquals("50", ((TextView) activity.findViewById(R.id.payed_value)).getText().toString());
    }

    @Test
    public void navigationMovesByAWeekPicksADateAndFiltersByEmployee() {
        // A second employee lets the filter below show that one block stays while the other goes.
        long bob = insert(R.string.tb_employees, R.string.col_name, "Bob");
        long annsId = booking(ann, 0, 10, 0);
        long bobsId = booking(bob, 0, 14, 0);
        ActivityController<CsAppMl22Activity> controller = start();
        CsAppMl22Activity activity = controller.get();
        TextView title = activity.findViewById(R.id.wallpaper_button);

        // The "month" buttons move the shown date by seven days, as the title asserts.
        activity.findViewById(R.id.button_monthnext).performClick();
        idle();
        Calendar week = Calendar.getInstance();
        week.add(Calendar.DAY_OF_MONTH, 7);
        assertTrue(title.getText().toString().endsWith(header(week)));
        activity.findViewById(R.id.button_monthprev).performClick();
        idle();
        assertTrue(title.getText().toString().endsWith(header(Calendar.getInstance())));

        // the date picker gets the shown date and gives back the picked one
        activity.findViewById(R.id.datepickerButton).performClick();
        // The click only records the intent, so the picker is built by hand from that same intent.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(DatePickerAct.class.getName(), pick.getComponent().getClassName());
        DatePickerAct picker = Robolectric.buildActivity(DatePickerAct.class, pick).setup().get();
        ((DatePicker) picker.findViewById(R.id.dpd_date)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.findViewById(R.id.dpd_ok).performClick();
        Intent picked = shadowOf(picker).getResultIntent();
        // The "fd" extra still holds today's day of month after tomorrow is picked, while the
        // title afterwards shows the picked day.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), picked.getIntExtra("fd", -1));
        // The result is delivered between pause and resume, the order in which a returning
        // activity receives it.
        controller.pause();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
        controller.resume();
        idle();
        assertTrue(title.getText().toString().endsWith(header(day)));

        // only the picked employee's blocks stay
        assertNotNull(block(activity, bobsId));
        // The employee field opens a popup list; picking an entry sets the field's text and
        // redraws the grid for that employee only.
        activity.findViewById(R.id.resourceSelectEditText).performClick();
        find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), TextView.class, "Ann").performClick();
        idle();
        assertEquals("Ann", ((TextView) activity.findViewById(R.id.resourceSelectEditText)).getText().toString());
        assertNotNull(block(activity, annsId));
        assertNull(block(activity, bobsId));
    }

    @Test
    public void longPressOnAnEmptyCellAddsOrPastesTheStripsReservationAfterTheSlotCheck() {
        // Two strip reservations, six and seven days after today at 09:00; the strip starts with
        // both.
        long stripped = booking(ann, 5, 9, 2);
        long second = booking(ann, 6, 9, 2);
        CsAppMl22Activity activity = start().get();
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.linearLayout_not_registered)).getChildCount());

        longPressCell(activity);
        clickInPopup(R.id.rsvmenu_addbutton);
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddReservationActivity.class.getName(), add.getComponent().getClassName());
        // The add screen receives the pressed column's day, which equals the test day, and the
        // service of the first row by id and name.
        assertEquals(day.get(Calendar.DAY_OF_MONTH), add.getIntExtra("day", -1));
        assertEquals(sauna, add.getLongExtra("srvc_id", -1));
        assertEquals("Sauna", add.getStringExtra("srvc_sname"));

        // move: the first strip reservation goes to the cell's day at its own time
        longPressCell(activity);
        clickInPopup(R.id.rsvmenu_nextbutton);
        // Compared in whole minutes, with the test day set to the strip item's own hour of 09:00.
        day.set(Calendar.HOUR_OF_DAY, 9);
        assertEquals(day.getTimeInMillis() / 60000, row(stripped).getAsLong(ctx.getString(R.string.appointment_start)) / 60000);
        // State 0 shows the reservation left the strip, and its block is now on the grid.
        assertEquals(0, (long) row(stripped).getAsLong(ctx.getString(R.string.dds_myBase_lock_colname)));
        assertNotNull(block(activity, stripped));

        // copy of the other one to the same slot: taken, so nothing changes
        longPressCell(activity);
        clickInPopup(R.id.rsvmenu_nextstandingbutton);
        // Still two rows: the copy was refused because 09:00 on that day is already taken, and the
        // second item keeps state 2.
        assertEquals(2, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), ctx.getString(R.string.dex_table)));
        assertEquals(2, (long) row(second).getAsLong(ctx.getString(R.string.dds_myBase_lock_colname)));
    }

    @Test
    public void longPressOnABlockEditsMovesCopiesDeletesAndMailsTheCustomer() {
        long id = booking(ann, 0, 10, 0);
        long other = booking(ann, 0, 14, 0);
        CsAppMl22Activity activity = start().get();

        block(activity, id).performLongClick();
        clickInPopup(R.id.rsvmenu_changebutton2);
        // The change item starts an editor with the reservation id as "appointment_db_id".
        assertEquals(id, shadowOf(activity).getNextStartedActivity().getLongExtra("appointment_db_id", -1));

        block(activity, id).performLongClick();
        clickInPopup(R.id.rsvmenu_cancelbutton2);
        // After this item, the query returns one row and the strip holds one item, while the block
        // stays on the grid for the next step.
        assertEquals(1, AppointmentQuery.queryAppointments(false, -9999L, -9999L, ctx, db, -1L, -1L, 0).size());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.linearLayout_not_registered)).getChildCount());

        block(activity, id).performLongClick();
        clickInPopup(R.id.rsvmenu_refreshbutton2);
        // The refresh item sends the reservation back to the strip: state 2 and no block on the
        // grid.
        assertEquals(2, (long) row(id).getAsLong(ctx.getString(R.string.dds_myBase_lock_colname)));
        assertNull(block(activity, id));

        block(activity, other).performLongClick();
        clickInPopup(R.id.rsvmenu_updatebutton2);
        // Deletion waits for a confirmation dialog; its default key removes the row, so getById
        // returns null.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_default_key).performClick();
        idle();
        assertNull(row(other));

        // e-mail to the one customer of the reservation, with the seeded template
        long mailed = booking(ann, 1, 10, 0);
        activity.findViewById(R.id.button_monthnext).performClick();
        activity.findViewById(R.id.button_monthprev).performClick();
        idle();
        block(activity, mailed).performLongClick();
        clickInPopup(R.id.rsvmenu_rsrcnobutton2);
        View customers = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.customlist);
        ((ViewGroup) customers).getChildAt(1).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser; the mail intent sits inside it as EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"eve@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // the button of the text frame sends her an SMS
        block(activity, mailed).performLongClick();
        clickInPopup(R.id.rsvmenu_rsrccallbutton);
        customers = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.customlist);
        ((ViewGroup) customers).getChildAt(1).performClick();
        // The SMS uses the customer's phone as an smsto: URI.
        assertEquals("smsto:5550101", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theStripCellMailsItsTwoCustomersTheFilledTemplateOnAFreshScreen() {
        long tom = insert(R.string.tbl_nm_person_crd, R.string.CustomerFirstname, "Tom", R.string.CustomerLastname, "Hill",
                R.string.CustomerPhone, "5550102", R.string.CustomerEmail, "tom@example.org");
        ContentValues both = new ContentValues();
        // Shared user ids are stored as one comma-separated string of customer row ids.
        both.put(ctx.getString(R.string.appointment_sharedUserIds), eve + "," + tom);
        db.getWritableDatabase().update(ctx.getString(R.string.dex_table), both, "_id = ?",
                new String[]{String.valueOf(booking(ann, 5, 9, 2))});
        CsAppMl22Activity activity = start().get();

        ((ViewGroup) activity.findViewById(R.id.linearLayout_not_registered)).getChildAt(0).performLongClick();
        clickInPopup(R.id.rsvmenu_rsrcnobutton);
        View customers = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // the select-all box comes first
        ((CompoundButton) find(customers.findViewById(R.id.customlist), ReservationCheckBox.class, null)).setChecked(true);
        customers.findViewById(R.id.sendemail).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Both addresses arrive as a single comma-joined string, not as two array items.
        assertArrayEquals(new String[]{"eve@example.org,tom@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Calendar start = (Calendar) day.clone();
        start.add(Calendar.DAY_OF_MONTH, 5);
        // The text is built from the service name, the start date, the one-hour duration and the
        // employee's name.
        assertEquals("Your reservation: Sauna on " + DateFormatter.formatDate(ctx, start) + ", 1 h 00 min, with Ann. From/Von/Od Android App",
                mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void mainMenuOpensEachScreen() {
        CsAppMl22Activity activity = start().get();
        // Parallel arrays: menu item i must start screen i.
        int[] items = {R.id.shortcut_add_students, R.id.shortcut_add_rooms, R.id.shortcut_timed_reminder_email,
                R.id.show_r_report, R.id.shortcut_todo, R.id.shortcut_sett};
        Class<?>[] screens = {CustomersActivity.class, EmployeesListAct.class, MassMessageActivity2.class,
                SelRsvItems4rptDlg.class, ToDoTasksActivity.class, AppConfigActivity.class};
        for (int i = 0; i < items.length; i++) {
            activity.findViewById(R.id.imageview_DdsMenuBtnImg).performClick();
            clickInPopup(items[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        int[] searches = {R.id.menuitem_searchrsv_future, R.id.menuitem_searchrsv_all_history, R.id.studentBySearch,
                R.id.roomBySearch, R.id.employeeBySearch};
        Class<?>[] searchScreens = {SearchRsv_v2.class, SearchRsv_v2.class, SearchResourceReservationAct.class,
                SearchResourceReservationAct.class, SearchResourceReservationAct.class};
        // Expected "m" extras, one per search item. Since getIntExtra falls back to -1, the
        // history entry passes whether it sends -1 or no extra.
        int[] modes = {SearchRsv_v2.futureSearch, -1, 2, 1, 0};
        for (int i = 0; i < searches.length; i++) {
            activity.findViewById(R.id.imageview_DdsMenuBtnImg).performClick();
            clickInPopup(R.id.shortcut_new_search);
            clickInPopup(searches[i]);
            Intent search = shadowOf(activity).getNextStartedActivity();
            assertEquals(searchScreens[i].getName(), search.getComponent().getClassName());
            assertEquals(modes[i], search.getIntExtra("m", -1));
        }
        activity.findViewById(R.id.imageview_DdsMenuBtnImg).performClick();
        clickInPopup(R.id.shortcut_change_FontSize);
        // The font-size item stores 1.5 where the default is 1; the zero delta demands the exact
        // float.
        assertEquals(1.5f, activity.getSharedPreferences(activity.getPackageName(), 0).getFloat(activity.getString(R.string.appcfg_fontsize_key), 1f), 0f);
    }

    @Test
    public void backFinishesAndTheExitPurgesWhatEndedBeforeTheKeptWeek() {
        // Keeps one week of data; the purge is checked after the activity is destroyed.
        new StorageManager(ctx).setValue(ctx.getString(R.string.conf_LeaveData_key), "WEEK");
        // Relative to tomorrow, -4 is three days before today and stays; -10 is nine days before
        // today and is deleted.
        long recent = booking(ann, -4, 10, 0);
        long old = booking(ann, -10, 10, 0);
        ActivityController<CsAppMl22Activity> controller = start();

        // the first back closes the banner, the second leaves
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back hides the banner container and does not finish the activity.
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(View.GONE, controller.get().findViewById(R.id.mainactAd2Container).getVisibility());
        assertFalse(controller.get().isFinishing());
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(controller.get().isFinishing());
        // The rows are checked only after destroy, so the purge is expected somewhere on the way
        // through pause, stop and destroy.
        controller.pause().stop().destroy();
        assertNotNull(row(recent));
        assertNull(row(old));
    }

    @Test
    public void aSingleVisibleRowGivesTheGridItsHeight() {
        ContentValues hidden = new ContentValues();
        hidden.put(ctx.getString(R.string.tag_tablecolumn_showtile_key), 0);
        // Every service but the seeded one is hidden, so exactly one row remains visible.
        db.getWritableDatabase().update(ctx.getString(R.string.tbl_nm_services), hidden, "_id <> ?", new String[]{String.valueOf(sauna)});
        CsAppMl22Activity activity = start().get();

        // The expected height is half a divider plus one row. For example, a 2 px divider and a 48
        // px row give 49.
        int step = activity.getResources().getDimensionPixelSize(R.dimen.divider_size) / 2
                + activity.getResources().getDimensionPixelSize(R.dimen.scheduleday_timed_apps_day_tile_row_height);
        assertEquals(step, activity.findViewById(R.id.rootTable).getLayoutParams().height);
    }

    @Test
    public void aHeaderDateRedrawsTheBlocksOnTheRowsItRedraws() {
        // Relative to tomorrow, -1 is today at 10:00, so the block is in today's column.
        long id = booking(ann, -1, 10, 0);
        CsAppMl22Activity activity = start().get();
        // a new first row, not yet on the screen
        insert(R.string.tbl_nm_services, R.string.tag_tablecolumn_servicename_key, "Bath",
                R.string.tag_tablecolumn_showtile_key, 1, R.string.srvc_colSortKey, 0);

        // today's header button: the hours of today
        ((ViewGroup) activity.findViewById(R.id.date_row)).getChildAt(0).performClick();
        // Also runs main-looper tasks delayed by up to 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View saunaRow = find(activity.findViewById(R.id.grid_schedule_view_row_container_layout), TextView.class, "Sauna");
        // After the redraw, the block keeps the same top margin as its row, even with a new row
        // sorted above it.
        assertEquals(((RelativeLayout.LayoutParams) saunaRow.getLayoutParams()).topMargin,
                ((RelativeLayout.LayoutParams) block(activity, id).getLayoutParams()).topMargin);
    }

    /** The start keeps the stored storage folder when its files cannot be moved to the current one. */
    @Test
    public void aStorageFolderThatCannotBeMovedStaysStored() throws Exception {
        String key = ctx.getString(R.string.db_key_storage);
        // The storage folder stored at start, read before the key is pointed at the other folder.
        File current = new File(StorageManager.lookupValue(ctx, key));
        File old = new File(ctx.getFilesDir(), "Reservations");
        new File(old, "photos").mkdirs();
        new File(old, "photos/a.jpg").createNewFile();
        // a plain file in the current folder holds the name of the old folder's subfolder
        current.mkdirs();
        // A plain file named like the old folder's subfolder stands in the way of moving that
        // subfolder.
        new File(current, "photos").createNewFile();
        StorageManager.updateValue(ctx, key, old.getPath());
        start();
        // The stored path still names the old folder.
        assertEquals(old.getPath(), StorageManager.lookupValue(ctx, key));
    }

    /** A first start in a language without a country writes the settings seeded after the currency. */
    @Test
    @Config(qualifiers = "fr")
    public void aLanguageWithoutACountryGetsEverySetting() {
        start();
        // The restart-version key holds "0" after a first start in that language.
        assertEquals("0", StorageManager.lookupValue(ctx, ctx.getString(R.string.db_key_restart_version)));
    }
}
