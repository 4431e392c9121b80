/*
 * Runs the main schedule screen: it keeps a selected date and employee, draws the service columns
 * and a strip of cached reservations through ScheduleGrid, and lets the user step the date,
 * search, pick an employee and act on slots and reservations through popups. The three date
 * fields, selectedEmployeeId and the static dayReservations map are the shared state that the
 * redraws hand to ScheduleGrid.refreshSchedule. onCreate wires views and sets the start date.
 * onStart rereads settings and rebuilds dayReservations. onResume, which Android runs after
 * onActivityResult, then draws the strip and grid for whatever date a returning activity chose.
 * Reservation popups record the tapped view in selectedAppointmentView or selectedCacheView, and
 * the click handler and confirm callbacks read those fields later, so a popup must be shown before
 * its buttons or dialogs act.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.dds2.free.rmd.AlarmAudioService;
import gmin.app.reservations.dds2.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.dds2.free.srch2.SearchRsv_v2;
import gmin.app.reservations.dds2.free.tdl.CreateTaskActivity;
import gmin.app.reservations.dds2.free.tdl.ToDoTasksActivity;

import popup.PopupBuilder;
import app.absence.AppointmentNotifier;
import app.absence.AppointmentQuery;
import app.absence.ServiceQuery;
import app.absence.DatabaseHelper;
import app.absence.ContactPicker;
import app.absence.AdBanner;
import app.absence.SelectionTracker;
import app.absence.NetworkChecker;
import app.absence.OptionsMenuBuilder;
import app.absence.BackgroundSyncTask;
import app.absence.PermissionHelper;
import app.absence.BannerAds;
import app.absence.PhoneIntents;
import app.absence.TimerDisplay;
import app.absence.RecordEditor;
import app.absence.ConfirmDialog;
import app.absence.RecordReader;
import app.absence.SyncState;
import app.absence.TimelineDialogs;
import app.absence.ChangeGuard;
import app.absence.DateFormatter;
import app.absence.StorageManager;
import app.absence.ThemeHelper;
import app.absence.AbsenceQuery;
import app.absence.ContactDialogs;
import donation.DonationPrompt;
import app.sms.reminder.CacheInvalidator;
import app.sms.reminder.TimedReminderSender;
import o3.CacheCellView;
import o3.AppointmentView;
import app.absence.MenuPopup;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Extends ComponentActivity but still launches other screens with startActivityForResult and
 * handles them in onActivityResult. Each result is matched only by the request code it was started
 * with, read from integer resources, so two launches that share a code also share one result
 * branch.
 */
public class CsAppMl22Activity extends ComponentActivity {


    /**
     * Touched only by the lifecycle methods, which pause, resume and destroy it, each behind a
     * null check.
     */
    private AdView adView;
    /**
     * Background task started in onCreate when the app is not ad-free, or created in onResume if
     * it is still null. onPause and onResume pause and resume it, and the back key waits on its
     * status code before leaving.
     */
    BackgroundSyncTask loadTask;


    private boolean pendingRefresh = false;
    /**
     * Both self and activity refer to this instance, which lets the anonymous listeners and
     * callbacks pass the activity without writing CsAppMl22Activity.this.
     */
    private final ComponentActivity self = this;
    private Integer boxedFirstValue = null;
    private Integer boxedSecondValue = null;
    /**
     * Created in onCreate and passed only to drawServiceColumns; the other ScheduleGrid and
     * permission calls get the handler field instead.
     */
    private Handler uiHandler = null;


    String pendingText = "";



    /**
     * Settings snapshot read in onCreate and again in every onStart, so values changed in other
     * activities are picked up on return; weekStart is taken from it.
     */
    ContentValues settingsValues = null;

    /**
     * Static, so it outlives a single instance. onCreate stores the theme in force, and onStart
     * and onActivityResult compare against it to restart the screen when the theme has changed.
     */
    private static int lastThemeIndex;
    /**
     * Supplies the timeline setting, which is parsed as an int each time it is needed. A value of
     * 0 makes the date arrows step one day, and 1 makes them step daysInWeek days.
     */
    StorageManager settingsStore;
    DatabaseHelper dbHelper;


    int weekStart;
    /**
     * Fixed to 7 in onStart; shiftDate uses it as the step size when the timeline setting is 1.
     */
    int daysInWeek;
    /**
     * Static employee id, where -1 means no employee is chosen. onCreate resets it to -1 so each
     * new instance starts without a selection, and selectEmployee falls back to -1 whenever the id
     * has no matching record.
     */
    private static long selectedEmployeeId =-1;


    Button dateButton;

    /**
     * Static map returned by ScheduleGrid.drawServiceColumns and passed back into every
     * refreshSchedule call. It is replaced rather than updated whenever the columns are redrawn:
     * in onStart, after settings or merge results, and after a font size change.
     */
    private static HashMap dayReservations = new HashMap();

    /**
     * Keeps the selected employee id for other components. onCreate builds and attaches one, and
     * selectEmployee creates one on demand if it runs first.
     */
    private SelectionTracker selectionTracker;


    /**
     * Stopped whenever the ad overlay is closed, and on pause and destroy; other code installs it
     * through setTimerDisplay.
     */
    TimerDisplay timerDisplay;



    /**
     * selectedMonth is zero-based because it is copied from Calendar.MONTH. All three fields stay
     * -1 until onCreate fills them from the launch intent or from today.
     */
    int selectedYear=-1;//main selected date
    int selectedMonth =-1;//main selected date
    int selectedDay =-1;//main selected date


    /**
     * Read from an integer resource in onStart.
     */
    int viewColumns;



    /**
     * Saved in onCreate and read in onStart; the lifecycle runs onCreate first, so the field is
     * set by then.
     */
    Intent launchIntent = null;







    private final Activity activity = this;

    /**
     * Created when the activity object is built, so it posts to the looper of the constructing
     * thread. It is used for most ScheduleGrid calls and for the delayed finish after a permission
     * result.
     */
    Handler handler = new Handler();



