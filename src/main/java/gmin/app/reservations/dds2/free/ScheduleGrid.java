/*
 * Builds the schedule screen from views made in code. These are a column of service buttons, a
 * header row of date or hour buttons, a grid of appointment blocks with labels and icons, a strip
 * of cached appointments, and the detail slip shown when one is tapped. Page type 0 gives one
 * column per hour from the start to the end hour setting, and page type 1 gives one column per day
 * for the numdays setting. drawServiceColumns must run first: it returns service id to row top and
 * sets the static rowHeight that drawGridLines sizes rows by. Touch state lives in static fields
 * that the long-click handler reads.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.absence.AbsenceEntry;
import app.absence.AdBanner;
import app.absence.AppointmentNotifier;
import app.absence.AppointmentPrices;
import app.absence.AppointmentQuery;
import app.absence.CalendarQuery;
import app.absence.ColorMapLoader;
import app.absence.AbsenceQuery;
import app.absence.DatabaseHelper;
import app.absence.DateFormatter;
import app.absence.PriceTableBinder;
import app.absence.RecordReader;
import app.absence.ServiceQuery;
import app.absence.StorageManager;
import app.absence.ThemeHelper;
import app.absence.TimerDisplay;

import o3.AppointmentView;
import o3.BlockShape;
import o3.CacheCellView;
import o3.DateButton;
import o3.ServiceButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public abstract class ScheduleGrid {
    /**
     * Service id of the row under the last touch-down, set by selectAtPoint. The grid's long-click
     * handler opens the time-slot menu for it. A touch between rows leaves the previous id in
     * place.
     */
    static long selectedId;
    /**
     * Grid coordinates of the last touch-down. The long-click handler takes the column from touchX
     * alone.
     */
    static int touchX, touchY;
    /**
     * Row step in px, set by drawServiceColumns from its visible rows (0 when none is shown).
     */
    static int rowHeight;
    /**
     * The one background load kept here. startLoadTask replaces it, and cancels it first only
     * while its status is RUNNING.
     */
    private static SyncTask loadTask;

    /**
     * Clears the grid container and sizes it to columns times the column step, by rowCount times
     * rowHeight, so drawServiceColumns must have set rowHeight before this runs. With the
     * showgridlines preference on (the default), it adds rowCount + 1 horizontal and columns + 1
     * vertical lines as plain Buttons. Every view change is posted to the handler in order, so the
     * clear runs before any line is added and the service column resize runs last.
     */
    private static void drawGridLines(final Activity activity, StorageManager storage, Handler handler,
                                       final int rowCount, float scaleFactor) {
        int startHour = Integer.parseInt(storage.getValue(activity.getString(R.string.pref_timeslot_start_key)));
        int endHour   = Integer.parseInt(storage.getValue(activity.getString(R.string.pref_timeslot_end_key)));
        int pageType  = Integer.parseInt(storage.getValue(activity.getString(R.string.pref_pagetype_key)));

        // Hour mode has one column per hour, e.g. start 8 and end 18 give 10. Day mode takes the
        // numdays setting.
        int columnCount;
        if (pageType == 0) {
            columnCount = endHour - startHour;
        } else {
            columnCount = Integer.parseInt(storage.getValue(activity.getString(R.string.pref_numdays_key)));
        }

        // Each dimension shrinks by the scale preference, e.g. a 120 px column at scale 1.5
        // becomes 80 px. The int cast drops any fraction.
        final int columnWidth = (int) (activity.getResources().getDimensionPixelSize(R.dimen.column_width) / scaleFactor);
        final int columnGap   = (int) (activity.getResources().getDimensionPixelSize(R.dimen.column_middlegap) / scaleFactor);
        int topOffset   = (int) (activity.getResources().getDimensionPixelSize(R.dimen.row_upper_offset) / scaleFactor);
        int dividerSize = (int) (activity.getResources().getDimensionPixelSize(R.dimen.divider_size) / scaleFactor);

        final RelativeLayout container = (RelativeLayout) activity.findViewById(R.id.rootTable);
        final int columns = columnCount;
        handler.post(new Runnable() {
            @Override
            public void run() {
                container.removeAllViews();
                container.getLayoutParams().width  = columns * (columnWidth + columnGap);
                container.getLayoutParams().height = rowCount * rowHeight;
                container.invalidate();
            }
        });

        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        if (prefs.getBoolean(activity.getString(R.string.pref_showgridlines_key), true)) {
            for (int i = 0; i <= rowCount; i++) {
                final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        activity.getResources().getDimensionPixelSize(2131165463));
                // Line i sits half a divider below row boundary i. Divider 4 and rowHeight 62 give
                // 2, 64 and 126, so the last line runs along the bottom of the last row.
                lp.topMargin  = dividerSize / 2 + rowHeight * i;
                lp.leftMargin = 0;
                final Button lineView = new Button(activity);
                lineView.setBackgroundColor(ThemeHelper.resolveColor(activity, R.attr.dds2ThemeLineColor));
                handler.post(new Runnable() {
                    @Override
                    public void run() { container.addView(lineView, lp); }
                });
            }
            for (int col = 0; col <= columnCount; col++) {
                final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        activity.getResources().getDimensionPixelSize(2131165463),
                        rowHeight * rowCount);
                lp.topMargin  = topOffset;
                // Vertical lines start at each column's left edge. From the second line on, each
                // moves left by half the gap to fall in the gap's middle: step 110 and gap 10 give
                // 0, 105 and 215. The first stays at 0 because its margin is not above the gap.
                lp.leftMargin = col * (columnWidth + columnGap);
                if (lp.leftMargin > columnGap) {
                    lp.leftMargin -= columnGap / 2;
                }
                final Button colDivider = new Button(activity);
                colDivider.setBackgroundColor(ThemeHelper.resolveColor(activity, R.attr.dds2ThemeLineColor));
                handler.post(new Runnable() {
                    @Override
                    public void run() { container.addView(colDivider, lp); }
                });
            }
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                container.invalidate();
                View serviceColumn = activity.findViewById(R.id.grid_schedule_view_row_container_layout);
                // Makes the service column as tall as the grid plus the thickness of one grid
                // line.
                serviceColumn.getLayoutParams().height = container.getLayoutParams().height + activity.getResources().getDimensionPixelSize(2131165463);
                serviceColumn.invalidate();
            }
        });
    }

    /**
     * Posts one TextView onto dayRow for each service from getServiceLabels whose id is a key of
     * positionMap, placed at that row's top. Services with no row are skipped. The label starts
     * 1.8 dividers below the row top and is 1.8 dividers shorter than cellHeight, e.g. divider 4
     * and cell 60 give an offset of 7 and a height of 53. The buffer is emptied every pass, so
     * each label holds only its own service's text.
     */
    private static void addServiceLabels(Activity activity, DatabaseHelper helper, Handler handler,
                                          HashMap positionMap, final RelativeLayout dayRow, int cellHeight) {
        ArrayList entries = ServiceQuery.getServiceLabels(activity, helper);
        StringBuilder labelBuffer = new StringBuilder();

        for (Pair entry : (ArrayList<Pair>) entries) {
            if (labelBuffer.length() > 0) labelBuffer.delete(0, labelBuffer.length());

            int yOffset = -1;
            // Linear scan over the map's keys. equals compares the ids by value, so distinct Long
            // objects with the same id still match.
            for (Long key : (Set<Long>) positionMap.keySet()) {
                if (key.equals(entry.first)) {
                    yOffset = (Integer) positionMap.get(key);
                    labelBuffer.append((String) entry.second);
                    break;
                }
            }

            if (yOffset == -1) continue;

            final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.height = cellHeight - (int) (
                    activity.getResources().getDimensionPixelSize(R.dimen.divider_size) * 1.8);
            lp.topMargin = yOffset + (int) (
                    activity.getResources().getDimensionPixelSize(R.dimen.divider_size) * 1.8);
            lp.bottomMargin = 0;

            final TextView label = new TextView(activity);
            ThemeHelper.applyTextStyle(activity, label, 2131755479);
            label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            label.setSingleLine();
            label.setMaxLines(1);
            label.setTextColor(ThemeHelper.resolveColor(activity, R.attr.dds2ThemeServiceLabelColor));
            label.setBackgroundColor(ThemeHelper.resolveColor(activity, R.attr.dds2ThemeServiceLabelBg));
            label.setText(labelBuffer.toString());

            handler.post(new Runnable() {
                @Override
                public void run() { dayRow.addView(label, lp); }
            });
        }
    }

    /**
     * Clears and rebuilds the header row and sets the banner button to the first date. It makes
     * one DateButton per column, starting from the given date at the start hour and stepping one
     * hour in page type 0 or one day in page type 1. Each button carries a ScheduleDayListener for
     * its own date. The clear, the header text, the buttons and the final invalidate are posted in
     * that order.
     */
    static void drawDateButtons(final Activity activity, DatabaseHelper helper, StorageManager storage,
                                 Handler handler, HashMap cache, int year, int month, int day, long filterId) {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        float scale = prefs.getFloat(activity.getString(R.string.pref_dimens_scale_key), 1.0f);

        final LinearLayout dateRow = (LinearLayout) activity.findViewById(R.id.date_row);
        int colWidth  = (int) (activity.getResources().getDimensionPixelSize(R.dimen.column_width) / scale);
        int colGap    = (int) (activity.getResources().getDimensionPixelSize(R.dimen.column_middlegap) / scale);

        int startHr = Integer.parseInt(storage.getValue(activity.getString(R.string.pref_timeslot_start_key)));
        int endHr   = Integer.parseInt(storage.getValue(activity.getString(R.string.pref_timeslot_end_key)));
        int numDays = Integer.parseInt(storage.getValue(activity.getString(R.string.pref_numdays_key)));
        int pageType = Integer.parseInt(storage.getValue(activity.getString(R.string.pref_pagetype_key)));

        handler.post(new Runnable() {
            @Override
            public void run() { dateRow.removeAllViews(); }
        });

        // The button count matches the grid columns from drawGridLines: end hour minus start hour
        // in hour mode, numdays otherwise. Any other page type still gets numdays buttons, but
        // their labels stay empty and the date never advances.
        int totalButtons = pageType == 0 ? endHr - startHr : numDays;

        // Today's date is read before the calendar moves to the requested date, and isToday
        // compares each column's date against it. Hour, minute and second are set too, so
        // hour-mode labels begin at the start hour.
        Calendar firstDate = Calendar.getInstance();
        int todayYear = firstDate.get(Calendar.YEAR);
        int todayMonth = firstDate.get(Calendar.MONTH);
        int todayDay = firstDate.get(Calendar.DAY_OF_MONTH);
        firstDate.set(Calendar.YEAR, year);
        firstDate.set(Calendar.MONTH, month);
        firstDate.set(Calendar.DAY_OF_MONTH, day);
        firstDate.set(Calendar.HOUR_OF_DAY, startHr);
        firstDate.set(Calendar.MINUTE, 0);
        firstDate.set(Calendar.SECOND, 1);

        // Two-letter weekday from the short name, first letter upper case and second lower, so a
        // short name "tue" becomes "Tu". A one-letter name is used as it is. The header then adds
        // " - ", the day of month, the short month and the year.
        String dayName = String.format(Locale.getDefault(), "%ta", firstDate, firstDate)
                .substring(0, 1).toUpperCase();
        if (String.format(Locale.getDefault(), "%ta", firstDate, firstDate).length() > 1) {
            dayName += String.format(Locale.getDefault(), "%ta", firstDate, firstDate)
                    .substring(1, 2).toLowerCase();
        }
        final String headerText = dayName + " - "
                + String.format(Locale.getDefault(), "%te %tb %tY", firstDate, firstDate, firstDate);
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((Button) activity.findViewById(R.id.wallpaper_button)).setText(headerText);
            }
        });

        StringBuilder dayBuf = new StringBuilder();
        for (int iter = 0; iter < totalButtons; iter++) {
            dayBuf.setLength(0);
            dayBuf.append(String.format(Locale.getDefault(), "%ta", firstDate, firstDate).substring(0, 1).toUpperCase());
            if (String.format(Locale.getDefault(), "%ta", firstDate, firstDate).length() > 1) {
                dayBuf.append(String.format(Locale.getDefault(), "%ta", firstDate, firstDate).substring(1, 2).toLowerCase());
            }

            StringBuilder label = new StringBuilder();
            boolean isToday = (firstDate.get(Calendar.YEAR) == todayYear
                    && firstDate.get(Calendar.MONTH) == todayMonth
                    && firstDate.get(Calendar.DAY_OF_MONTH) == todayDay);

            if (pageType == 1) {
                // Day mode puts day and short month on the first line and the weekday on the
                // second, which is why these buttons allow two lines. Hour mode shows only the
                // formatted time.
                label.append(String.format(Locale.getDefault(), "%te %tb", firstDate, firstDate) + "\n" + dayBuf.toString());
            } else if (pageType == 0) {
                label.append(DateFormatter.formatTime(activity, firstDate));
            }

            final DateButton dayBtn = new DateButton(activity, isToday);
            dayBtn.setContentDescription("dateBtn" + iter);
            dayBtn.setTextAppearance(activity, 2131755479);
            dayBtn.setText(label.toString());
            if (pageType == 0) {
                dayBtn.setSingleLine();
            } else {
                dayBtn.setMaxLines(2);
            }
            dayBtn.setGravity(Gravity.CENTER);
            dayBtn.setPadding(0, activity.getResources().getDimensionPixelSize(2131165344), 0,
                    activity.getResources().getDimensionPixelSize(2131165344));
            // At scale 1 the size is unchanged. Other scales divide it by 0.75 × scale, e.g. 30 px
            // at scale 2 becomes 20 px, and at scale 0.5 it grows to 80 px.
            if (scale == 1.0f) {
                dayBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (dayBtn.getTextSize() / scale));
            } else {
                dayBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (dayBtn.getTextSize() / (scale * 0.75)));
            }
            dayBtn.setTextColor(ThemeHelper.resolveColor(activity, R.attr.dds2ThemeDateButtonTextColor));
            // Sundays get the Sunday background. Today's button then overrides only the text
            // colour.
            if (firstDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                dayBtn.setBackgroundResource(ThemeHelper.resolveResourceId(activity, R.attr.dds2ThemeSundayButtonRound));
            } else {
                dayBtn.setBackgroundResource(ThemeHelper.resolveResourceId(activity, R.attr.dds2ThemeNormalButtonRound));
            }
            if (isToday) { dayBtn.setTextColor(ThemeHelper.resolveColor(activity, R.attr.dds2ThemeLabelColorSel)); }

            int ty = firstDate.get(Calendar.YEAR);
            int tm = firstDate.get(Calendar.MONTH);
            int td = firstDate.get(Calendar.DAY_OF_MONTH);
            // The listener gets this column's own date, read before the calendar advances. In hour
            // mode the buttons share one date unless the hours run past midnight.
            dayBtn.setOnClickListener(new ScheduleDayListener(pageType, storage, activity, ty, tm, td, handler, helper, filterId, cache));

            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Each button is one column wide with a gap-sized right margin, matching the grid's
            // column step.
            lp.setMargins(0, 0, colGap, 0);
            lp.width = colWidth;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    dateRow.addView(dayBtn, lp);
                    dateRow.invalidate();
                }
            });

            // one column per day in mode 1, one column per hour in mode 0
            if (pageType == 1)      { firstDate.add(Calendar.DAY_OF_MONTH, 1); }
            else if (pageType == 0) { firstDate.add(Calendar.HOUR_OF_DAY, 1); }
        }

        handler.post(new Runnable() {
            @Override
            public void run() { dateRow.invalidate(); }
        });
    }

    /**
     * Requests cancellation, with interruption, of a load whose status is RUNNING, then starts a
     * new one for the given date. A task not yet running is not cancelled. The new task is kept in
     * loadTask for the next call.
     */
    static void startLoadTask(Activity activity, DatabaseHelper helper, StorageManager storage,
                               Handler handler, HashMap cache, int year, int month, int day, long filterId) {
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }
        loadTask = new SyncTask(3, activity, helper, storage, handler, cache, year, month, day, filterId);
        loadTask.execute();
    }

    /**
     * Fills the grid for the current page with lines, service labels, calendar-limit markers, and
     * one AppointmentView per booking in the time window, each with optional icons and a name
     * label. serviceMap maps service id to row top in px, as drawServiceColumns returns it. Its
     * size is the row count, and bookings for services not in it are skipped. Returns at once if
     * activity, helper or storage is null; otherwise it also installs the grid's touch, scroll and
     * long-click listeners.
     */
    public static void renderSchedule(final Activity activity, final DatabaseHelper helper, StorageManager storage,
                                       final Handler handler, HashMap serviceMap, final int year, final int month,
                                       final int day, long filterId) {
        if (activity == null || helper == null || storage == null) return;

        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        float iconScale = prefs.getFloat(activity.getString(R.string.pref_dimens_scale_key), 1.0f);
        final int startHour = Integer.parseInt(storage.getValue(activity.getResources().getString(R.string.pref_timeslot_start_key)));
        int endHour   = Integer.parseInt(storage.getValue(activity.getResources().getString(R.string.pref_timeslot_end_key)));
        int numDays   = Integer.parseInt(storage.getValue(activity.getResources().getString(R.string.pref_numdays_key)));
        final int modeType = Integer.parseInt(storage.getValue(activity.getString(R.string.pref_pagetype_key)));

        // In hour mode numDays is reused as the number of hour columns. It later sets the grid
        // width and the width of clipped blocks.
        if (modeType == 0) {
            numDays = endHour - startHour;
        }
        // duration of one grid column in milliseconds
        long stepSize;
        if (modeType == 1) { stepSize = 24L * 60L * 60L * 1000L; }
        else if (modeType == 0) { stepSize = 60L * 60L * 1000L; }
        else { stepSize = -1L; }

        Resources res = activity.getResources();
        final int gridCellWidth = (int) (res.getDimensionPixelSize(R.dimen.column_width) / iconScale);
        final int gridColGap    = (int) (res.getDimensionPixelSize(R.dimen.column_middlegap) / iconScale);
        int placeholderWidth    = (int) (res.getDimensionPixelSize(2131165401) / iconScale);
        int gridBottomPad       = (int) (res.getDimensionPixelSize(R.dimen.row_upper_offset) / iconScale);
        // Above scale 1 the row height is divided by 0.7 × scale, e.g. 60 px at scale 2 becomes
        // 42. At or below scale 1 it stays unscaled. drawServiceColumns uses the same rule, so
        // blocks match the rows.
        int tileHeight = activity.getResources().getDimensionPixelSize(R.dimen.scheduleday_timed_apps_day_tile_row_height);
        if (iconScale > 1) {
            tileHeight = (int) (activity.getResources().getDimensionPixelSize(R.dimen.scheduleday_timed_apps_day_tile_row_height) / (iconScale * 0.7));
        }

        final RelativeLayout serviceColumn = (RelativeLayout) activity.findViewById(R.id.grid_schedule_view_row_container_layout);
        final RelativeLayout gridLayout = (RelativeLayout) activity.findViewById(R.id.rootTable);

        // Runs first, so its posted removeAllViews on the grid is queued ahead of everything this
        // method posts there.
        drawGridLines(activity, storage, handler, serviceMap.size(), iconScale);

        LinearLayout.LayoutParams dayRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        dayRowParams.topMargin = gridBottomPad;
        dayRowParams.height    = tileHeight;
        dayRowParams.width     = LinearLayout.LayoutParams.MATCH_PARENT;

        RecordReader reader = new RecordReader(activity, helper);
        ContentValues[] records = reader.readAll();

        // When the reader returns no records, a blank spacer placeholderWidth wide and one tile
        // high is posted into the service column.
        if ((records == null ? new ContentValues[0] : records).length == 0) {
            final LinearLayout.LayoutParams placeholderParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            placeholderParams.topMargin = gridBottomPad;
            placeholderParams.height    = tileHeight;
            placeholderParams.width     = placeholderWidth;
            final View placeholder = new View(activity);
            handler.post(new Runnable() {
                @Override
                public void run() { serviceColumn.addView(placeholder, placeholderParams); }
            });
        }

        // Touch-down stores the point, picks the service row under it and highlights the date
        // button above it. Touch-up resets the highlight. Returning false leaves the event to the
        // grid's own handling, which is what lets its long-click listener fire.
        gridLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchX = (int) event.getX();
                    touchY = (int) event.getY();
                    selectAtPoint(activity, (int) event.getX(), (int) event.getY());
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    refreshSelectionColors(activity);
                }
                return false;
            }
        });

        // Any scroll of this view resets the date-button colours, as a touch-up does.
        activity.findViewById(2131297026).setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldX, int oldY) {
                refreshSelectionColors(activity);
            }
        });

        gridLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View longClickSource) {
                // Column under the last touch-down, e.g. step 110 and touchX 250 give column 2. In
                // day mode that is two days after the date, at the start hour; in hour mode it is
                // two hours after the start hour.
                int colIndex = touchX / (gridCellWidth + gridColGap);

                final Calendar slotTime = Calendar.getInstance();
                slotTime.set(Calendar.YEAR,  year);
                slotTime.set(Calendar.MONTH, month);
                slotTime.set(Calendar.DAY_OF_MONTH, day);
                slotTime.set(Calendar.MINUTE, 0);
                slotTime.set(Calendar.SECOND, 1);

                if (modeType == 1) {
                    slotTime.add(Calendar.DAY_OF_MONTH, colIndex);
                    slotTime.set(Calendar.HOUR_OF_DAY, startHour);
                } else {
                    slotTime.set(Calendar.HOUR_OF_DAY, startHour);
                    slotTime.add(Calendar.HOUR_OF_DAY, colIndex);
                }

                // selectedId comes from the same touch-down. No menu opens if that service is
                // missing or its deadoff flag is 1.
                final ContentValues clickedService = ServiceQuery.getService(selectedId, activity, helper);
                if (clickedService == null) return false;
                if (1 == clickedService.getAsInteger(activity.getString(R.string.tag_tablecolumn_servicedeadoff_key)).intValue())
                    return false;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((CsAppMl22Activity) activity).showTimeSlotMenuPopup(longClickSource,
                                slotTime.get(Calendar.YEAR),
                                slotTime.get(Calendar.MONTH),
                                slotTime.get(Calendar.DAY_OF_MONTH),
                                slotTime.get(Calendar.HOUR_OF_DAY),
                                slotTime.get(Calendar.MINUTE),
                                selectedId,
                                clickedService.getAsString(activity.getString(R.string.tag_tablecolumn_servicename_key)));
                    }
                });
                return false;
            }
        });

        // Row labels go onto the grid itself, at the same row tops the blocks use.
        addServiceLabels(activity, helper, handler, serviceMap, gridLayout, tileHeight);
        // In hour mode the window runs from the start hour to 23:55 on the given date. In day mode
        // it runs from just after midnight on the given date to 23:55 numDays days later.
        Calendar fromTime = Calendar.getInstance();
        fromTime.set(Calendar.YEAR,  year);
        fromTime.set(Calendar.MONTH, month);
        fromTime.set(Calendar.DAY_OF_MONTH,  day);
        fromTime.set(Calendar.HOUR_OF_DAY, startHour);
        fromTime.set(Calendar.MINUTE, 0);
        fromTime.set(Calendar.SECOND, 1);

        Calendar toTime = Calendar.getInstance();
        toTime.set(Calendar.YEAR,  year);
        toTime.set(Calendar.MONTH, month);
        toTime.set(Calendar.DAY_OF_MONTH,  day);
        toTime.set(Calendar.HOUR_OF_DAY, 23);
        toTime.set(Calendar.MINUTE, 55);
        toTime.set(Calendar.SECOND, 1);

        if (modeType == 1) {
            toTime.add(Calendar.DAY_OF_MONTH, numDays);
            fromTime.set(Calendar.HOUR_OF_DAY, 0);
        }

        long lowerTimeBound  = fromTime.getTimeInMillis();
        long upperTimeBound  = toTime.getTimeInMillis();
        // A null result is treated as no bookings.
        ArrayList bookings = AppointmentQuery.queryAppointments(true, -9999L, -9999L, activity, helper, lowerTimeBound, upperTimeBound, res.getInteger(R.integer.filter_by_timeperiod));
        if (bookings == null) bookings = new ArrayList();

        final Calendar nowCal   = Calendar.getInstance();
        final Calendar laterCal = Calendar.getInstance();

        // With a filter set, each calendar entry for it gets a marker as tall as the measured
        // service column. In day mode the marker is one column wide at the entry's day. In hour
        // mode it spans the whole grid and is drawn only for the first entry.
        if (filterId != -1L) {
            ArrayList intervals = CalendarQuery.getEntries(filterId, lowerTimeBound, upperTimeBound, activity, helper);
            for (ContentValues interval : (ArrayList<ContentValues>) intervals) {
                fromTime.set(interval.getAsInteger("y").intValue(),
                             interval.getAsInteger("m").intValue(),
                             interval.getAsInteger("d").intValue());
                // Column index of the entry's day. The calendar keeps the window's time of day, so
                // in day mode an entry two days after the first date gives exactly 2.
                int ms = (int) ((float) (fromTime.getTimeInMillis() - lowerTimeBound) / (float) stepSize);
                final View indicator = new View(activity);
                indicator.setBackgroundColor(ThemeHelper.resolveColor(activity, R.attr.dds2ThemeBlockCalendarLimit));
                indicator.setPadding(1, 1, 1, 1);
                final RelativeLayout.LayoutParams ip = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                if (modeType == 1) {
                    ip.width = gridCellWidth;
                    ip.height = activity.findViewById(R.id.grid_schedule_view_row_container_layout).getMeasuredHeight();
                    ip.leftMargin = ms * (gridCellWidth + gridColGap);
                } else if (modeType == 0) {
                    ip.width  = (gridCellWidth + gridColGap) * numDays;
                    ip.height = activity.findViewById(R.id.grid_schedule_view_row_container_layout).getMeasuredHeight();
                    ip.leftMargin = 1;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() { gridLayout.addView(indicator, ip); }
                });
                if (modeType == 0) {
                    break;
                }
            }
        }

        // Chooses what the block labels show; it is compared further down with the
        // block_name_display integers.
        int nameDisplayMode = Integer.parseInt(storage.getValue(activity.getString(R.string.pref_colorschema_key)));
        // Icon width shrunk by the scale. It shifts and narrows the name label when a block has an
        // icon.
        float iconWidth = (int) (res.getDimensionPixelSize(2131165442) * 1.0f) / iconScale;
        HashMap statusColorMap = ColorMapLoader.getColorIndexMap(activity, helper);
        HashMap statusNameMap = ColorMapLoader.getNameMap(activity, helper);
        // Colours start at -1 and are set only when the status colour index matches a known value.
        // A record with an unmatched index therefore reuses the previous record's colours.
        int fillColor   = -1;
        int pressColor  = -1;
        int borderColor = -1;
        int fillDraw    = -1;
        // Counts only the blocks actually drawn, for their content descriptions.
        int iterator = 0;
        for (AbsenceEntry record : (ArrayList<AbsenceEntry>) bookings) {
            // With a filter set, records whose value under that key differs from filterId are
            // skipped.
            if (filterId != -1L && filterId != record.getValues().getAsLong(activity.getString(2131689903)).longValue()) {
                continue;
            }
            // The value under the timeto key is used as a length, not an end time: start plus it
            // is the block's end. Start moves 3 minutes later and the length loses 3 minutes, so
            // the drawn end stays put, and blockEnd is the real end minus 3 minutes. E.g.
            // 9:00 for 60 min gives start 9:03, length 57 min, end 10:00, blockEnd 9:57.
            long adjustedStart = record.getValues().getAsLong(activity.getString(R.string.tag_tablecolumn_timefrom_key))
                    + 3L * 60L * 1000L;
            long blockLength   = record.getValues().getAsLong(activity.getString(R.string.tag_tablecolumn_timeto_key))
                    - 3L * 60L * 1000L;
            long blockEnd = record.getValues().getAsLong(activity.getString(R.string.tag_tablecolumn_timefrom_key))
                    + record.getValues().getAsLong(activity.getString(R.string.tag_tablecolumn_timeto_key)) - 3L * 60L * 1000L;
            // In hour mode a block ending exactly at midnight loses 7 minutes of length instead of
            // 3. E.g. 23:00 for 60 min becomes start 23:03 and length 53 min, so it ends at 23:56,
            // and blockEnd is 23:56 too.
            if (modeType == 0) {
                laterCal.setTimeInMillis(adjustedStart + blockLength);
                if (laterCal.get(Calendar.HOUR_OF_DAY) == 0 && laterCal.get(Calendar.MINUTE) == 0) {
                    blockLength      = record.getValues().getAsLong(activity.getString(R.string.tag_tablecolumn_timeto_key)) - 420L * 1000L;
                    blockEnd = adjustedStart + blockLength;
                }
            }
            // Records that end before the window or start after it are skipped. Partial overlaps
            // are kept and clipped below.
            if (blockEnd < lowerTimeBound || adjustedStart > upperTimeBound) {
                continue;
            }
            StringBuilder customerBuf = new StringBuilder();
            // Builds "letterid lastname" per known customer, joined by ", ". The space is added
            // only when both parts are present, and unknown customer ids are skipped.
            for (Long customerId : (ArrayList<Long>) AppointmentQuery.parseIds(record.getValues().getAsString(res.getString(R.string.tag_tablecolumn_employees_key)))) {
                ContentValues customer = AppointmentNotifier.getCustomer(customerId, activity, helper);
                if (customer != null) {
                    if (customerBuf.length() > 0) { customerBuf.append(", "); }
                    if (customer.getAsString(res.getString(R.string.tag_tablecolumn_employee_letterid_key)).length() > 0) {
                        customerBuf.append(customer.getAsString(res.getString(R.string.tag_tablecolumn_employee_letterid_key)));
                        if (!customer.getAsString(res.getString(R.string.tag_tablecolumn_employee_lastname_key)).isEmpty()) { customerBuf.append(" "); }
                    }
                    if (!customer.getAsString(res.getString(R.string.tag_tablecolumn_employee_lastname_key)).isEmpty()) {
                        customerBuf.append(customer.getAsString(res.getString(R.string.tag_tablecolumn_employee_lastname_key)));
                    }
                }
            }
            String customerNames = customerBuf.toString();
            // Every status code on a drawn record must be in statusColorMap, or unboxing the
            // missing entry throws. A status missing from statusNameMap gives a null statusName.
            int colorIndex = (Integer) statusColorMap.get(record.getValues().getAsLong(res.getString(R.string.tag_tablecolumn_statuscode_key)));
            String statusName = (String) statusNameMap.get(record.getValues().getAsLong(res.getString(R.string.tag_tablecolumn_statuscode_key)));
            Long serviceId = record.getValues().getAsLong(res.getString(R.string.tag_tablecolumn_serviceid_key));
            // Bookings for services without a visible row are skipped, and so are row tops outside
            // 0 to 999000 px.
            if (!serviceMap.containsKey(serviceId)) {
                continue;
            }
            int blockTop = (Integer) serviceMap.get(serviceId);
            if (blockTop < 0 || blockTop > 999 * 1000) {
                continue;
            }
            nowCal.setTimeInMillis(adjustedStart);
            laterCal.setTimeInMillis(adjustedStart + blockLength);
            BlockShape blockForm;

            final RelativeLayout.LayoutParams blockParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            // Blocks are one tile high and placed by margins alone; topMargin gets the row top
            // further down.
            blockParams.height    = tileHeight;
            blockParams.topMargin  = 0;
            blockParams.bottomMargin = 0;
            int columnStep = gridCellWidth + gridColGap;
            float stepMillis = stepSize;
            float stepPixels = columnStep;
            // blockWidth holds the block width and blockLeft its left edge, both in pixels: time
            // divided by one column's milliseconds, times the column step. In hour mode with a 110
            // px step, a start 1 h after the lower bound gives left 110, and 57 min of length
            // gives width 104.
            int blockWidth = (int) (blockLength / stepMillis * stepPixels);
            int blockLeft   = (int) ((adjustedStart - lowerTimeBound) / stepMillis * stepPixels);
            // A block spanning the whole window fills every column from 0. One starting before the
            // window loses the part before the lower bound and starts at 0. One ending after the
            // window stretches to half a step past the last column, e.g. 8 columns of 110 px and a
            // left of 660 give a width of 275. Each case gets a shape naming which side is cut.
            if (adjustedStart < lowerTimeBound && blockEnd > upperTimeBound) {
                blockWidth = numDays * columnStep;
                blockForm = BlockShape.SQUARE_LR_CUT;
                blockLeft = 0;
            } else if (adjustedStart < lowerTimeBound) {
                blockWidth -= (int) (((float) lowerTimeBound - adjustedStart) / stepMillis * stepPixels);
                blockForm = BlockShape.SQUARE_LEFT_CUT;
                blockLeft = 0;
            } else if (blockEnd > upperTimeBound) {
                blockWidth = numDays * columnStep - blockLeft + columnStep / 2;
                blockForm = BlockShape.SQUARE_RIGHT_CUT;
            } else {
                blockForm = BlockShape.SQUARE;
            }
            // The left edge moves left by twice a fixed padding dimension and is clamped at 0, so
            // a block in the first column stays inside the grid.
            blockParams.leftMargin = blockLeft - activity.getResources().getDimensionPixelSize(2131165344);
            blockParams.width  = blockWidth;
            blockParams.leftMargin -= activity.getResources().getDimensionPixelSize(2131165344);
            if (blockParams.leftMargin < 0) {
                blockParams.leftMargin = 0;
            }
            // The status colour index picks fill, pressed and border colours plus a drawable from
            // a fixed set of resources, and these go to the AppointmentView.
            if (colorIndex == res.getInteger(2131361830)) {
                fillColor   = ContextCompat.getColor(activity, 2131099785);
                pressColor  = ContextCompat.getColor(activity, 2131099786);
                borderColor = ContextCompat.getColor(activity, 2131099784);
                fillDraw    = 2131231556;
            } else if (colorIndex == res.getInteger(2131361831)) {
                fillColor   = ContextCompat.getColor(activity, 2131099788);
                pressColor  = ContextCompat.getColor(activity, 2131099789);
                borderColor = ContextCompat.getColor(activity, 2131099787);
                fillDraw    = 2131231557;
            } else if (colorIndex == res.getInteger(2131361832)) {
                fillColor   = ContextCompat.getColor(activity, 2131099791);
                pressColor  = ContextCompat.getColor(activity, 2131099792);
                borderColor = ContextCompat.getColor(activity, 2131099790);
                fillDraw    = 2131231558;
            } else if (colorIndex == res.getInteger(2131361833)) {
                fillColor   = ContextCompat.getColor(activity, 2131099794);
                pressColor  = ContextCompat.getColor(activity, 2131099795);
                borderColor = ContextCompat.getColor(activity, 2131099793);
                fillDraw    = 2131231559;
            } else if (colorIndex == res.getInteger(2131361834)) {
                fillColor   = ContextCompat.getColor(activity, 2131099797);
                pressColor  = ContextCompat.getColor(activity, 2131099798);
                borderColor = ContextCompat.getColor(activity, 2131099796);
                fillDraw    = 2131231560;
            } else if (colorIndex == res.getInteger(2131361835)) {
                fillColor   = ContextCompat.getColor(activity, 2131099800);
                pressColor  = ContextCompat.getColor(activity, 2131099801);
                borderColor = ContextCompat.getColor(activity, 2131099799);
                fillDraw    = 2131231561;
            } else if (colorIndex == res.getInteger(2131361836)) {
                fillColor   = ContextCompat.getColor(activity, 2131099803);
                pressColor  = ContextCompat.getColor(activity, 2131099804);
                borderColor = ContextCompat.getColor(activity, 2131099802);
                fillDraw    = 2131231562;
            } else if (colorIndex == res.getInteger(2131361837)) {
                fillColor   = ContextCompat.getColor(activity, 2131099806);
                pressColor  = ContextCompat.getColor(activity, 2131099807);
                borderColor = ContextCompat.getColor(activity, 2131099805);
                fillDraw    = 2131231563;
            } else if (colorIndex == res.getInteger(2131361838)) {
                fillColor   = ContextCompat.getColor(activity, 2131099809);
                pressColor  = ContextCompat.getColor(activity, 2131099810);
                borderColor = ContextCompat.getColor(activity, 2131099808);
                fillDraw    = 2131231564;
            } else if (colorIndex == res.getInteger(2131361824)) {
                fillColor   = ContextCompat.getColor(activity, 2131099767);
                pressColor  = ContextCompat.getColor(activity, 2131099768);
                borderColor = ContextCompat.getColor(activity, 2131099766);
                fillDraw    = 2131231550;
            } else if (colorIndex == res.getInteger(2131361825)) {
                fillColor   = ContextCompat.getColor(activity, 2131099770);
                pressColor  = ContextCompat.getColor(activity, 2131099771);
                borderColor = ContextCompat.getColor(activity, 2131099769);
                fillDraw    = 2131231551;
            } else if (colorIndex == res.getInteger(2131361826)) {
                fillColor   = ContextCompat.getColor(activity, 2131099773);
                pressColor  = ContextCompat.getColor(activity, 2131099774);
                borderColor = ContextCompat.getColor(activity, 2131099772);
                fillDraw    = 2131231552;
            } else if (colorIndex == res.getInteger(2131361827)) {
                fillColor   = ContextCompat.getColor(activity, 2131099776);
                pressColor  = ContextCompat.getColor(activity, 2131099777);
                borderColor = ContextCompat.getColor(activity, 2131099775);
                fillDraw    = 2131231553;
            } else if (colorIndex == res.getInteger(2131361828)) {
                fillColor   = ContextCompat.getColor(activity, 2131099779);
                pressColor  = ContextCompat.getColor(activity, 2131099780);
                borderColor = ContextCompat.getColor(activity, 2131099778);
                fillDraw    = 2131231554;
            } else if (colorIndex == res.getInteger(2131361829)) {
                fillColor   = ContextCompat.getColor(activity, 2131099782);
                pressColor  = ContextCompat.getColor(activity, 2131099783);
                borderColor = ContextCompat.getColor(activity, 2131099781);
                fillDraw    = 2131231555;
            }
            // The view keeps the booking id, which showAppointmentDetails reads on click.
            final AppointmentView appView = new AppointmentView(activity, record.getId(), blockForm,
                    blockParams.width, blockParams.height, iconScale,
                    fillColor, pressColor, borderColor, fillDraw);
            appView.setContentDescription("viewApptBtn" + iterator);
            iterator++;
            // Set before the icons and the name label, whose top margins are computed from it.
            blockParams.topMargin = blockTop;
            handler.post(new Runnable() {
                @Override
                public void run() { gridLayout.addView(appView, blockParams); }
            });
            // A tap shows the booking in the slip; a long press opens the appointment menu.
            appView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAppointmentDetails(activity, helper, v, false);
                }
            });
            appView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ((CsAppMl22Activity) activity).showAppointmentSimpleMenuPopup(v);
                    return false;
                }
            });

            // Bookings with a creator value above -1 get a square write icon one icon dimension
            // wide. Above scale 1 it is divided by 0.7 × scale, e.g. 40 px at scale 2 gives 28.
            if (record.getValues().getAsInteger(res.getString(R.string.tag_tablecolumn_appointmentcreator_key)).intValue() > -1) {
                int sideDim = res.getDimensionPixelSize(2131165442);
                int writeIcSize = res.getDimensionPixelSize(2131165442);
                final RelativeLayout.LayoutParams writeIconParams = new RelativeLayout.LayoutParams(sideDim, writeIcSize);
                if (iconScale > 1) {
                    float scaledSide = iconScale * 0.7f;
                    writeIconParams.width  = (int) (res.getDimensionPixelSize(2131165442) / scaledSide);
                    writeIconParams.height = (int) (res.getDimensionPixelSize(2131165442) / scaledSide);
                }
                // Offset from the block's corner by 1.8 dividers down and 2.6 across, e.g. divider
                // 4 gives 7 and 10.
                writeIconParams.topMargin  = blockParams.topMargin + (int) (res.getDimensionPixelSize(R.dimen.divider_size) * 1.8);
                writeIconParams.leftMargin = blockParams.leftMargin + (int) (res.getDimensionPixelSize(R.dimen.divider_size) * 2.6);
                // In day mode a block shorter than 7 hours also narrows the icon to 70% of the
                // block width, e.g. 42 px for a 60 px block.
                if (modeType == 1 && blockLength < 7L * 3600L * 1000L) {
                    writeIconParams.width = (int) (blockParams.width * 0.7);
                }
                final ImageView writeIcon = new ImageView(activity);
                writeIcon.setImageResource(R.drawable.write_icon);
                writeIcon.setBackgroundColor(369098752);
                handler.post(new Runnable() {
                    @Override
                    public void run() { gridLayout.addView(writeIcon, writeIconParams); }
                });
            }

            // Bookings with a calendar-event value above -1 get a calendar icon at 70% of the icon
            // dimension, e.g. 28 px for 40. Above scale 1 it is divided again by 0.7 × scale.
            if (record.getValues().getAsInteger(res.getString(R.string.tag_tablecolumn_calendarevent_key)).intValue() > -1) {
                int sideDim = (int) (res.getDimensionPixelSize(2131165442) * 0.7F);
                int imgSize = (int) (res.getDimensionPixelSize(2131165442) * 0.7F);
                final RelativeLayout.LayoutParams calendarIconParams = new RelativeLayout.LayoutParams(sideDim, imgSize);
                if (iconScale > 1) {
                    float sideMul = res.getDimensionPixelSize(2131165442) * 0.7F;
                    float sideAdj = iconScale * 0.7f;
                    calendarIconParams.width  = (int) (sideMul / sideAdj);
                    calendarIconParams.height = (int) (res.getDimensionPixelSize(2131165442) * 0.7F / sideAdj);
                }
                // Placed below the block top by image_bottommargin plus one divider (the divider
                // part divided by the scale), and 1.5 padding units in from the block's left edge.
                calendarIconParams.topMargin  = blockParams.topMargin +
                        (int) (res.getDimensionPixelSize(R.dimen.image_bottommargin) +
                                res.getDimensionPixelSize(R.dimen.divider_size) * 1.0 / iconScale);
                calendarIconParams.leftMargin = blockParams.leftMargin + (int) (res.getDimensionPixelSize(2131165344) * 1.5);
                if (modeType == 1 && blockLength < 7L * 3600L * 1000L) {
                    calendarIconParams.width = (int) (blockParams.width * 0.7);
                }
                final ImageView calendarIcon = new ImageView(activity);
                calendarIcon.setImageResource(R.drawable.calendar_event_icon4);
                handler.post(new Runnable() {
                    @Override
                    public void run() { gridLayout.addView(calendarIcon, calendarIconParams); }
                });
            }

            // White single-line name label. Its text size follows the same scale rule as the date
            // buttons.
            final TextView clientName = new TextView(activity);
            clientName.setTextAppearance(activity, 2131755433);
            clientName.setTextColor(Color.WHITE);
            clientName.setSingleLine();

            if (iconScale == 1.0f) {
                clientName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (clientName.getTextSize() / iconScale));
            } else {
                clientName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (clientName.getTextSize() / (0.75f * iconScale)));
            }

            final RelativeLayout.LayoutParams namePosition = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            // Top margin is the row top plus divider and tile top margin, divided by the scale at
            // 1 or by 0.7 × scale otherwise, e.g. 4 + 8 at scale 2 gives 8.
            if (iconScale == 1.0f) {
                namePosition.topMargin = blockParams.topMargin + (int) ((res.getDimensionPixelSize(R.dimen.divider_size) + res.getDimensionPixelSize(R.dimen.appointment_tile_top_margin)) / iconScale);
            } else {
                namePosition.topMargin = blockParams.topMargin + (int) ((res.getDimensionPixelSize(R.dimen.divider_size) + res.getDimensionPixelSize(R.dimen.appointment_tile_top_margin)) / (0.7f * iconScale));
            }

            // Starts two padding units right of the block's left edge.
            namePosition.leftMargin     = blockParams.leftMargin + res.getDimensionPixelSize(2131165344) * 2;
            namePosition.alignWithParent = false;

            // With either icon present, the name moves right and narrows by one icon width.
            // iconWidth is already divided by the scale, so at scale 2 with a 40 px icon the
            // shift is 0.8 × 2 × 20 = 32 px.
            if (record.getValues().getAsInteger(res.getString(R.string.tag_tablecolumn_appointmentcreator_key)).intValue() > -1 ||
                record.getValues().getAsInteger(res.getString(R.string.tag_tablecolumn_calendarevent_key)).intValue() > -1) {
                if (iconScale == 1.0f) {
                    namePosition.leftMargin = (int) (namePosition.leftMargin + iconWidth);
                } else {
                    namePosition.leftMargin = (int) (namePosition.leftMargin + iconScale * 0.8f * iconWidth);
                }
            }
            // The label starts as wide as the block, then loses any icon width and some room for
            // the block's end.
            namePosition.width = blockParams.width;

            if (record.getValues().getAsInteger(res.getString(R.string.tag_tablecolumn_appointmentcreator_key)).intValue() > -1 ||
                record.getValues().getAsInteger(res.getString(R.string.tag_tablecolumn_calendarevent_key)).intValue() > -1) {
                if (iconScale == 1.0f) {
                    namePosition.width = (int) (namePosition.width - iconWidth);
                } else {
                    namePosition.width = (int) (namePosition.width - iconScale * 0.8f * iconWidth);
                }
            }

            // A full or both-sides-cut block takes off half the block height, and a block cut on
            // one side takes off two fifths, e.g. 30 or 24 px for a 60 px block. Widths under 10
            // px become 0.
            if (blockForm != BlockShape.SQUARE_LEFT_CUT && blockForm != BlockShape.SQUARE_RIGHT_CUT) {
                namePosition.width -= blockParams.height * 10 / 20;
            } else {
                namePosition.width -= blockParams.height * 10 / 25;
            }
            if (namePosition.width < 10) {
                namePosition.width = 0;
            }
            String displayedText;
            // block_name_display_customer_anime prefers the block name, then customers, then the
            // status name. block_name_display_customer shows customers if any, else the status
            // name. Any other mode shows the status name.
            if (nameDisplayMode == activity.getResources().getInteger(R.integer.block_name_display_customer_anime)) {
                String blockName = record.getValues().getAsString(res.getString(R.string.tag_tablecolumn_blockname_key));
                if (blockName.length() == 0) {
                    if (customerNames.length() == 0) {
                        blockName = statusName;
                    } else {
                        blockName = customerNames;
                    }
                }
                displayedText = blockName;
            } else if (nameDisplayMode != activity.getResources().getInteger(R.integer.block_name_display_customer) ||
                       customerNames.length() == 0) {
                displayedText = statusName;
            } else {
                displayedText = customerNames;
            }
            final String outText = displayedText;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    clientName.setText(outText);
                    gridLayout.addView(clientName, namePosition);
                }
            });
        }

        // Sets the grid to numDays column steps wide. The new params are applied on the handler
        // after every view posted above.
        final ViewGroup.LayoutParams gridParams = gridLayout.getLayoutParams();
        gridParams.width = numDays * (gridCellWidth + gridColGap);
        handler.post(new Runnable() {
            @Override
            public void run() { gridLayout.setLayoutParams(gridParams); }
        });
    }

    /**
     * Rebuilds the service column directly rather than through the handler, so it has to run on
     * the thread that owns the views. Returns service id to row top for each service whose
     * showtile flag is not 0, and sets rowHeight from the first step between two visible rows. If
     * getServices returns null, it returns the empty map after the column is already cleared and
     * leaves rowHeight as it was.
     */
    public static HashMap drawServiceColumns(final Activity activity, final DatabaseHelper helper, StorageManager storage,
                                             Handler handler, long filterId) {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        float scale = prefs.getFloat(activity.getString(R.string.pref_dimens_scale_key), 1.0f);

        HashMap rowTops = new HashMap();
        final RelativeLayout serviceColumn = (RelativeLayout) activity.findViewById(R.id.grid_schedule_view_row_container_layout);

        Resources res = activity.getResources();
        // Same row height rule as renderSchedule: above scale 1 it is divided by 0.7 × scale.
        int tileHeight = res.getDimensionPixelSize(R.dimen.scheduleday_timed_apps_day_tile_row_height);
        if (scale > 1) {
            tileHeight = (int) (res.getDimensionPixelSize(R.dimen.scheduleday_timed_apps_day_tile_row_height) / (scale * 0.7));
        }

        serviceColumn.removeAllViews();

        ArrayList serviceList = ServiceQuery.getServices(activity, helper);
        if (serviceList == null) return rowTops;

        rowHeight = -1;
        int rowTop = 0;
        int iter = 0;
        int maxWidth = 0;
        int prevRowTop = 0;
        for (final AbsenceEntry entry : (ArrayList<AbsenceEntry>) serviceList) {
            // Services with showtile 0 get no row, no map key and no row-top step.
            if (entry.getValues().getAsInteger(activity.getString(R.string.tag_tablecolumn_showtile_key)).intValue() == 0)
                continue;
            // Row tops step by tileHeight + divider/2: 60 and 4 give 0, 62, 124.
            rowTops.put(entry.getId(), new Integer(rowTop));
            // iter counts the buttons added so far, so this runs at the second visible row and
            // fixes the step from the first two rows.
            if (iter > 0 && rowHeight == -1) {
                rowHeight = rowTop - prevRowTop;
            }
            // Buttons are half a divider shorter than the tile, leaving a gap between rows.
            RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    tileHeight - (int) (activity.getResources().getDimensionPixelSize(R.dimen.divider_size) * 0.5F));
            btnParams.topMargin = rowTop;

            int nextRowTop = activity.getResources().getDimensionPixelSize(R.dimen.divider_size) / 2 + tileHeight + rowTop;

            if (entry.getValues().getAsInteger(res.getString(R.string.tag_tablecolumn_showtile_key)).intValue() == 0) {
                prevRowTop = rowTop;
            } else {
                final ServiceButton serviceBtn = new ServiceButton(activity, entry.getId());
                serviceBtn.setTextAppearance(activity, 2131755433);
                serviceBtn.setMinEms(3);

                // A service with deadoff 0 shows its name and colours, or the selector background
                // with white text when its colour code is -1. Otherwise the button keeps a fixed
                // background and no text.
                if (entry.getValues().getAsInteger(activity.getString(R.string.tag_tablecolumn_servicedeadoff_key)).intValue() == 0) {
                    if (-1 == entry.getValues().getAsInteger(activity.getString(R.string.tag_tablecolumn_colorcode_key)).intValue()) {
                        serviceBtn.setBackgroundResource(R.drawable.list_selector_background_color);
                        serviceBtn.setTextColor(Color.WHITE);
                    } else {
                        serviceBtn.setBackgroundColor(entry.getValues().getAsInteger(activity.getString(R.string.tag_tablecolumn_colorcode_key)));
                        serviceBtn.setTextColor(entry.getValues().getAsInteger(activity.getString(R.string.tag_tablecolumn_textcolor_key)).intValue());
                    }
                    serviceBtn.setText("" + entry.getValues().getAsString(activity.getResources().getString(R.string.tag_tablecolumn_servicename_key)));
                } else {
                    serviceBtn.setBackgroundColor(0x112233);
                }
                // Content descriptions number the visible buttons from 0.
                serviceBtn.setContentDescription("srvcBtn" + iter);
                iter++;
                serviceBtn.setSingleLine();
                serviceBtn.setGravity(Gravity.CENTER);
                serviceBtn.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.button_padding_vert), 0,
                        activity.getResources().getDimensionPixelSize(R.dimen.button_padding_vert), 0);
                if (scale == 1.0f) {
                    serviceBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (serviceBtn.getTextSize() / scale));
                } else {
                    serviceBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (serviceBtn.getTextSize() / (0.75f * scale)));
                }

                // Fills the slip with the tapped service and opens it. The slip shows name, short
                // text, price text and duration, and the popup is coloured from the service's
                // colour code. The per-booking parts are hidden and the timer display is stopped.
                // Nothing happens when the service's deadoff flag, as read while the column was
                // built, is 1.
                serviceBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ServiceButton sb = (ServiceButton) v;
                        ContentValues serviceData = ServiceQuery.getService(sb.serviceId, activity, helper);
                        if (1 == entry.getValues().getAsInteger(activity.getString(R.string.tag_tablecolumn_servicedeadoff_key)).intValue())
                            return;
                        String serviceName = serviceData.getAsString(activity.getResources().getString(R.string.tag_tablecolumn_servicename_key));
                        String serviceDesc = serviceData.getAsString(activity.getResources().getString(R.string.tag_tablecolumn_servicetextshortname_key));
                        String serviceTag = AppointmentPrices.getPriceText(sb.serviceId, activity, helper);
                        // Duration line only for a positive length, e.g. 30 gives the short
                        // appointment label, two spaces and "30 %"; otherwise it is empty.
                        String serviceDuration = serviceData.getAsInteger(activity.getString(R.string.tag_tablecolumn_servicetimelength_key)).intValue() > 0
                                ? activity.getString(R.string.gen_appointment_label_short) + "  " + serviceData.getAsInteger(activity.getString(R.string.tag_tablecolumn_servicetimelength_key)) + " %"
                                : "";
                        ((TextView) activity.findViewById(R.id.slip_servicename)).setText(serviceName);
                        ((TextView) activity.findViewById(R.id.slip_selected_date)).setText("");
                        activity.findViewById(R.id.slip_selected_date).setVisibility(View.GONE);
                        int colorCode = serviceData.getAsInteger(activity.getString(R.string.tag_tablecolumn_colorcode_key));
                        int textColor = serviceData.getAsInteger(activity.getString(R.string.tag_tablecolumn_textcolor_key));
                        if (colorCode == -1) {
                            activity.findViewById(R.id.popUpWindow).setBackgroundResource(R.drawable.list_selector_background_color);
                            textColor = Color.WHITE;
                        } else {
                            activity.findViewById(R.id.popUpWindow).setBackgroundColor(colorCode);
                        }
                        ((TextView) activity.findViewById(R.id.slip_servicename)).setTextColor(textColor);
                        ((TextView) activity.findViewById(R.id.slip_content)).setText(serviceDesc);
                        activity.findViewById(2131296680).setVisibility(View.GONE);
                        ((TextView) activity.findViewById(R.id.slip_price)).setText(serviceTag);
                        ((TextView) activity.findViewById(R.id.slip_time)).setText(serviceDuration);
                        activity.findViewById(R.id.layout_slip).setVisibility(View.VISIBLE);
                        activity.findViewById(R.id.slip_icon).setVisibility(View.GONE);
                        activity.findViewById(R.id.slip_divider).setVisibility(View.GONE);
                        ((TextView) activity.findViewById(R.id.slip_timetimer_for_en)).setText("");
                        activity.findViewById(R.id.slip_timetimer_for_en).setVisibility(View.GONE);
                        // The timer's base is cleared and its updater stopped. Any exception, such
                        // as the activity not being a CsAppMl22Activity, is swallowed.
                        try {
                            if (((CsAppMl22Activity) activity).timerDisplay != null) {
                                ((CsAppMl22Activity) activity).timerDisplay.setBaseTime(-1L);
                                ((CsAppMl22Activity) activity).timerDisplay.stopUpdater();
                            }
                        } catch (Exception ignored) {
                        }
                        ((TextView) activity.findViewById(R.id.timertextview_for_customer)).setText("");
                        activity.findViewById(R.id.timertextview_for_customer).clearAnimation();
                        activity.findViewById(R.id.timertextview_for_customer).setVisibility(View.GONE);
                        ScheduleGrid.showSlipPanel(activity);
                    }
                });

                // Each button is measured unconstrained to find the widest label. After the loop
                // every button gets that width as its minimum, so the column is even.
                serviceColumn.addView(serviceBtn, btnParams);
                ViewGroup.LayoutParams p = serviceBtn.getLayoutParams();
                serviceBtn.measure(View.MeasureSpec.makeMeasureSpec(p.width, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(p.height, View.MeasureSpec.UNSPECIFIED));
                if (maxWidth < serviceBtn.getMeasuredWidth()) {
                    maxWidth = serviceBtn.getMeasuredWidth();
                }
                prevRowTop = rowTop;
            }
            rowTop = nextRowTop;
        }
        // A single visible row gives the step by itself.
        if (rowHeight == -1) rowHeight = rowTop - prevRowTop;

        ViewGroup.LayoutParams lp = serviceColumn.getLayoutParams();
        // The grid gets at least the service column's measured height.
        serviceColumn.measure(View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.UNSPECIFIED));
        ((RelativeLayout) activity.findViewById(R.id.rootTable)).setMinimumHeight(serviceColumn.getMeasuredHeight());

        for (int i = 0; i < serviceColumn.getChildCount(); i++) {
            if (serviceColumn.getChildAt(i) instanceof Button) {
                ((Button) serviceColumn.getChildAt(i)).setMinWidth(maxWidth);
            }
        }
        // Corner padding depends on page type: a fixed dimension in hour mode, otherwise a
        // dimension divided by 0.7 × scale above scale 1.
        int pageType = Integer.parseInt(StorageManager.lookupValue(activity, activity.getString(R.string.pref_pagetype_key)));
        int basePadding = activity.getResources().getDimensionPixelSize(2131165310);
        int scaledPadding = scale > 1
                ? (int) (activity.getResources().getDimensionPixelSize(2131165310) / (scale * 0.7F))
                : basePadding;
        final int defaultMargin = pageType == 0 ? activity.getResources().getDimensionPixelSize(2131165344) : scaledPadding;
        final int numElements = rowTops.size();
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.findViewById(R.id.timetable_upper_left_table).setPadding(defaultMargin, defaultMargin, defaultMargin, defaultMargin);
                // With no rows, the corner and the column take twice wallpaper_width. Otherwise
                // the corner gets the column's measured width less one padding unit.
                if (numElements == 0) {
                    activity.findViewById(R.id.timetable_upper_left_table).getLayoutParams().width = activity.getResources().getDimensionPixelSize(R.dimen.wallpaper_width) * 2 - activity.getResources().getDimensionPixelSize(2131165344);
                    serviceColumn.getLayoutParams().width = activity.getResources().getDimensionPixelSize(R.dimen.wallpaper_width) * 2;
                } else {
                    activity.findViewById(R.id.timetable_upper_left_table).getLayoutParams().width = serviceColumn.getMeasuredWidth() - activity.getResources().getDimensionPixelSize(2131165344);
                }
                activity.findViewById(R.id.timetable_upper_left_table).invalidate();
            }
        });

        return rowTops;
    }

    /**
     * Fills the cached strip with one cell per appointment from queryAppointments, capped by
     * cached_traffic_tile_count. Labels follow the same rules as the blocks in renderSchedule,
     * with the status text as fallback.
     */
    public static void drawCachedAppointments(final Activity activity, final DatabaseHelper helper, StorageManager storage, Handler handler) {
        Resources res = activity.getResources();
        final LinearLayout cacheLayout = (LinearLayout) activity.findViewById(R.id.linearLayout_not_registered);
        // The clear is posted first, so old cells are gone before the new ones, also posted, are
        // added.
        handler.post(new Runnable() {
            @Override
            public void run() { cacheLayout.removeAllViews(); }
        });
        // Flag false and -1 bounds, unlike renderSchedule's windowed query. A null result returns
        // right after the posted clear and leaves the strip empty.
        ArrayList appointments = AppointmentQuery.queryAppointments(false, -9999L, -9999L, activity, helper, -1L, -1L, activity.getResources().getInteger(R.integer.cached_traffic_tile_count));
        if (appointments == null) return;
        // Every cell is 60% of the panel width, e.g. 200 px gives 120, and one unscaled tile row
        // high.
        final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                (int) (activity.getResources().getDimensionPixelSize(R.dimen.cached_appointment_panel_width) * 0.6F),
                activity.getResources().getDimensionPixelSize(R.dimen.scheduleday_timed_apps_day_tile_row_height));
        buttonParams.leftMargin = 5;
        buttonParams.rightMargin = 5;

        int nameDisplayMode = Integer.parseInt(storage.getValue(activity.getString(R.string.pref_colorschema_key)));
        HashMap map = ColorMapLoader.getBackgroundMap(activity, helper);
        int iter = 0;
        // statusName keeps the previous entry's value when getRecord returns null.
        String statusName = "";
        for (AbsenceEntry entry : (ArrayList<AbsenceEntry>) appointments) {
            final CacheCellView cacheItem = new CacheCellView(activity, entry.getId());
            String text = "";
            // Customer text follows the same "letterid lastname" rules as the grid blocks, joined
            // by ", ".
            for (Long customerId : (ArrayList<Long>) AppointmentQuery.parseIds(entry.getValues().getAsString(res.getString(R.string.tag_tablecolumn_employees_key)))) {
                ContentValues customer = AppointmentNotifier.getCustomer(customerId, activity, helper);
                if (customer != null) {
                    if (text.length() > 0) text += ", ";
                    if (customer.getAsString(res.getString(R.string.tag_tablecolumn_employee_letterid_key)).length() > 0) {
                        text += customer.getAsString(res.getString(R.string.tag_tablecolumn_employee_letterid_key));
                        if (!customer.getAsString(res.getString(R.string.tag_tablecolumn_employee_lastname_key)).isEmpty()) {
                            text += " ";
                        }
                    }
                    if (!customer.getAsString(res.getString(R.string.tag_tablecolumn_employee_lastname_key)).isEmpty()) {
                        text += customer.getAsString(res.getString(R.string.tag_tablecolumn_employee_lastname_key));
                    }
                }
            }
            // statusName joins two fields of the status record.
            ContentValues status = ColorMapLoader.getRecord(entry.getValues().getAsLong(res.getString(R.string.tag_tablecolumn_statuscode_key)), activity, helper);
            if (status != null) {
                statusName = status.getAsString(activity.getString(2131689924)) + status.getAsString(activity.getString(2131689921));
            }
            String cachedInfo;
            if (nameDisplayMode == activity.getResources().getInteger(R.integer.block_name_display_customer_anime)) {
                cachedInfo = entry.getValues().getAsString(res.getString(R.string.tag_tablecolumn_blockname_key));
                if (cachedInfo.length() == 0) {
                    if (text.length() == 0) {
                        cachedInfo = statusName;
                    } else {
                        cachedInfo = text;
                    }
                }
            } else if (nameDisplayMode == activity.getResources().getInteger(R.integer.block_name_display_customer) &&
                       text.length() != 0) {
                cachedInfo = text;
            } else {
                cachedInfo = statusName;
            }
            cacheItem.setTextAppearance(activity, R.style.cached_appointment_button_style);
            // The background comes from the status code. Each code on a listed appointment needs
            // an entry in the map, because unboxing a missing one throws.
            cacheItem.setBackgroundResource((Integer) map.get(entry.getValues().getAsLong(res.getString(R.string.tag_tablecolumn_statuscode_key))));
            cacheItem.setContentDescription("cacheApptBtn" + iter);
            cacheItem.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.cached_appointment_button_padding), 1,
                    activity.getResources().getDimensionPixelSize(R.dimen.cached_appointment_button_padding), 1);
            cacheItem.setMaxLines(1);
            cacheItem.setSingleLine();

            cacheItem.setEllipsize(TextUtils.TruncateAt.END);

            final String textToBePrinted = cachedInfo;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cacheItem.setText(textToBePrinted);
                    cacheLayout.addView(cacheItem, buttonParams);
                }
            });
            cacheItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap resets every cell's text colour and selected flag, then marks the
                    // tapped cell yellow and shows it in the slip with fromCache true. The casts
                    // hold because this method adds only CacheCellViews to the strip.
                    for (int i = 0; i < cacheLayout.getChildCount(); i++) {
                        ((CacheCellView) cacheLayout.getChildAt(i)).setTextColor(-1251846);
                        ((CacheCellView) cacheLayout.getChildAt(i)).selected = false;
                    }
                    CacheCellView rb = (CacheCellView) v;
                    rb.setTextColor(Color.YELLOW);
                    rb.selected = true;
                    showAppointmentDetails(activity, helper, v, true);
                }
            });
            cacheItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ((CsAppMl22Activity) activity).showCachedReservationMenuPopup(v);
                    return false;
                }
            });
            iter++;
        }
    }

    /**
     * Returns every DateButton to its resting text colour: the selected-label colour for today's
     * button, the normal date colour for the others. Called on touch-up and on scroll to undo the
     * highlight from selectAtPoint.
     */
    static void refreshSelectionColors(Activity activity) {
        RelativeLayout pool = (RelativeLayout) activity.findViewById(R.id.grid_schedule_view_row_container_layout);
        for (int j = 0; j < pool.getChildCount(); j++) {
            if (pool.getChildAt(j) != null) {
                boolean isServiceButton = pool.getChildAt(j) instanceof ServiceButton;
            }
        }
        LinearLayout dateRow = (LinearLayout) activity.findViewById(R.id.date_row);
        for (int j = 0; j < dateRow.getChildCount(); j++) {
            if (dateRow.getChildAt(j) instanceof DateButton) {
                if (((DateButton) dateRow.getChildAt(j)).today) {
                    ((DateButton) dateRow.getChildAt(j)).setTextColor(ThemeHelper.resolveColor(activity, R.attr.dds2ThemeLabelColorSel));
                } else {
                    ((DateButton) dateRow.getChildAt(j)).setTextColor(ThemeHelper.resolveColor(activity, R.attr.dds2ThemeDateButtonTextColor));
                }
            }
        }
    }

    /**
     * Maps a grid touch to a service row and a date column. selectedId takes the id of a
     * ServiceButton whose top and bottom strictly enclose y, the last one if several do. A date
     * button strictly spanning x gets the pressed colour, and the others return to their resting
     * colours.
     */
    static void selectAtPoint(Activity activity, int x, int y) {
        new AdBanner().attach(activity);
        RelativeLayout timetable = (RelativeLayout) activity.findViewById(R.id.grid_schedule_view_row_container_layout);
        for (int i = 0; i < timetable.getChildCount(); i++) {
            if (timetable.getChildAt(i) != null && timetable.getChildAt(i) instanceof ServiceButton
                    && y > ((ServiceButton) timetable.getChildAt(i)).getTop()
                    && y < ((ServiceButton) timetable.getChildAt(i)).getBottom()) {
                selectedId = ((ServiceButton) timetable.getChildAt(i)).serviceId;
            }
        }
        LinearLayout datetable = (LinearLayout) activity.findViewById(R.id.date_row);
        for (int i = 0; i < datetable.getChildCount(); i++) {
            if (datetable.getChildAt(i) instanceof DateButton) {
                if (x > ((DateButton) datetable.getChildAt(i)).getLeft() && x < ((DateButton) datetable.getChildAt(i)).getRight()) {
                    ((DateButton) datetable.getChildAt(i)).setTextColor(ThemeHelper.resolveColor(activity, R.attr.dds2ThemeLabelColorP));
                } else if (((DateButton) datetable.getChildAt(i)).today) {
                    ((DateButton) datetable.getChildAt(i)).setTextColor(ThemeHelper.resolveColor(activity, R.attr.dds2ThemeLabelColorSel));
                } else {
                    ((DateButton) datetable.getChildAt(i)).setTextColor(ThemeHelper.resolveColor(activity, R.attr.dds2ThemeDateButtonTextColor));
                }
            }
        }
    }

    /**
     * Redraw entry point: returns if any argument is null. It then shows the slip and footer,
     * stops the timer display, posts the header and starts the background load.
     */
    public static void refreshSchedule(final Activity activity, DatabaseHelper helper, StorageManager storage, Handler handler,
                                        int year, int month, int day, HashMap cache, long filterId) {
        if (activity == null || helper == null || storage == null || cache == null) return;
        new AdBanner().attach(activity);
        activity.findViewById(R.id.slip_layout_outside).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.layout_cached_appointments_footer).setVisibility(View.VISIBLE);
        // The cast fails for any other activity type, and that exception is swallowed.
        try {
            if (((CsAppMl22Activity) activity).timerDisplay != null) {
                ((CsAppMl22Activity) activity).timerDisplay.stopUpdater();
            }
        } catch (Exception ignored) {
        }
        // The header buttons are posted before the load starts.
        drawDateButtons(activity, helper, storage, handler, cache, year, month, day, filterId);
        startLoadTask(activity, helper, storage, handler, cache, year, month, day, filterId);
    }

    /**
     * Fills the slip for the booking behind an AppointmentView or a CacheCellView and opens it;
     * any other view gives id -1. Nothing changes if getById finds no booking. fromCache only
     * changes text colours.
     */
    public static void showAppointmentDetails(Activity activity, DatabaseHelper helper, View view, boolean fromCache) {
        long appointmentId;
        if (view instanceof AppointmentView) {
            appointmentId = ((AppointmentView) view).appointmentId;
        } else if (view instanceof CacheCellView) {
            appointmentId = ((CacheCellView) view).reservationId;
        } else {
            appointmentId = -1L;
        }
        ContentValues appointment = AppointmentQuery.getById(appointmentId, activity, helper);
        if (appointment == null) {
            return;
        }
        ContentValues employee = AbsenceQuery.getEmployee(appointment.getAsLong(activity.getString(2131689903)), activity, helper);
        // Employee line is the name field, or, if that is empty, the two name parts joined by a
        // space. ' / ' and a further field follow when both are non-empty. The line shows only if
        // the result is non-empty.
        String employeeName = employee.getAsString(activity.getString(2131689827));
        if (employeeName == null || employeeName.isEmpty()) {
            String firstPart = employee.getAsString(activity.getString(2131689831));
            employeeName = (firstPart != null && !firstPart.isEmpty() ? firstPart + " " : firstPart)
                    + employee.getAsString(activity.getString(2131689828));
        }
        if (!employeeName.isEmpty() && !employee.getAsString(activity.getString(2131689832)).isEmpty()) {
            employeeName = employeeName + " / " + employee.getAsString(activity.getString(2131689832));
        }
        if (employeeName != null && !employeeName.isEmpty()) {
            ((TextView) activity.findViewById(2131296680)).setText(employeeName);
            activity.findViewById(2131296680).setVisibility(View.VISIBLE);
        } else {
            ((TextView) activity.findViewById(2131296680)).setText("");
            activity.findViewById(2131296680).setVisibility(View.GONE);
        }
        // Count line holds each positive count after its label, joined by "  /  ", e.g. counts 2
        // and 3 give label, 2, "  /  ", label, 3, then a newline.
        int firstCount = appointment.getAsInteger(activity.getString(2131689901));
        int secondCount = appointment.getAsInteger(activity.getString(2131689902));
        String details;
        if (firstCount > 0) {
            details = activity.getString(2131690093) + " " + firstCount;
        } else {
            details = "";
        }
        if (secondCount > 0) {
            if (!details.isEmpty()) {
                details = details + "  /  ";
            }
            details = details + activity.getString(2131690139) + " " + secondCount;
        }
        if (!details.isEmpty()) {
            details = details + "\n";
        }
        for (Long customerId : (ArrayList<Long>) AppointmentQuery.parseIds(appointment.getAsString(activity.getString(R.string.tag_tablecolumn_employees_key)))) {
            ContentValues customer = AppointmentNotifier.getCustomer(customerId, activity, helper);
            if (customer == null) {
                continue;
            }
            // Each customer goes on its own line. After the counts, their trailing "\n" plus this
            // one leave a blank line before the first customer.
            if (details.length() > 0) {
                details = details + "\n";
            }
            // Customer line: letterid and a space if present, then lastname, " / " and one more
            // customer field.
            if (customer.getAsString(activity.getString(R.string.tag_tablecolumn_employee_letterid_key)).length() > 0) {
                details = details + customer.getAsString(activity.getString(R.string.tag_tablecolumn_employee_letterid_key)) + " ";
            }
            details = details + customer.getAsString(activity.getString(R.string.tag_tablecolumn_employee_lastname_key)) + " / "
                    + customer.getAsString(activity.getString(2131689959));
        }
        ((TextView) activity.findViewById(R.id.slip_content)).setText(details);
        // When all three amounts are zero, the four price texts are cleared and the price table is
        // hidden. Otherwise PriceTableBinder fills the table.
        if (appointment.getAsDouble(activity.getString(2131689908)).doubleValue() == 0.0
                && appointment.getAsDouble(activity.getString(2131689905)).doubleValue() == 0.0
                && appointment.getAsDouble(activity.getString(2131689906)).doubleValue() == 0.0) {
            int[] priceViews = {2131297272, 2131296953, 2131296956, 2131296954};
            for (int i = 0; i < 4; i++) {
                ((TextView) activity.findViewById(priceViews[i])).setText("");
            }
            activity.findViewById(R.id.slip_icon).setVisibility(View.GONE);
        } else {
            new PriceTableBinder().bind((TableLayout) activity.findViewById(R.id.slip_icon),
                    appointment.getAsString(activity.getString(2131689909)),
                    appointment.getAsDouble(activity.getString(2131689908)),
                    appointment.getAsDouble(activity.getString(2131689907)),
                    appointment.getAsDouble(activity.getString(2131689905)),
                    appointment.getAsDouble(activity.getString(2131689906)));
            activity.findViewById(R.id.slip_icon).setVisibility(View.VISIBLE);
        }
        // The agent-names line shows only when the booking's field and the resulting text are both
        // non-empty.
        String noteText = AppointmentQuery.getAgentNames(appointmentId, appointment.getAsString(activity.getString(2131689916)), activity, helper);
        if (!appointment.getAsString(activity.getString(2131689916)).isEmpty() && !noteText.isEmpty()) {
            activity.findViewById(R.id.slip_divider).setVisibility(View.VISIBLE);
            ((TextView) activity.findViewById(R.id.slip_divider)).setText(noteText);
        } else {
            activity.findViewById(R.id.slip_divider).setVisibility(View.GONE);
        }
        ((TextView) activity.findViewById(R.id.slip_price)).setText(appointment.getAsString(activity.getString(2131689886)));
        ((TextView) activity.findViewById(R.id.slip_time)).setText(appointment.getAsString(activity.getString(2131689912)));
        // The popup background follows the booking's status. A status that is not found leaves the
        // previous background.
        ContentValues status = ColorMapLoader.getRecord(appointment.getAsLong(activity.getString(R.string.tag_tablecolumn_statuscode_key)), activity, helper);
        if (status != null) {
            int background = ColorMapLoader.getBackgroundResource(activity, status.getAsInteger(activity.getResources().getString(2131689918)));
            activity.findViewById(R.id.popUpWindow).setBackgroundResource(background);
        }
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(appointment.getAsLong(activity.getString(R.string.tag_tablecolumn_timefrom_key)));
        // Date text is the two-letter weekday, then day and short month, then the formatted start
        // time, each on its own line.
        String dayName = String.format(Locale.getDefault(), "%ta", start, start).substring(0, 1).toUpperCase();
        String dateText = (String.format(Locale.getDefault(), "%ta", start, start).length() > 1
                ? dayName + String.format(Locale.getDefault(), "%ta", start, start).substring(1, 2).toLowerCase() : dayName)
                + "\n" + String.format(Locale.getDefault(), "%te %tb", start, start);
        String slipDate = dateText + "\n" + DateFormatter.formatTime(activity, start);
        String durationText = DateFormatter.formatDuration(activity, appointment.getAsLong(activity.getString(R.string.tag_tablecolumn_timeto_key)));
        ContentValues service = ServiceQuery.getService(appointment.getAsLong(activity.getString(R.string.tag_tablecolumn_serviceid_key)), activity, helper);
        // The service line, name plus description, is set only for a found, non-empty service.
        // Descriptions over 150 characters are cut to 150 and end in " ...". Otherwise the line
        // keeps its previous text and visibility.
        if (service != null && service.size() > 0) {
            String serviceDesc = service.getAsString(activity.getString(R.string.tag_tablecolumn_servicetextshortname_key));
            String shortDesc = !serviceDesc.isEmpty() && serviceDesc.length() > 150 ? serviceDesc.substring(0, 150) + " ..."
                    : serviceDesc;
            ((TextView) activity.findViewById(R.id.slip_timetimer_for_en))
                    .setText(service.getAsString(activity.getString(R.string.tag_tablecolumn_servicename_key)) + "  /  " + shortDesc);
            activity.findViewById(R.id.slip_timetimer_for_en).setVisibility(View.VISIBLE);
        }
        if (fromCache) {
            ((TextView) activity.findViewById(R.id.slip_timetimer_for_en)).setTextColor(ThemeHelper.resolveColor(activity, 2130969125));
            ((TextView) activity.findViewById(R.id.slip_servicename)).setText(slipDate);
            ((TextView) activity.findViewById(R.id.slip_servicename)).setTextColor(-983296);
        } else {
            ((TextView) activity.findViewById(R.id.slip_timetimer_for_en)).setTextColor(ThemeHelper.resolveColor(activity, R.attr.dds2ThemeServiceLabelColor));
            ((TextView) activity.findViewById(R.id.slip_servicename)).setText(slipDate);
            ((TextView) activity.findViewById(R.id.slip_servicename)).setTextColor(Color.WHITE);
        }
        ((TextView) activity.findViewById(R.id.slip_selected_date)).setText(durationText);
        ((TextView) activity.findViewById(R.id.slip_selected_date)).setTypeface(null, Typeface.BOLD);
        activity.findViewById(R.id.slip_selected_date).setVisibility(View.VISIBLE);
        // The timer display is pointed at this booking if present, or created if not. Each call
        // makes a new Handler for it.
        if (activity instanceof CsAppMl22Activity) {
            Handler handler = new Handler();
            CsAppMl22Activity mainActivity = (CsAppMl22Activity) activity;
            if (mainActivity.getTimerDisplay() != null) {
                mainActivity.getTimerDisplay().refresh(activity, helper, handler, null,
                        (TextView) activity.findViewById(R.id.timertextview_for_customer), appointmentId, false);
            } else {
                mainActivity.setTimerDisplay(new TimerDisplay(activity, helper, handler, null,
                        (TextView) activity.findViewById(R.id.timertextview_for_customer), appointmentId, false));
            }
        }
        showSlipPanel(activity);
    }

    /**
     * Opens the slip at a fixed height and starts an animation on another view. Both callers fill
     * the slip's fields before calling it.
     */
    public static void showSlipPanel(Activity activity) {
        ViewGroup.LayoutParams layoutParams = activity.findViewById(R.id.layout_slip).getLayoutParams();
        layoutParams.height = activity.getResources().getDimensionPixelSize(2131165303);
        activity.findViewById(R.id.layout_slip).setLayoutParams(layoutParams);
        activity.findViewById(R.id.layout_slip).setLayoutParams(layoutParams);
        activity.findViewById(R.id.layout_slip).invalidate();
        activity.findViewById(R.id.layout_slip).setVisibility(View.VISIBLE);
        activity.findViewById(2131296870)
                .startAnimation(AnimationUtils.loadAnimation(activity, 2130771982));
    }
}