    /**
     * Receives the employee chosen in ContactPicker. msg.obj carries a boxed long id, which is
     * unboxed and selected with a redraw. A null obj is ignored, and any exception from the cast
     * or the selection is swallowed. Returns true so the message counts as handled.
     */
    final Handler.Callback employeeCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.obj != null) {
                try {
                    selectEmployee((long) msg.obj,true);
                } catch (Exception ex) {

                }
            }
            return true;
        }
    };
    final Handler.Callback noopCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int request = msg.arg1;

            return true;
        }
    };

    /**
     * Handles the search submenu opened from the main menu; msg.arg1 carries the id of the tapped
     * item. Every branch launches a search for a result, and onActivityResult reads y, m and d
     * back under these two request codes to move the selected date.
     */
    final Handler.Callback searchMenuCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.arg1) {
                case R.id.menuitem_searchrsv_future:
                    Intent futureSearchIntent = new Intent(CsAppMl22Activity.this, SearchRsv_v2.class);

                    // Marks the launch as a future search; the all-history branch below starts the
                    // same activity with no extra.
                    futureSearchIntent.putExtra("m", SearchRsv_v2.futureSearch);

                    startActivityForResult(futureSearchIntent, getResources().getInteger(R.integer.mainScreenActRequestCode_searchRsvActivity));


                    break;



                case R.id.studentBySearch:
                case R.id.roomBySearch:
                case R.id.employeeBySearch:

                    // One target activity serves all three buttons. The mode extra m, chosen from
                    // msg.arg1, tells it which kind of resource to search.
                    Intent resourceSearchIntent = new Intent(CsAppMl22Activity.this, SearchResourceReservationAct.class);

                    if (msg.arg1 == R.id.studentBySearch) {
                        resourceSearchIntent.putExtra("m", 2);
                    } else if (msg.arg1 == R.id.employeeBySearch) {
                        resourceSearchIntent.putExtra("m", 0);


                    } else if (msg.arg1 == R.id.roomBySearch) {
                        resourceSearchIntent.putExtra("m", 1);

                    }


                    // Its result comes back under the searchResourceRsvActivity code, which
                    // onActivityResult handles together with the plain search code.
                    startActivityForResult(resourceSearchIntent, activity.getResources().getInteger(R.integer.mainScreenActRequestCode_searchResourceRsvActivity));


                    break;
                case R.id.menuitem_searchrsv_all_history:
                    Intent sr = new Intent(CsAppMl22Activity.this, SearchRsv_v2.class);
                    startActivityForResult(sr, getResources().getInteger(R.integer.mainScreenActRequestCode_searchRsvActivity));
                    break;

                default:

                    break;
            }


            return true;


        }
    };
     /**
      * Shared by the menu image button and onCreateOptionsMenu; msg.arg1 is the id of the chosen
      * shortcut. Each case either launches an activity or, for the font size, rewrites a
      * preference and redraws the screen in place.
      */
     final Handler.Callback mainMenuCallback = new Handler.Callback() {
         @Override
         public boolean handleMessage(Message msg) {
                     switch (msg.arg1) {
                         case R.id.shortcut_add_students:


                             Intent customersIntent = new Intent(CsAppMl22Activity.this, CustomersActivity.class);


                             startActivityForResult(customersIntent, getResources().getInteger(R.integer.mainScreenActRequestCode_customersAct));
                             break;
                         case R.id.shortcut_add_rooms:


                             Intent employeesIntent = new Intent(CsAppMl22Activity.this, EmployeesListAct.class);


                             startActivityForResult(employeesIntent, getResources().getInteger(R.integer.mainScreenActRequestCode_employeeActivity));
                             break;
                         case R.id.shortcut_timed_reminder_email:
                             Intent massMessageIntent = new Intent(activity, MassMessageActivity2.class);
                             massMessageIntent.setAction(Intent.ACTION_PICK);
                             startActivity(massMessageIntent);
                             break;
                         case R.id.shortcut_new_search:
                             // Opens a second popup whose choices go to searchMenuCallback; the
                             // date picker button is its anchor view.
                             MenuPopup.showMenu(activity, searchMenuCallback, R.layout.mainscreen_searchmenu2, new int[]{}

                                     , activity.getString(R.string.func_search), Gravity.CENTER

                                     , findViewById(R.id.datepickerButton));

                             break;
                         case R.id.show_r_report:

                             // Hands the report picker the shown date and employee as extras y, m,
                             // d and fi.
                             Intent selResourceForRpt = new Intent(activity, SelRsvItems4rptDlg.class);
                             selResourceForRpt.setAction(Intent.ACTION_PICK);
                             selResourceForRpt.putExtra("y", selectedYear);
                             selResourceForRpt.putExtra("m", selectedMonth);
                             selResourceForRpt.putExtra("d", selectedDay);
                             selResourceForRpt.putExtra("fi", selectedEmployeeId);
                             startActivityForResult(selResourceForRpt, 17482);

                             break;

                         case R.id.shortcut_todo:

                             Intent intent = new Intent(CsAppMl22Activity.this, ToDoTasksActivity.class);

                             startActivityForResult(intent, activity.getResources().getInteger(R.integer.mainScreenActRequestCode_todo));

                             break;
                         case R.id.shortcut_sett:


                             // call setting activity using intent
                             Intent appSettings = new Intent(CsAppMl22Activity.this, AppConfigActivity.class);

                             // start setting activity and wait for the result
                             startActivityForResult(appSettings, getResources().getInteger(R.integer.mainScreenActRequestCode_appconfigActivity));

                             break;

                         case R.id.shortcut_change_FontSize:

                             // The font scale is kept in the app's private preferences file, named
                             // after the package, and defaults to 1 when unset.
                             SharedPreferences menuPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                             SharedPreferences.Editor menuEditor = menuPrefs.edit();
                             float fontSize = menuPrefs.getFloat(getString(R.string.appcfg_fontsize_key), 1F);


                             // cycle 1 -> 1.5 -> 2 -> 1; any other value stays as it is
                             if (fontSize == 1F) {
                                 fontSize = 1.5F;
                             } else if (fontSize == 1.5F) {
                                 fontSize = 2F;
                             } else if (fontSize == 2F) {
                                 fontSize = 1F;
                             }


                             menuEditor.putFloat(getString(R.string.appcfg_fontsize_key), fontSize);

                             // commit writes synchronously, so the new size is stored before the
                             // redraw below runs.
                             menuEditor.commit();

                             // The columns are rebuilt first because refreshSchedule takes the
                             // fresh dayReservations map that drawServiceColumns returns.
                             dayReservations = ScheduleGrid.drawServiceColumns(activity, dbHelper, settingsStore, uiHandler, selectedEmployeeId);


                             ScheduleGrid.refreshSchedule(activity, dbHelper, settingsStore, handler,selectedYear,selectedMonth,selectedDay, dayReservations, selectedEmployeeId);


                             break;
                         default:
                             break;
                     }



         return true;
     }
    };




    /**
     * Runs when the confirm dialog from the appointment popup's delete button returns, and acts
     * only when msg.arg1 is R.id.confirm_default_key. It reads selectedAppointmentView, so that
     * field must still hold the appointment whose popup opened the dialog. Returning false lets
     * the Handler's own handleMessage run as well, per the Handler.Callback contract.
     */
    Handler.Callback deleteAppointmentCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            int request = msg.arg1;


            switch (request) {

                case R.id.confirm_default_key:

                    // The reminder is sent while the row still exists, before deleteRecord removes
                    // it. After that the cache is invalidated, a sync time is recorded, and both
                    // the strip and the grid are redrawn.
                    TimedReminderSender.sendTimedReminder(selectedAppointmentView.appointmentId, 2, activity, dbHelper);
                    new RecordEditor(getApplicationContext(), dbHelper).deleteRecord(selectedAppointmentView.appointmentId);
                    new CacheInvalidator().invalidate(getApplicationContext(), dbHelper);
                    new SyncState().recordSync(self, System.currentTimeMillis(), 2);

                    ScheduleGrid.drawCachedAppointments(activity, dbHelper, settingsStore, handler);
                    ScheduleGrid.refreshSchedule(activity, dbHelper, settingsStore, handler,selectedYear,selectedMonth,selectedDay, dayReservations, selectedEmployeeId);


                    break;
                default:
                    break;
            }
            return false;
        }
    };



    /**
     * Confirm handler for the delete button of the cached reservation popup. It deletes the row
     * behind selectedCacheView and redraws the strip and grid. Unlike the appointment delete, it
     * sends no reminder, does not invalidate the cache and records no sync.
     */
    Handler.Callback deleteCachedCallback= new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            int request = msg.arg1;


        switch (request) {

            case R.id.confirm_default_key:

                new RecordEditor(getApplicationContext(),dbHelper).deleteRecord(selectedCacheView.reservationId);
                ScheduleGrid.drawCachedAppointments(activity, dbHelper, settingsStore, handler);
                ScheduleGrid.refreshSchedule(activity, dbHelper, settingsStore, handler,selectedYear,selectedMonth,selectedDay, dayReservations, selectedEmployeeId);


                break;
            default:
                break;
        }
            return false;
        }
    };




    /**
     * Handles both date arrows. It first returns the screen to its normal state: it closes the ad
     * overlay, shows both title frames, stops the timer and resets the title. It then moves the
     * date one day with timeline 0, or daysInWeek days with timeline 1, backwards for the previous
     * button. Any other timeline value leaves the date unchanged but still refreshes. Returns
     * false in every case.
     */
    private boolean shiftDate(View v) {
        new AdBanner().close(self);
        findViewById(R.id.editmode_title_frame).setVisibility(View.VISIBLE);
        findViewById(R.id.title_frame).setVisibility(View.VISIBLE);

        if (timerDisplay != null)
            timerDisplay.stopUpdater();

        this.setTitle(this.getApplicationContext().getResources().getString(R.string.abook_name_ext));
        // Starts from now and overwrites only the year, month and day, so the time of day stays
        // current. Calendar.add carries over month and year boundaries: day 31 of a 31-day month
        // plus one day gives day 1 of the next month.
        Calendar today = Calendar.getInstance();

        today.set(Calendar.YEAR, selectedYear);
        today.set(Calendar.MONTH, selectedMonth);
        today.set(Calendar.DATE, selectedDay);


        int mulFactor = 1;
        if (v.getId() == R.id.button_monthprev) {
            mulFactor = -1;

        }

        // Integer.parseInt throws NumberFormatException if the stored timeline value is not a
        // number.
        int viewTimeLine = Integer.parseInt(settingsStore.getValue(activity.getString(R.string.conf_view_timeline_key)));

        if (viewTimeLine == 0)
            today.add(Calendar.DATE, 1 * mulFactor);
        else if (viewTimeLine == 1)
            today.add(Calendar.DATE, daysInWeek * mulFactor);


        // Only years from 1971 to 2100 are accepted. A step that lands in year 1970 or 2101 is
        // dropped without a refresh, so the screen stays on the old date.
        if (today.get(Calendar.YEAR) >= 1971 && today.get(Calendar.YEAR) <= 2100) {
            selectedYear = today.get(Calendar.YEAR);
            selectedMonth = today.get(Calendar.MONTH);
            selectedDay = today.get(Calendar.DATE);


            ScheduleGrid.refreshSchedule(activity, dbHelper, settingsStore, handler,selectedYear,selectedMonth,selectedDay, dayReservations, selectedEmployeeId);
        }


        return false;
    }




    /**
     * Maps the stored retention choice to a day count for AppointmentQuery.purgeOld in onDestroy:
     * DAY gives 1, WEEK 7, MONTH 31, YEAR 365, ALWAYS -1, and any other text 0. The comparison is
     * exact and case-sensitive, so "week" falls through to 0.
     */
    private int getPeriodDays() {

        String leaveData = StorageManager.lookupValue(self, getString(R.string.conf_LeaveData_key));


        if (leaveData.equals("DAY"))
            return 1;
        else if (leaveData.equals("WEEK"))
            return 7;
        else if (leaveData.equals("MONTH"))
            return 31;
        else if (leaveData.equals("YEAR"))
            return 365;


        else if (leaveData.equals("ALWAYS"))
            return -1;
        else
            return 0;


    }


    /**
     * First hides the progress overlay that the back key shows, ignoring any failure there.
     * Settings results are handled before the RESULT_OK check, so ad visibility and theme changes
     * apply whatever result code the settings screen returns. Everything after that check needs
     * RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {

            findViewById(R.id.progress_overlay).setVisibility(View.GONE);


        } catch (Exception ex) {
        }




        if (requestCode == getResources().getInteger(R.integer.mainScreenActRequestCode_appconfigActivity)) {


            if (NetworkChecker.isAdFree(self)) {
                findViewById(R.id.bottom_ad_balance_container).setVisibility(View.GONE);
            }

            // A changed theme is applied by finishing this instance and starting a fresh one with
            // a fade; the new instance calls ThemeHelper.applyTheme in onCreate before inflating
            // its layout.
            if (lastThemeIndex != ThemeHelper.getThemeIndex(self)) {
                self.finish();
                self.startActivity(new Intent(self, this.getClass()));
                self.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }

        }


        if (resultCode != RESULT_OK)
            return;


        // The date picker also launches with the searchRsvActivity code, so date picks and both
        // searches land here. The date moves only when y, m and d are all present and not
        // negative; a result with only y and m leaves it unchanged. The horizontal scroll is reset
        // to the start either way, and onResume, which Android runs after this method, draws the
        // new date.
        if (requestCode == getResources().getInteger(R.integer.mainScreenActRequestCode_searchResourceRsvActivity)
                || requestCode == getResources().getInteger(R.integer.mainScreenActRequestCode_searchRsvActivity)
        ) {


            if (data != null)
                if (data.getIntExtra("y", -1) > -1
                        && data.getIntExtra("m", -1) > -1
                        &&
                        data.getIntExtra("d", -1) > -1

                ) {


                    selectedYear = data.getIntExtra("y", -1);
                    selectedMonth = data.getIntExtra("m", -1);
                    selectedDay = data.getIntExtra("d", -1);
                }


            HorizontalScrollView sv;


            sv = (HorizontalScrollView) findViewById(R.id.mSv);


            sv.scrollTo(0, 0);



        }

        // The selected employee may have been deleted in the employee list. A missing or empty
        // record resets the id to -1 before selectEmployee rebuilds the title and redraws.
        if (requestCode == getResources().getInteger(R.integer.mainScreenActRequestCode_employeeActivity)) {

            if (selectedEmployeeId != -1) {

                ContentValues values = AbsenceQuery.getEmployee(selectedEmployeeId, self, dbHelper);

                if (values == null || values.size() == 0) {
                    selectedEmployeeId = -1;

                }
            }
            selectEmployee(selectedEmployeeId, true);


        }
        // A result whose y, m and d are all zero or more moves the screen to that date and scrolls
        // to the left edge. Without data nothing changes here, and onResume still redraws.
        if (requestCode == getResources().getInteger(R.integer.mainScreenActRequestCode_addReservationActivityWithResult)) {


            if (data != null) {

                if (data.getIntExtra("y", -1) > -1
                        && data.getIntExtra("m", -1) > -1
                        &&
                        data.getIntExtra("d", -1) > -1

                ) {


                    selectedYear = data.getIntExtra("y", -1);
                    selectedMonth = data.getIntExtra("m", -1);
                    selectedDay = data.getIntExtra("d", -1);


                    HorizontalScrollView sv;


                    sv = (HorizontalScrollView) findViewById(R.id.mSv);


                    sv.scrollTo(0, 0);


                }
            }

        }



        // Settings and merge results rebuild the service columns and dayReservations; onResume
        // refreshes the grid afterwards.
        if (requestCode == getResources().getInteger(R.integer.mainScreenActRequestCode_appconfigActivity)
                || requestCode == getResources().getInteger(R.integer.mainScreenActRequestCode_merge)
        ) {

            dayReservations = ScheduleGrid.drawServiceColumns(activity, dbHelper, settingsStore, uiHandler, selectedEmployeeId);


        }




    }

    /**
     * Sets selectedEmployeeId and the title in the employee field, then redraws if asked. An id of
     * -1, or one with no matching record, clears the selection and shows the tap prompt. For a
     * found record the title is the name column. If that is empty, it is the professional title, a
     * space and the last name, and a non-empty job position is appended. Example: empty name,
     * title "Dr", last name "Berg" and job "Nurse" give "Dr Berg  /  Nurse"; with no title the
     * result is "Berg  /  Nurse".
     */
    private void    selectEmployee(long employeeId,boolean redraw)
    {
        String rTitle;


            if (employeeId == -1) {
                selectedEmployeeId = -1;
                rTitle=activity.getString(R.string.choose_resourceByTap);

            } else {

                ContentValues values=  AbsenceQuery.getEmployee(employeeId, activity, dbHelper);
                if (values!=null && values.size()!=0
                ) {

                String recordName = values.getAsString(activity.getString(R.string.col_name));

                if (recordName.isEmpty())
                {
                    String professional_title = values.getAsString(activity.getString(R.string.col_prof_title_staff));


                    if (!professional_title.isEmpty()) {
                        professional_title += " ";
                    }
                    recordName = professional_title + values.getAsString(activity.getString(R.string.col_last_name_staff));
                }


                    String job_position= values.getAsString(activity.getString(R.string.col_job_position_staff));
                    if (!job_position.isEmpty()) {

                        recordName=recordName+"  /  "+job_position;
                    }
                    rTitle=recordName;

                  selectedEmployeeId = employeeId;


            }
           else
                {
                    selectedEmployeeId=-1;
                    rTitle=activity.getString(R.string.choose_resourceByTap);
                }



        }

        // This can run from onCreate before the tracker is built there, so one is created on
        // demand; onCreate later replaces it with an attached tracker.
        if(selectionTracker==null)
            selectionTracker=new SelectionTracker();

            selectionTracker.setSelectedId(selectedEmployeeId);



        TextView titleView= activity.findViewById(R.id.resourceSelectEditText);

        titleView.setText(rTitle);


        // onCreate passes false because no date is set at that point; the other callers redraw
        // with the current date.
        if(redraw)
            ScheduleGrid.refreshSchedule(activity, dbHelper, settingsStore, handler, selectedYear, selectedMonth, selectedDay, dayReservations, selectedEmployeeId);

    }



    /**
     * Reapplies the frame styling of the date and resources area after a configuration change that
     * the activity handles itself.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ThemeHelper.applyFrame(self, R.id.date_and_resources_frame);

    }

    /**
     * Android requires this order: the theme is applied and the no-title feature requested before
     * setContentView, because both must be set before the content view is added. Every
     * findViewById below depends on that layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);




        ThemeHelper.applyTheme(self);

        // Recorded so that onStart and onActivityResult can tell when the theme was changed
        // elsewhere.
        lastThemeIndex = ThemeHelper.getThemeIndex(getApplicationContext());
        requestWindowFeature(Window.FEATURE_NO_TITLE);






        setContentView(R.layout.mainscr_dateview);



        ThemeHelper.applyFrame(self, R.id.date_and_resources_frame);


        // If the app is not ad-free, the background task starts and a personalized banner fills
        // the top ad container; otherwise the bottom ad spacer is hidden.
        if (!NetworkChecker.isAdFree(self)) {
            loadTask = new BackgroundSyncTask(activity, handler);
            loadTask.execute();
            findViewById(R.id.mainactAd1Container).setVisibility(View.VISIBLE);
            BannerAds bannerAds = new BannerAds();
            bannerAds.showPersonalizedBanner(self, (LinearLayout) findViewById(R.id.mainactAd1Container));

        } else {
            findViewById(R.id.bottom_ad_balance_container).setVisibility(View.GONE);
        }




        // dbHelper and settingsStore are created here, before any listener that reads them can
        // fire.
        launchIntent = getIntent();

        uiHandler = new Handler();
        dbHelper = new DatabaseHelper(getApplicationContext());
        settingsStore = new StorageManager(getApplicationContext());


        selectedEmployeeId = -1;
        // Sets the title to the tap prompt without a redraw, since no date is chosen yet.
        selectEmployee(-1,false);

        Calendar today = Calendar.getInstance();



       // A launch carrying y, m and d opens on that date, and onKeyDown then cancels back to the
       // caller. If y is absent or -1, the screen falls back to today below.
       if (getIntent() != null && getIntent().hasExtra("y")) {

            selectedYear = getIntent().getIntExtra("y", -1);
            selectedMonth = getIntent().getIntExtra("m", -1);
            selectedDay = getIntent().getIntExtra("d", -1);
        }



        if (selectedYear == -1) {
            selectedYear = today.get(Calendar.YEAR);
            selectedMonth = today.get(Calendar.MONTH);
            selectedDay = today.get(Calendar.DATE);
        }


        settingsValues = StorageManager.readSettings(activity.getApplicationContext());


        // Both arrows share shiftDate, which tells them apart by the view id.
        findViewById(R.id.button_monthprev).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                shiftDate(view);
            }
        });

        findViewById(R.id.button_monthnext).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                shiftDate(view);
            }
        });


        // The date picker's result is read in onActivityResult under the searchRsvActivity code,
        // the same code the searches use.
        findViewById(R.id.datepickerButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent i = new Intent(activity, DatePickerAct.class);

                i.putExtra("y", selectedYear);
                i.putExtra("m", selectedMonth);
                i.putExtra("d", selectedDay);

                startActivityForResult(i, getResources().getInteger(R.integer.mainScreenActRequestCode_searchRsvActivity));

            }
        });


        // Custom popup for the main menu; its choices arrive in mainMenuCallback.
        findViewById(R.id.imageview_DdsMenuBtnImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new OptionsMenuBuilder().show(self,mainMenuCallback);
            }
        });




        // Opens ContactPicker; the chosen employee comes back through employeeCallback and
        // selectEmployee.
        findViewById(R.id.resourceSelectEditText).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ContactPicker.show(self, dbHelper, view, activity.getString(R.string.title_select_resource), true, employeeCallback);

            }
        });



        // Replaces any tracker that selectEmployee created and attaches this one to the activity.
        selectionTracker=new SelectionTracker();
        selectionTracker.attach(self);


        // Leaves the ad overlay state with the same steps shiftDate starts with, but does not
        // change the date.
        activity.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {



            @Override
            public void onClick(View view) {



                new AdBanner().close(self);

                findViewById(R.id.editmode_title_frame).setVisibility(View.VISIBLE);
                findViewById(R.id.title_frame).setVisibility(View.VISIBLE);

                if (timerDisplay != null)
                    timerDisplay.stopUpdater();


            }

        });

        // Opens a new reservation form without slot extras; its result uses the add reservation
        // request code handled in onActivityResult.
        findViewById(R.id.editmode_title_frame).setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                Intent newRecordIntent = new Intent(self, AddReservationActivity.class);
                activity.startActivityForResult(newRecordIntent, activity.getResources().getInteger(R.integer.mainScreenActRequestCode_addReservationActivityWithResult));

            }
        });




        ScrollSyncManager.bindScrollViews(activity);

        StorageManager.refreshStoragePath(activity);

        SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);


        SharedPreferences.Editor editor = prefs.edit();

        // Clears the flag alen and commits it on every creation, then calls
        // AlarmAudioService.reset.
        editor.putBoolean("alen", false);
        editor.commit();





        AlarmAudioService.reset(self);


    }



    /**
     * Shows the custom popup instead of a system menu; returning false keeps the system menu from
     * appearing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        new OptionsMenuBuilder().show(self, mainMenuCallback);

        return false;
    }

    /**
     * The timer and ad view are released, and old appointments are purged through dbHelper with
     * the day count from getPeriodDays before dbHelper is closed.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();


        if (timerDisplay != null)
            timerDisplay.stopUpdater();
        if (adView != null) {
            adView.destroy();
        }


        if (dbHelper != null) {

            AppointmentQuery.purgeOld(activity, dbHelper, getPeriodDays());

            dbHelper.close();
        }



    }


    /**
     * The back key has three outcomes. If the second ad container is visible, the overlay closes
     * and the screen stays. If the launch intent carried y, m and d, the activity sets
     * RESULT_CANCELED, finishes and returns true. Otherwise it shows the progress overlay, may
     * show the donation prompt, and finishes unless it is not ad-free and the background task
     * still reports status 0. Other keys only reach super.onKeyDown, and the method returns false
     * except in the child case.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean doSuperKeyDown = false;


        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (findViewById(R.id.mainactAd2Container).getVisibility() == View.VISIBLE) {
                new AdBanner().close(self);


                findViewById(R.id.title_frame).setVisibility(View.VISIBLE);
                findViewById(R.id.editmode_title_frame).setVisibility(View.VISIBLE);

                if (timerDisplay != null)
                    timerDisplay.stopUpdater();

                return false;

            }

            // A value of -1 in any one of the three extras counts as absent, so the launch is not
            // treated as a child.
            if (-1 != getIntent().getIntExtra("y", -1)
                    && -1 != getIntent().getIntExtra("m", -1)
                    &&
                    -1 != getIntent().getIntExtra("d", -1)

            ) {
                setResult(RESULT_CANCELED);

                finish();

                return true;

            } else {
                findViewById(R.id.progress_overlay).setVisibility(View.VISIBLE);

                SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                // ChangeGuard.hasChanges, together with a stored preference flag, decides whether
                // the donation prompt appears before leaving.
                boolean hasChanges = ChangeGuard.hasChanges(self, dbHelper);
                if (true == hasChanges && true == sharedPreferences.getBoolean("", false)) {
                    DonationPrompt donationPrompt = new DonationPrompt();
                    donationPrompt.show(self);
                }


                // While the background task's status code is 0, back returns here with the overlay
                // shown and the activity left open.
                if (!NetworkChecker.isAdFree(self)) {
                    if (loadTask != null)
                        if (loadTask.getStatusCode() == 0) {
                            return false;
                        }
                }

                //fall down to super.onKeyDown
                doSuperKeyDown = true;

            }
        }
        // super.onKeyDown runs for every key that reaches this point; finish follows only on the
        // back path that set doSuperKeyDown.
        super.onKeyDown(keyCode, event);
        if (doSuperKeyDown)

            finish();

        return false;

    }

    /**
     * The ad, background task and timer are paused before super.onPause.
     */
    @Override
    protected void onPause()

    {

        if (adView != null) {
            adView.pause();
        }


        if (loadTask != null)
            loadTask.pause();

        if (timerDisplay != null)
            timerDisplay.stopUpdater();


        super.onPause();



    }


    /**
     * PermissionHelper handles the grant first. For request 3893, a result of 0 reopens the
     * selected appointment's popup through showSelectedAppointmentMenu, which needs
     * selectedAppointmentView set. For any other request, a result of 1 finishes the activity 4000
     * ms later through the handler field.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        int permission_result = PermissionHelper.handleResult(self, handler, requestCode, permissions, grantResults);

        if (requestCode == 3893 && permission_result == 0)
        {
            showSelectedAppointmentMenu();
        }


        else if (requestCode != 3893 && permission_result == 1)
        {
            try {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();

                    }
                }, 4000);
            } catch (Exception ex) {

            }
        }


    }
    /**
     * Runs after onStart and any onActivityResult, so the strip and grid are drawn with the date
     * and dayReservations those set. A missing background task is created again here when the app
     * is not ad-free, and any existing task is resumed.
     */
    @Override
    protected void onResume()

    {
        super.onResume();


        ScheduleGrid.drawCachedAppointments(activity, dbHelper, settingsStore, handler);
        ScheduleGrid.refreshSchedule(activity, dbHelper, settingsStore, handler,selectedYear,selectedMonth,selectedDay, dayReservations, selectedEmployeeId);


        if (adView != null) {
            adView.resume();
        }
        if (!NetworkChecker.isAdFree(getApplicationContext()))
            if (loadTask == null) {
                loadTask = new BackgroundSyncTask(self, handler);

            }


        if (loadTask != null)
            loadTask.resume();

    }

    /**
     * Rereads settings, restarts on a theme change, reschedules reminders through
     * AppointmentNotifier.rescheduleAll and rebuilds the service columns, so onResume can draw the
     * grid with a current dayReservations.
     */
    @Override
    protected void onStart()


    {
        super.onStart();


        SyncState sync = new SyncState();
        sync.startMonitorIfPending(getApplicationContext());


        getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        // Updating lastThemeIndex before finish keeps the comparison from firing again; the rest
        // of onStart still runs on the finishing instance.
        if (lastThemeIndex != ThemeHelper.getThemeIndex(getApplicationContext())) {
            lastThemeIndex = ThemeHelper.getThemeIndex(getApplicationContext());
            finish();
            startActivity(new Intent(self, this.getClass()));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        }


        AppointmentNotifier.rescheduleAll(activity, dbHelper);



        launchIntent.getStringExtra("start_lang");


        settingsValues = StorageManager.readSettings(activity.getApplicationContext());


        // getAsInteger returns null for a missing key, and unboxing that into weekStart throws
        // NullPointerException.
        weekStart = settingsValues.getAsInteger(getApplicationContext().getResources().getString(R.string.pref_week_start_key));
        daysInWeek = 7;
        viewColumns = getResources().getInteger(R.integer.max_conf_view_timeline);



        // Theme indexes below 4 get one menu icon, and all others get the second.
        if (ThemeHelper.getThemeIndex(activity) < 4)
            ((ImageView) activity.findViewById(R.id.imageview_DdsMenuBtnImg)).setImageResource(R.drawable.dds_appicon_fl_trans);


        else
            ((ImageView) activity.findViewById(R.id.imageview_DdsMenuBtnImg)).setImageResource(R.drawable.dds_appicon_ml_trans);


        dateButton = (Button) findViewById(R.id.datepickerButton);
        dayReservations = ScheduleGrid.drawServiceColumns(activity, dbHelper, settingsStore, uiHandler, selectedEmployeeId);


    }


    @Override
    protected void onStop()

    {
        super.onStop();

    }

    /**
     * Only stores the date; the caller must trigger a refresh for the grid to show it.
     */
    void setSelectedDate(int year, int month, int day) {
        this.selectedYear = year;
        this.selectedMonth = month;
        this.selectedDay = day;
    }
    /**
     * Set by showAppointmentSimpleMenuPopup and read by handleAppointmentMenuClick,
     * deleteAppointmentCallback and showSelectedAppointmentMenu. It is null until the first
     * appointment popup opens.
     */
    AppointmentView selectedAppointmentView;


    /**
     * Set through setCurrCachePopupMenuAnchorView when a cached reservation popup opens, and read
     * by handleAppointmentMenuClick and deleteCachedCallback.
     */
    CacheCellView selectedCacheView;

    /**
     * The view must be a CacheCellView, or the cast throws ClassCastException.
     */
    public void setCurrCachePopupMenuAnchorView(View currCachedViewPopupMenuAnchor) {
        this.selectedCacheView = (CacheCellView) currCachedViewPopupMenuAnchor;

    }


    /**
     * Reopens the popup for selectedAppointmentView only if its row can still be loaded; a null
     * row returns false and no popup opens.
     */
    private boolean showSelectedAppointmentMenu() {
        ContentValues appointmentValues = AppointmentQuery.getById(selectedAppointmentView.appointmentId, activity, dbHelper);
        if (appointmentValues == null)
        return false;
        showAppointmentSimpleMenuPopup(selectedAppointmentView);

        return true;
    }

    protected TimerDisplay getTimerDisplay() {
        return this.timerDisplay;
    }

    /**
     * Lets other code install the timer; this activity only stops it.
     */
    protected void setTimerDisplay(TimerDisplay timerDisplay) {
        this.timerDisplay = timerDisplay;
    }



    /**
     * Builds the popup for a tapped time slot in a service column, and always wires the add
     * button. If the cached strip holds a reservation with a stored time, the next and standing
     * buttons are wired to place it in this slot. In that case timeline 1 prefixes each button
     * with the time it would use. Otherwise the title shows the slot's date and time, and the
     * separators around those buttons are hidden.
     */
    public void showTimeSlotMenuPopup(View anchorView, final int year, final int month, final int day, final int hour, final int mins, final long serviceId, final String serviceName) {


        PopupBuilder popupBuilder = new PopupBuilder();

        popupBuilder.inflate(self, R.layout.menu_timeline_scr2);

        View rsvPopupMenu = popupBuilder.getView();
        final PopupWindow popupWindow = popupBuilder.getPopupWindow();


        Calendar tmpCal = Calendar.getInstance();


        tmpCal.set(Calendar.YEAR, year);
        tmpCal.set(Calendar.MONTH, month);
        tmpCal.set(Calendar.DATE, day);
        tmpCal.set(Calendar.HOUR_OF_DAY, hour);
        tmpCal.set(Calendar.MINUTE, mins);
        tmpCal.set(Calendar.SECOND, 1);

        ContentValues values;

        // Same parse as in shiftDate; a non-numeric value throws NumberFormatException.
        int viewTimeLine = Integer.parseInt(settingsStore.getValue(activity.getString(R.string.conf_view_timeline_key)));

        getResources();
        // Container of the cached reservation strip; each child is cast to CacheCellView.
        LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayout_not_registered);


        int cachedHour = -1;
        int cachedMinute = -1;
        // The same selection rule is repeated in handleSlotMenuClick, so both places agree on
        // which cached reservation the next buttons move.
        if (ll.getChildCount() != 0) {

            // the selected cached reservation, else the first one
            long currRsvId = -1;
            for (int i = 0; i < ll.getChildCount(); i++) {

                CacheCellView cachedView = (CacheCellView) ll.getChildAt(i);
                if (cachedView.selected == true) {
                    currRsvId = cachedView.reservationId;
                    break;
                }


            }

            if (currRsvId < 0 && ll.getChildCount() > 0) {
                CacheCellView cachedView = (CacheCellView) ll.getChildAt(0);
                currRsvId = cachedView.reservationId;


            }

            // The stored date column holds epoch milliseconds; only its hour and minute are kept
            // here, for the button labels.
            values = AppointmentQuery.getById(currRsvId, activity, dbHelper);

            if (values != null)

                if (values.size() > 0) {

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(values.getAsLong(getString(R.string.dds_DATE_colname)));

                    cachedHour = calendar.get(Calendar.HOUR_OF_DAY);
                    cachedMinute = calendar.get(Calendar.MINUTE);

                }


        }


        Button addRsvButton = (Button) rsvPopupMenu.findViewById(R.id.rsvmenu_addbutton);

        addRsvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSlotMenuClick(view, year, month, day, hour, mins, serviceId, serviceName);
                popupWindow.dismiss();
            }
        });



        if (cachedHour != -1 && cachedMinute != -1) {


            // In this branch the title shows only the slot's date; with timeline 0 it is
            // overwritten further down with date and time.
            popupBuilder.setTitle(serviceName + " / " + DateFormatter.formatDate(getApplicationContext(),  tmpCal));


            if (viewTimeLine == 1) {

                String timeStr = DateFormatter.formatTime(getApplicationContext(), tmpCal) + " - ";
                addRsvButton.setText(timeStr + addRsvButton.getText());
            }

            // From here tmpCal carries the cached reservation's time. handleSlotMenuClick uses
            // that time as the start in timeline 1, so the next and standing labels show the time
            // they would book.
            tmpCal.set(Calendar.HOUR_OF_DAY, cachedHour);
            tmpCal.set(Calendar.MINUTE, cachedMinute);


            Button nextRsvButton = (Button) rsvPopupMenu.findViewById(R.id.rsvmenu_nextbutton);

            nextRsvButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleSlotMenuClick(view, year, month, day, hour, mins, serviceId, serviceName);
                    popupWindow.dismiss();
                }
            });


            if (viewTimeLine == 1) {

                String timeStr = DateFormatter.formatTime(getApplicationContext(), tmpCal);

                nextRsvButton.setText(timeStr + " - " + nextRsvButton.getText());
            }


            Button nextRsvStandingButton = (Button) rsvPopupMenu.findViewById(R.id.rsvmenu_nextstandingbutton);
            nextRsvStandingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleSlotMenuClick(view, year, month, day, hour, mins, serviceId, serviceName);
                    popupWindow.dismiss();
                }
            });



            if (viewTimeLine == 1) {

                String timeStr = DateFormatter.formatTime(getApplicationContext(), tmpCal);

                nextRsvStandingButton.setText(timeStr + " - " + nextRsvStandingButton.getText());
            }


        } else {

            // Without a cached reservation time the title shows the slot's date and time, and the
            // separators around the next buttons are hidden.
            popupBuilder.setTitle(serviceName + " / " + DateFormatter.formatDateTime(getApplicationContext(),  tmpCal));


            View separator = rsvPopupMenu.findViewById(R.id.rsvmenu_nextbutton_separator_bottom_view);
            separator.setVisibility(View.GONE);

            separator = rsvPopupMenu.findViewById(R.id.rsvmenu_nextbutton_separator_top_view);
            separator.setVisibility(View.GONE);


        }


        // In timeline 0 the slot's own hour and minute are restored, and the title shows the full
        // date and time, replacing either title set above.
        if (viewTimeLine == 0)

        {
            tmpCal.set(Calendar.HOUR_OF_DAY, hour);
            tmpCal.set(Calendar.MINUTE, mins);
            popupBuilder.setTitle(serviceName + " / " + DateFormatter.formatDateTime(getApplicationContext(), tmpCal));

        }





        popupBuilder.show(self, anchorView, ThemeHelper.getThemeIndex(self));


    }

    /**
     * Acts on a button of the slot popup. Add opens the reservation form preset with the slot's
     * date, time and service. Next and standing take the cached reservation (the selected one,
     * else the first) and build its new start on the slot's day, keeping its stored length. They
     * check for conflicts with the selected employee. Without a conflict, next rewrites the row in
     * place and standing inserts a copy; each then sends a reminder, invalidates the cache,
     * records a sync and redraws. Returns false in all cases.
     */
    public boolean handleSlotMenuClick(View menuitem, int year, int month, int day, int hour, int mins, long serviceId, String serviceName) {
        Resources resources = getResources();
        int viewTimeLine = Integer.parseInt(settingsStore.getValue(activity.getString(R.string.conf_view_timeline_key)));


        switch (menuitem.getId()) {
            case R.id.rsvmenu_addbutton:
                Intent newRecordIntent = new Intent(this, AddReservationActivity.class);
                newRecordIntent.putExtra("year", year);
                newRecordIntent.putExtra("month", month);
                newRecordIntent.putExtra("day", day);
                newRecordIntent.putExtra("hour", hour);
                newRecordIntent.putExtra("mins", mins);
                newRecordIntent.putExtra("srvc_id", serviceId);
                newRecordIntent.putExtra("srvc_sname", serviceName);


                startActivityForResult(newRecordIntent, getApplicationContext().getResources().getInteger(R.integer.mainScreenActRequestCode_addReservationActivityWithResult));


                break;
            case R.id.rsvmenu_nextstandingbutton:
            case R.id.rsvmenu_nextbutton:

                LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayout_not_registered);
                ContentValues values;
                // An empty strip leaves nothing to move, so the click ends without changes.
                if (ll.getChildCount() == 0)
                    break;

                // the selected cached reservation, else the first one
                long currRsvId = -1;
                for (int i = 0; i < ll.getChildCount(); i++) {

                    CacheCellView cachedView = (CacheCellView) ll.getChildAt(i);
                    if (cachedView.selected == true) {
                        currRsvId = cachedView.reservationId;
                        break;
                    }


                }
                if (currRsvId < 0 && ll.getChildCount() > 0) {


                    CacheCellView cachedView = (CacheCellView) ll.getChildAt(0);


                    currRsvId = cachedView.reservationId;


                }


                values = AppointmentQuery.getById(currRsvId, activity, dbHelper);

                // A null row ends the click with no update and no redraw.
                if (values == null)
                    break;


                Calendar stCal = Calendar.getInstance();
                Calendar enCal = Calendar.getInstance();


                stCal.set(Calendar.YEAR, year);
                stCal.set(Calendar.MONTH, month);
                stCal.set(Calendar.DATE, day);
                stCal.set(Calendar.HOUR_OF_DAY, hour);
                stCal.set(Calendar.MINUTE, mins);
                stCal.set(Calendar.SECOND, 1);

                // Example: slot at 10:00, cached reservation stored at 14:30, interval 3600000 ms.
                // Timeline 0 books 10:00 to 11:00 on the slot's day. Timeline 1 keeps the
                // reservation's own time and books 14:30 to 15:30 on that day.
                if (viewTimeLine == 1) {
                    Calendar helpCal = Calendar.getInstance();
                    helpCal.setTimeInMillis(values.getAsLong(getString(R.string.dds_DATE_colname)));


                    stCal.set(Calendar.HOUR_OF_DAY, helpCal.get(Calendar.HOUR_OF_DAY));
                    stCal.set(Calendar.MINUTE, helpCal.get(Calendar.MINUTE));
                }


                enCal.setTimeInMillis(stCal.getTimeInMillis());

                // The interval is a length in milliseconds added to the start; a row without it
                // throws NullPointerException when it is unboxed below.
                Long interval = values.getAsLong(activity.getString(R.string.dds_standing_restime_interval_colname));


                enCal.setTimeInMillis(stCal.getTimeInMillis() + interval);

                // The check receives currRsvId, the span and the selected employee. Only
                // CONFLICT_NONE lets the change go ahead; any other result breaks out with the
                // database untouched and no redraw.
                long conflictId = AppointmentQuery.checkConflict(activity, dbHelper, currRsvId, stCal.getTimeInMillis(), enCal.getTimeInMillis(), serviceId, selectedEmployeeId);

                if (conflictId == AppointmentQuery.CONFLICT_NONE) {
                    // The start time, length, lock state and service id are written into the
                    // loaded row before it is saved.
                    values.put(resources.getString(R.string.dds_DATE_colname), stCal.getTimeInMillis());

                    values.put(resources.getString(R.string.dds_standing_restime_interval_colname), interval);


                    values.put(resources.getString(R.string.dds_myBase_lock_colname), resources.getInteger(R.integer.myBase_synchronized_NOT_modified));

                    values.put(resources.getString(R.string.dds_students_id_colname), serviceId);
                    if (menuitem.getId() == R.id.rsvmenu_nextbutton) {
                        AppointmentQuery.update(currRsvId, values, activity, dbHelper);

                        TimedReminderSender.sendTimedReminder(currRsvId, 1, activity, dbHelper);
                    } else {
                        // Dropping _id keeps the inserted copy from carrying the source row's key;
                        // the reminder is sent for the id that insert returns.
                        values.remove("_id");
                        long id = AppointmentQuery.insert(values, activity, dbHelper);
                        // Only the standing copy records a sync here; the shared code below
                        // records another one for both buttons.
                        new SyncState().recordSync(self, System.currentTimeMillis(), 2);

                        TimedReminderSender.sendTimedReminder(id, 1, activity, dbHelper);

                    }


                } else {


                    break;



                }


                new CacheInvalidator().invalidate(getApplicationContext(), dbHelper);
                new SyncState().recordSync(self, System.currentTimeMillis(), 2);
                ScheduleGrid.drawCachedAppointments(activity, dbHelper, settingsStore, handler);
                ScheduleGrid.refreshSchedule(activity, dbHelper, settingsStore, handler,selectedYear,selectedMonth,selectedDay, dayReservations, selectedEmployeeId);

                break;
            default:
                break;


        }




        return false;
    }

    /**
     * Popup for a reservation in the cached strip. It records the anchor as selectedCacheView
     * first, then loads the row. The title is "** service / date time **", or "** date time **"
     * when the service row is missing or empty. Change and delete go through
     * handleAppointmentMenuClick. Email, call, text and contact buttons open TimelineDialogs and
     * are hidden when the contact flags or the device do not allow them.
     */
    public void showCachedReservationMenuPopup(View anchorView) {



        getApplicationContext().getResources();



        CacheCellView cacheView = (CacheCellView) anchorView;
        final long appointment_id = cacheView.reservationId;

        setCurrCachePopupMenuAnchorView(cacheView);

        ContentValues values = AppointmentQuery.getById(appointment_id, activity, dbHelper);

        Calendar rsvCal = Calendar.getInstance();

        // getAsLong returns null for a missing date column, and unboxing it here throws
        // NullPointerException.
        rsvCal.setTimeInMillis(values.getAsLong(activity.getString(R.string.dds_DATE_colname)));


        ContentValues serviceValues = ServiceQuery.getService(values.getAsLong(getString(R.string.dds_students_id_colname)), getApplicationContext(), dbHelper);
        String menuTitle = "** ";


        if (serviceValues != null && serviceValues.size() > 0)
            menuTitle = "** " + serviceValues.getAsString(getString(R.string.dds_students_last_name_colname)) + " / ";

        menuTitle = menuTitle + DateFormatter.formatDateTime(getApplicationContext(), rsvCal);


        menuTitle = menuTitle + " **";


        PopupBuilder popupBuilder = new PopupBuilder();

        popupBuilder.inflate(self, R.layout.mainscr_timelinericon_rsvmenu);

        View rsvPopupMenu = popupBuilder.getView();
        final PopupWindow popupWindow = popupBuilder.getPopupWindow();

        popupBuilder.setTitle(menuTitle);


        Button editRsvButton = (Button) rsvPopupMenu.findViewById(R.id.rsvmenu_changebutton);


        editRsvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleAppointmentMenuClick(view);
                popupWindow.dismiss();
            }
        });

        // The result is tested as a bit set: mask 2 enables the email button, and mask 1 the call,
        // text and contact buttons.
        int contactFlags = AppointmentQuery.getContactFlags(values.getAsString(getString(R.string.dds_phone_c1_indicator_colname)), getApplicationContext(), dbHelper);

        if ((contactFlags & 2) != 0) {
            Button emailButton = (Button) rsvPopupMenu.findViewById(R.id.rsvmenu_rsrcnobutton);


            emailButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int whoCalledDlg = v.getId();
                    TimelineDialogs.showSelectionDialog(activity, dbHelper, settingsStore, 2, 3, appointment_id, null, whoCalledDlg, selectedAppointmentView);


                    popupWindow.dismiss();


                }
            });
        } else {
            View parent = rsvPopupMenu.findViewById(R.id.rsvmenu_rsrcnumber_frame);

            parent.setVisibility(View.GONE);
        }


        // Call and text need an empty data server setting plus the matching device capability;
        // failing either one hides the frame.
        boolean dataServerIsEmpty = StorageManager.lookupValue(self, self.getString(R.string.conf_data_server_key)).trim().equals("");


        if (!dataServerIsEmpty || !PhoneIntents.isVoiceCapable(self)) {
            View parent = rsvPopupMenu.findViewById(R.id.rsvmenu_rsrccall_frame);
            parent.setVisibility(View.GONE);

        }

        if (!dataServerIsEmpty || !PhoneIntents.isSmsCapable(self)) {
            View parent = rsvPopupMenu.findViewById(R.id.rsvmenu_rsrctext_frame);
            parent.setVisibility(View.GONE);
        }

        // Even when those frames stayed visible, mask 1 must be set for their buttons to get
        // listeners; otherwise both frames are hidden here.
        if (dataServerIsEmpty && (contactFlags & 1) != 0) {

            Button callResBtn = (Button) rsvPopupMenu.findViewById(R.id.imbtn_callrsrc);
            callResBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int whoCalledDlg = v.getId();
                    TimelineDialogs.showSelectionDialog(activity, dbHelper, settingsStore, 2, 4, appointment_id, null, whoCalledDlg, selectedAppointmentView);


                    popupWindow.dismiss();


                }
            });


            Button textResBtn = (Button) rsvPopupMenu.findViewById(R.id.imbtn_sendsmstotheresource);
            textResBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int whoCalledDlg = v.getId();
                    TimelineDialogs.showSelectionDialog(activity, dbHelper, settingsStore, 1, 4, appointment_id, null, whoCalledDlg, selectedAppointmentView);


                    popupWindow.dismiss();


                }
            });
        } else {
            View v = rsvPopupMenu.findViewById(R.id.rsvmenu_rsrctext_frame);


            v.setVisibility(View.GONE);

            v = rsvPopupMenu.findViewById(R.id.rsvmenu_rsrccall_frame);

            v.setVisibility(View.GONE);


        }

        //Contacts button
        if (ContactDialogs.isTargetAppInstalled(self) &&
                (contactFlags & 1) != 0) {

            // The contact button appears only when ContactDialogs finds the target app and mask 1
            // is set.
            View pickResourceIcon = rsvPopupMenu.findViewById(R.id.imbtn_pick_resource);

            View contactButton = rsvPopupMenu.findViewById(R.id.rsvmenu_rsrccontactbutton);


            pickResourceIcon.setVisibility(View.VISIBLE);
            contactButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int whoCalledDlg = v.getId();
                    TimelineDialogs.showSelectionDialog(activity, dbHelper, settingsStore, 1, 4, appointment_id, null, whoCalledDlg, selectedAppointmentView);


                    popupWindow.dismiss();


                }
            });


        } else {
            View resourceContactBtn = rsvPopupMenu.findViewById(R.id.imbtn_pick_resource);
            resourceContactBtn.setVisibility(View.GONE);

        }


        // Confirmation is requested through handleAppointmentMenuClick; deleteCachedCallback does
        // the delete.
        Button deleteRsvButton = (Button) rsvPopupMenu.findViewById(R.id.rsvmenu_refreshbutton);

        deleteRsvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleAppointmentMenuClick(view);
                popupWindow.dismiss();
            }
        });


        popupBuilder.show(self, anchorView, ThemeHelper.getThemeIndex(self));


    }


    /**
     * Handles the buttons of both popups. Ids with the 2 suffix, plus the appointment popup's text
     * and call buttons, act on selectedAppointmentView; every other id acts on selectedCacheView,
     * so the matching popup must have set that field. Before the switch the row is loaded and
     * AppointmentNotifier.checkAlarm runs for its reminder id. Returns true for every id.
     */
    public boolean handleAppointmentMenuClick(View menuitem) {





        long appointmentId;

        // buttons of the appointment popup act on the appointment view, all others on the cached reservation
        if (menuitem.getId() == R.id.rsvmenu_changebutton2

                || menuitem.getId() == R.id.rsvmenu_refreshbutton2

                || menuitem.getId() == R.id.rsvmenu_cancelbutton2

                || menuitem.getId() == R.id.rsvmenu_rsrctextbutton
                || menuitem.getId() == R.id.rsvmenu_rsrccallbutton

                || menuitem.getId() == R.id.rsvmenu_rsrcnobutton2

                || menuitem.getId() == R.id.rsvmenu_updatebutton2
        )


            appointmentId = selectedAppointmentView.appointmentId;
        else

            appointmentId = selectedCacheView.reservationId;

        ContentValues rsvValues = AppointmentQuery.getById(appointmentId, activity, dbHelper);

        Calendar rsvTime = Calendar.getInstance();


        if (rsvValues != null) rsvTime.setTimeInMillis(rsvValues.getAsLong(activity.getString(R.string.dds_DATE_colname)));
        if (rsvValues != null) AppointmentNotifier.checkAlarm(rsvValues.getAsLong(activity.getString(R.string.dds_reminder_id_colname)), activity, dbHelper);

        switch (menuitem.getId()) {

            case R.id.rsvmenu_refreshbutton:



                // Deletion waits for the confirm dialog; deleteCachedCallback then uses
                // selectedCacheView.
                ConfirmDialog.showDialog(findViewById(R.id.datepickerButton),"?","",deleteCachedCallback,false);



                break;



            case R.id.rsvmenu_changebutton:
            case R.id.rsvmenu_changebutton2:

                // Editing passes only the row id; the form's result returns under the add
                // reservation request code.
                Intent editIntent = new Intent(this, AddReservationActivity.class);
                editIntent.putExtra("appointment_db_id", appointmentId);
                startActivityForResult(editIntent, getResources().getInteger(R.integer.mainScreenActRequestCode_addReservationActivityWithResult));


                break;
            // Inserts a copy of the appointment without _id, with the lock column set to the
            // unlocked value and alarm offset -1, then redraws; the original row stays.
            case R.id.rsvmenu_cancelbutton2:

                rsvValues.remove("_id");

                rsvValues.remove(getApplicationContext().getResources().getString(R.string.dds_myBase_lock_colname));
                rsvValues.put(getApplicationContext().getResources().getString(R.string.dds_myBase_lock_colname), getApplicationContext().getResources().getInteger(R.integer.myBase_lock_UNLOCKED));
                rsvValues.put(getApplicationContext().getResources().getString(R.string.conf_alarm_offset_colname), -1L);

                AppointmentQuery.insert(rsvValues, activity, dbHelper);


                ScheduleGrid.drawCachedAppointments(activity, dbHelper, settingsStore, handler);
                ScheduleGrid.refreshSchedule(activity, dbHelper, settingsStore, handler,selectedYear,selectedMonth,selectedDay, dayReservations, selectedEmployeeId);

                break;
            case R.id.rsvmenu_updatebutton2:



                // Only asks for confirmation; deleteAppointmentCallback sends the reminder and
                // does the delete.
                ConfirmDialog.showDialog(findViewById(R.id.datepickerButton),"?","",deleteAppointmentCallback,false);

                break;
            case R.id.rsvmenu_refreshbutton2:

                // Sends the reminder, sets the row's status to the unlocked value in place instead
                // of copying it, invalidates the cache, records a sync and redraws the strip and
                // grid.
                TimedReminderSender.sendTimedReminder(appointmentId, 2, activity, dbHelper);
                RecordEditor recordEditor = new RecordEditor(getApplicationContext(), dbHelper);
                recordEditor.updateStatus(appointmentId, getResources().getInteger(R.integer.myBase_lock_UNLOCKED));
                CacheInvalidator cacheInvalidator = new CacheInvalidator();
                cacheInvalidator.invalidate(getApplicationContext(), dbHelper);
                SyncState syncState = new SyncState();
                syncState.recordSync(self, System.currentTimeMillis(), 2);

                ScheduleGrid.drawCachedAppointments(activity, dbHelper, settingsStore, handler);
                ScheduleGrid.refreshSchedule(activity, dbHelper, settingsStore, handler,selectedYear,selectedMonth,selectedDay, dayReservations, selectedEmployeeId);


                break;



            case R.id.rsvmenu_rsrccontactbutton:
            case R.id.imbtn_pick_resource:

                // Reopens the appointment popup for selectedAppointmentView.
                showSelectedAppointmentMenu();
               break;

            default:

                break;
        }

        return true;

    }

    /**
     * Popup for an appointment placed in the grid. It sets selectedAppointmentView before anything
     * else, because the button handlers, the delete callback and the permission path read that
     * field. The title is the service's last name followed by the date and time. Besides the
     * buttons it shares with the cached popup, it adds a copy button, a mail button and a to-do
     * task button; the mail button shows only when the customer id column is not empty.
     */
    public void showAppointmentSimpleMenuPopup(View anchorView) {
        AppointmentView appointmentView = (AppointmentView) anchorView;
        selectedAppointmentView=appointmentView;
        final long appointmentID = appointmentView.appointmentId;
        ContentValues values = AppointmentQuery.getById(appointmentID, activity, dbHelper);

        // RecordReader loads the service row by the service id stored in the appointment; the
        // cached popup uses ServiceQuery for the same lookup.
        ContentValues serviceValues = new RecordReader(getApplicationContext(), dbHelper).readRecord(values.getAsLong(getApplicationContext().getResources().getString(R.string.dds_students_id_colname)));

        Calendar rsvCal = Calendar.getInstance();
        rsvCal.setTimeInMillis(values.getAsLong(activity.getString(R.string.dds_DATE_colname)));

        String menuTitle = serviceValues.getAsString(getApplicationContext().getResources().getString(R.string.dds_students_last_name_colname)) + " / ";
        menuTitle = menuTitle + DateFormatter.formatDateTime(activity, rsvCal);

        PopupBuilder popupBuilder = new PopupBuilder();

        popupBuilder.inflate(self, R.layout.menu_mainscreen_timeline_rsvitemmenu);

        View rsvPopupMenu = popupBuilder.getView();
        final PopupWindow popupWindow = popupBuilder.getPopupWindow();

        popupBuilder.setTitle(menuTitle);


        Button editRsvButton = (Button) rsvPopupMenu.findViewById(R.id.rsvmenu_changebutton2);
        editRsvButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                handleAppointmentMenuClick(view);
                popupWindow.dismiss();
            }
        });


        Button moveToStripButton = (Button) rsvPopupMenu.findViewById(R.id.rsvmenu_refreshbutton2);
        moveToStripButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                handleAppointmentMenuClick(view);
                popupWindow.dismiss();
            }
        });

        Button copyToStripButton = (Button) rsvPopupMenu.findViewById(R.id.rsvmenu_cancelbutton2);

        copyToStripButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                handleAppointmentMenuClick(view);
                popupWindow.dismiss();
            }
        });
        // The customer id column feeds both the contact flags here and the mail button check
        // below.
        String customerIds = values.getAsString(getString(R.string.dds_phone_c1_indicator_colname));
        int contactFlags = AppointmentQuery.getContactFlags(customerIds, getApplicationContext(), dbHelper);

        if ((contactFlags & 2) != 0) {
            Button emailButton = (Button) rsvPopupMenu.findViewById(R.id.rsvmenu_rsrcnobutton2);


            emailButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int whoCalledDlg = v.getId();
                    TimelineDialogs.showSelectionDialog(activity, dbHelper, settingsStore, 2, 3, appointmentID, null, whoCalledDlg, selectedAppointmentView);


                    popupWindow.dismiss();


                }
            });
        } else {
            View parent = rsvPopupMenu.findViewById(R.id.rsvmenu_rsrcnumber_frame2);

            parent.setVisibility(View.GONE);
        }


        // Applies the same data server and device gating as the cached popup, here to the frames
        // with the 2 suffix.
        String dataServer = StorageManager.lookupValue(self, self.getString(R.string.conf_data_server_key)).trim();


        if (!dataServer.equals("") || !PhoneIntents.isVoiceCapable(self)) {
            View parent = rsvPopupMenu.findViewById(R.id.rsvmenu_rsrccall_frame2);
            parent.setVisibility(View.GONE);

        }

        if (!dataServer.equals("") || !PhoneIntents.isSmsCapable(self)) {

            View parent = rsvPopupMenu.findViewById(R.id.rsvmenu_rsrctext_frame2);
            parent.setVisibility(View.GONE);
        }

        if (dataServer.equals("") && (contactFlags & 1) != 0) {

            Button callResBtn = (Button) rsvPopupMenu.findViewById(R.id.rsvmenu_rsrccallbutton);
            callResBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int whoCalledDlg = v.getId();
                    TimelineDialogs.showSelectionDialog(activity, dbHelper, settingsStore, 2, 4, appointmentID, null, whoCalledDlg, selectedAppointmentView);


                    popupWindow.dismiss();


                }
            });


            Button textResBtn = (Button) rsvPopupMenu.findViewById(R.id.rsvmenu_rsrctextbutton);
            textResBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int whoCalledDlg = v.getId();
                    TimelineDialogs.showSelectionDialog(activity, dbHelper, settingsStore, 1, 4, appointmentID, null, whoCalledDlg, selectedAppointmentView);


                    popupWindow.dismiss();


                }
            });
        } else {
            View v = rsvPopupMenu.findViewById(R.id.rsvmenu_rsrctext_frame2);


            v.setVisibility(View.GONE);

            v = rsvPopupMenu.findViewById(R.id.rsvmenu_rsrccall_frame2);

            v.setVisibility(View.GONE);


        }

        //Contacts button
        if (ContactDialogs.isTargetAppInstalled(self) &&
                (contactFlags & 1) != 0) {
            View pickResourceIcon = rsvPopupMenu.findViewById(R.id.imbtn_pick_resource);


            View contactButton = rsvPopupMenu.findViewById(R.id.rsvmenu_rsrccontactbutton);


            pickResourceIcon.setVisibility(View.VISIBLE);

            contactButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int whoCalledDlg = v.getId();
                    TimelineDialogs.showSelectionDialog(activity, dbHelper, settingsStore, 1, 4, appointmentID, null, whoCalledDlg, selectedAppointmentView);


                    popupWindow.dismiss();


                }
            });


        } else {
            View contactButton = rsvPopupMenu.findViewById(R.id.imbtn_pick_resource);

            contactButton.setVisibility(View.GONE);


        }

        customerIds = values.getAsString(getString(R.string.dds_phone_c1_indicator_colname));


        // A null or empty customer id column hides the mail frame; otherwise the mail button opens
        // TimelineDialogs in its own selection mode.
        if (customerIds != null && !customerIds.isEmpty()) {
            rsvPopupMenu.findViewById(R.id.mailRsv_frame).setVisibility(View.VISIBLE);


            View mailRsrcButton = rsvPopupMenu.findViewById(R.id.button_mailRsv);


            mailRsrcButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int whoCalledDlg = v.getId();
                    TimelineDialogs.showSelectionDialog(activity, dbHelper, settingsStore, 1, 5, appointmentID, null, whoCalledDlg, selectedAppointmentView);


                    popupWindow.dismiss();


                }
            });


        } else {
            View mailRsrcFrame = rsvPopupMenu.findViewById(R.id.mailRsv_frame);

            mailRsrcFrame.setVisibility(View.GONE);

        }

        Button deleteRsvButton = (Button) rsvPopupMenu.findViewById(R.id.rsvmenu_updatebutton2);

        deleteRsvButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                handleAppointmentMenuClick(view);
                popupWindow.dismiss();
            }
        });

        // a to-do task for this reservation, due at its start
        rsvPopupMenu.findViewById(R.id.rsvmenu_taskbutton2).setOnClickListener(new View.OnClickListener() {

            // rsvCal is captured here and still holds the start time read when the popup was
            // built; the task form starts without waiting for a result.
            @Override
            public void onClick(View view) {
                Intent task = new Intent(self, CreateTaskActivity.class);
                task.putExtra("td", -1L);
                task.putExtra("rd", appointmentID);
                task.putExtra("sd", rsvCal.getTimeInMillis());
                startActivity(task);
                popupWindow.dismiss();
            }
        });

        popupBuilder.show(self, anchorView, ThemeHelper.getThemeIndex(self));


    }
}
