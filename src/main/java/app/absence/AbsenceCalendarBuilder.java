/*
 * Builds an absence planner for a run of days that starts at an anchor date: a header row of date
 * columns, a column of employee name buttons, and a grid of one button per employee per day. Views
 * are created in the calling method, but every change to the attached layout is posted to the
 * given Handler. Because that Handler runs posted tasks in order, the clears run before the
 * additions and each row's cells are added before the row is attached. Each grid cell is chosen
 * from that employee's stored absences in the date range. Tapping a name, a cell or a date column
 * opens the absence editor or reports the date to the hosting activity.
 */
package app.absence;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.EditAbsenceAct_dds2;
import gmin.app.reservations.dds2.free.EmployeeAbsencesAct_dds2;
import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Holds only static methods; being abstract, it cannot be instantiated.
 */
public abstract class AbsenceCalendarBuilder {

    /**
     * Fills the names column and the day-cell grid for `days` days from `anchor`, one row per
     * employee in the order AbsenceQuery returns them. For each employee, absences are fetched
     * once for the whole range and then matched day by day against the cursor date.
     */
    public static void populateAbsenceGrid(final Activity activity, final DatabaseHelper repository, StorageManager storageManager, Handler handler, Calendar anchor, int days) {
        Calendar rangeStart = Calendar.getInstance();
        rangeStart.setTimeInMillis(anchor.getTimeInMillis());
        rangeStart.set(Calendar.SECOND, 0);
        // The query range opens at 00:01:00 on the anchor day and closes at 23:59:00 on the day
        // `days` days later. For example, anchor Monday and days = 7 gives Monday 00:01 through
        // the following Monday 23:59.
        rangeStart.set(Calendar.MINUTE, 1);
        rangeStart.set(Calendar.HOUR_OF_DAY, 0);
        final long rangeFrom = rangeStart.getTimeInMillis();
        rangeStart.add(Calendar.DAY_OF_MONTH, days);
        rangeStart.set(Calendar.SECOND, 0);
        rangeStart.set(Calendar.MINUTE, 59);
        rangeStart.set(Calendar.HOUR_OF_DAY, 23);
        final long rangeTo = rangeStart.getTimeInMillis();

        rangeStart.setTimeInMillis(anchor.getTimeInMillis());
        rangeStart.set(Calendar.SECOND, 0);
        rangeStart.set(Calendar.MINUTE, 1);
        rangeStart.set(Calendar.HOUR_OF_DAY, 0);

        // cellGap and cellVerticalSpacing both come from cell_spacing, so the horizontal gap
        // between cells equals the vertical gap between rows.
        final int cellWidth = activity.getResources().getDimensionPixelSize(R.dimen.cell_width);
        final int cellGap = activity.getResources().getDimensionPixelSize(R.dimen.cell_spacing);
        final int cellHeight = activity.getResources().getDimensionPixelSize(R.dimen.cell_height);
        int totalCellWidth = activity.getResources().getDimensionPixelSize(R.dimen.cell_width_total);
        final int cellVerticalSpacing = activity.getResources().getDimensionPixelSize(R.dimen.cell_spacing);

        // Name rows get the same height and bottom margin as grid rows, so each name lines up with
        // its row of day cells.
        final LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cellHeight);
        rowLayoutParams.topMargin = 0;
        rowLayoutParams.bottomMargin = cellVerticalSpacing;

        final LinearLayout.LayoutParams gridRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, cellHeight);
        gridRowParams.topMargin = 0;
        gridRowParams.bottomMargin = cellVerticalSpacing;
        gridRowParams.leftMargin = 0;
        gridRowParams.rightMargin = 0;

        // Every day cell is cellWidth wide with a cellGap right margin. buildDayColumns uses the
        // same width and margin for its header columns, so dates sit above their cells.
        final LinearLayout.LayoutParams cellLayoutParams = new LinearLayout.LayoutParams(cellWidth, cellHeight);
        cellLayoutParams.rightMargin = cellGap;
        cellLayoutParams.leftMargin = 0;

        // Posted first, so the old names and cells are removed before any of the posts below add
        // new ones. The divider width set here is later replaced by the measured width of the
        // names column.
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.findViewById(R.id.dateDivider).getLayoutParams().width = totalCellWidth + cellVerticalSpacing * 2;
                ((LinearLayout) activity.findViewById(R.id.absenceDatesColumn)).removeAllViews();
                ((LinearLayout) activity.findViewById(R.id.dayCellsContainer)).removeAllViews();
            }
        });

        ArrayList<AbsenceEntry> employees = AbsenceQuery.getEmployees(activity, repository);

        for (int employeeIndex = 0; employeeIndex < employees.size(); employeeIndex++) {
            final long employeeId = employees.get(employeeIndex).getId();
            Button employeeButton = new Button(activity);
            ThemeHelper.applyTextStyle(activity, employeeButton, R.style.textview_normal);
            employeeButton.setBackgroundResource(ThemeHelper.resolveResourceId(activity, R.attr.services_list_container_drawable_id));
            employeeButton.setTextColor(ThemeHelper.resolveColor(activity, R.attr.services_list_contact_name_text_color));
            employeeButton.setSingleLine();
            employeeButton.setEllipsize(TextUtils.TruncateAt.END);
            employeeButton.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.double_padding_half), 0, activity.getResources().getDimensionPixelSize(R.dimen.default_padding), 0);
            employeeButton.setCompoundDrawablesWithIntrinsicBounds(ThemeHelper.resolveResourceId(activity, R.attr.search_btn_src_drawable_id), 0, 0, 0);
            employeeButton.setCompoundDrawablePadding(activity.getResources().getDimensionPixelSize(R.dimen.default_padding));
            // The label is the title if it is non-empty. Otherwise it is the first name, a space
            // and the last name; for example, first "Ann" and last "Lee" give "Ann Lee", while an
            // empty first name gives just "Lee", with no leading space.
            String absenceLabel = employees.get(employeeIndex).getValues().getAsString(activity.getString(R.string.title));
            if (absenceLabel.isEmpty()) {
                absenceLabel = employees.get(employeeIndex).getValues().getAsString(activity.getString(R.string.firstName));
                if (!absenceLabel.isEmpty()) absenceLabel += " ";
                absenceLabel += employees.get(employeeIndex).getValues().getAsString(activity.getString(R.string.lastName));
            }
            employeeButton.setMaxEms(12);
            employeeButton.setText(absenceLabel);
            // Opens the editor for a new absence of this employee: "ai" = -1 and no date extras.
            employeeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent editIntent = new Intent(activity, EditAbsenceAct_dds2.class);
                    editIntent.putExtra("ei", employeeId);
                    editIntent.putExtra("ai", -1);
                    activity.startActivityForResult(editIntent, activity.getResources().getInteger(R.integer.edit_service_next_pos));
                }
            });
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout) activity.findViewById(R.id.absenceDatesColumn)).addView(employeeButton, rowLayoutParams);
                }
            });
        }

        // Posted after all name buttons, so the measurement sees the filled column. With
        // UNSPECIFIED specs the column reports its natural width, which then becomes the divider
        // width.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int width = View.MeasureSpec.makeMeasureSpec(activity.findViewById(R.id.absenceDatesColumn).getWidth(), View.MeasureSpec.UNSPECIFIED);
                int height = View.MeasureSpec.makeMeasureSpec(activity.findViewById(R.id.absenceDatesColumn).getHeight(), View.MeasureSpec.UNSPECIFIED);
                activity.findViewById(R.id.absenceDatesColumn).measure(width, height);
                activity.findViewById(R.id.dateDivider).getLayoutParams().width = activity.findViewById(R.id.absenceDatesColumn).getMeasuredWidth();
            }
        });

        // Shared across all employees, so the content descriptions "as_0", "as_1", and so on are
        // unique across the grid and numbered row by row, then by day.
        int absentCellIndex = 0;
        for (int employeeIndex = 0; employeeIndex < employees.size(); employeeIndex++) {
            final long employeeId = employees.get(employeeIndex).getId();
            // Each returned entry is expected to carry "y", "m", "d" and "_id". Because "m" is
            // compared with Calendar.MONTH, stored months must be zero-based for a match.
            ArrayList<ContentValues> absenceList = CalendarQuery.getEntries(employeeId, rangeFrom, rangeTo, activity, repository);
            LinearLayout cellRow = new LinearLayout(activity);
            cellRow.setOrientation(LinearLayout.HORIZONTAL);

            // The cursor keeps the anchor's time of day; only year, month and date are compared,
            // so the time has no effect.
            Calendar dayCursor = Calendar.getInstance();
            dayCursor.setTimeInMillis(anchor.getTimeInMillis());

            int dayCount = 0;
            // Runs exactly `days` times. With days of 0 or less, the row is still attached but
            // stays empty.
            while (dayCount++ < days) {
                // Day list uses 1 = Monday .. 7 = Sunday, mapped onto Calendar.DAY_OF_WEEK
                String weekdayString = "1,2,3,4,5,6,7";
                boolean isWeekday = false;
                if (weekdayString.matches(".*[0-9].*")) {
                    String[] weekdayNumbers = weekdayString.split(",");
                    for (String weekdayNumber : weekdayNumbers) {
                        // Example: "7" becomes 0 and then 1, which is Calendar.SUNDAY; "3" becomes
                        // 4, which is Calendar.WEDNESDAY. With all seven numbers listed, every
                        // date matches, so isWeekday is true on every day.
                        int weekdayIndex = Integer.parseInt(weekdayNumber.trim());
                        if (weekdayIndex == 7) weekdayIndex = 0;
                        weekdayIndex++;
                        if (weekdayIndex == dayCursor.get(Calendar.DAY_OF_WEEK)) {
                            isWeekday = true;
                            break;
                        }
                    }
                }

                boolean isAbsent = false;
                long blockedRecordId = -1;
                // The first entry with the same date wins. If two absences share a date, the cell
                // opens the one listed first.
                for (int absenceIndex = 0; absenceIndex < absenceList.size(); absenceIndex++) {
                    if (dayCursor.get(Calendar.YEAR) == absenceList.get(absenceIndex).getAsInteger("y")
                            && dayCursor.get(Calendar.MONTH) == absenceList.get(absenceIndex).getAsInteger("m")
                            && dayCursor.get(Calendar.DATE) == absenceList.get(absenceIndex).getAsInteger("d")) {
                        isAbsent = true;
                        blockedRecordId = absenceList.get(absenceIndex).getAsLong("_id");
                        break;
                    }
                }

                Button cellButton = new Button(activity);
                // Three cell kinds: a free day opens the editor preset to this employee and date;
                // an absent day opens the existing record by id only; a day not in the list gets
                // the non-free drawable and no click action.
                if (isWeekday) {
                    if (!isAbsent) {
                        cellButton.setBackgroundResource(R.drawable.selector_free_cell_drawable);
                        final int year = dayCursor.get(Calendar.YEAR);
                        final int month = dayCursor.get(Calendar.MONTH);
                        final int day = dayCursor.get(Calendar.DATE);
                        cellButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent editIntent = new Intent(activity, EditAbsenceAct_dds2.class);
                                editIntent.putExtra("ei", employeeId);
                                editIntent.putExtra("ai", -1);
                                // Extras are passed as y/m/d in Calendar's own numbering, with a
                                // zero-based month.
                                editIntent.putExtra("y", year);
                                editIntent.putExtra("m", month);
                                editIntent.putExtra("d", day);
                                activity.startActivityForResult(editIntent, activity.getResources().getInteger(R.integer.edit_service_next_pos));
                            }
                        });
                    } else {
                        cellButton.setBackgroundResource(R.drawable.btn_rosso);
                        cellButton.setContentDescription("as_" + absentCellIndex++);
                        // Copied into a final local so the listener holds this cell's record id
                        // and not a later loop value.
                        final long existingId = blockedRecordId;
                        cellButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent editIntent = new Intent(activity, EditAbsenceAct_dds2.class);
                                editIntent.putExtra("ai", existingId);
                                activity.startActivityForResult(editIntent, activity.getResources().getInteger(R.integer.edit_service_next_pos));
                            }
                        });
                    }
                } else {
                    cellButton.setBackgroundResource(R.drawable.selector_non_free_cell_drawable);
                }
                // Adding to cellRow is posted before the row itself is attached, so cells land in
                // day order.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cellRow.addView(cellButton, cellLayoutParams);
                    }
                });
                // Calendar rolls over month and year ends, for example 31 Jan + 1 gives 1 Feb.
                dayCursor.add(Calendar.DAY_OF_MONTH, 1);
            }
            // Posted after all of this row's cell posts, so the row is attached already holding
            // its full set of days in order.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout) activity.findViewById(R.id.dayCellsContainer)).addView(cellRow, gridRowParams);
                }
            });
        }
    }

    /**
     * Rebuilds the header with one vertical column per day from `anchor`, each showing the date
     * and a short weekday name. Tapping a column calls onDateSelected on the activity, which
     * therefore must be an EmployeeAbsencesAct_dds2, or the click fails with a ClassCastException.
     */
    public static void buildDayColumns(Activity activity, StorageManager storageManager, Handler handler, Calendar anchor, int days) {
        Calendar dayCursor = Calendar.getInstance();
        dayCursor.setTimeInMillis(anchor.getTimeInMillis());

        final int cellWidth = activity.getResources().getDimensionPixelSize(R.dimen.cell_width);
        int cellGap = activity.getResources().getDimensionPixelSize(R.dimen.cell_spacing);
        final LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Width cellWidth plus a cellGap right margin, the same as the grid's day cells, so header
        // and grid columns stay aligned.
        columnParams.setMargins(0, 0, cellGap, 0);
        columnParams.width = cellWidth;
        final LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cellParams.setMargins(0, 0, 0, 0);
        cellParams.width = cellWidth;

        // Posted before the column adds below, so the old headers are gone first.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((LinearLayout) activity.findViewById(R.id.absenceDateHeaderColumn)).removeAllViews();
            }
        });

        int dayIndex = 0;
        while (dayIndex++ < days) {
            // Day list uses 1 = Monday .. 7 = Sunday, mapped onto Calendar.DAY_OF_WEEK
            String weekdayString = "1,2,3,4,5,6,7";
            boolean isWeekday = false;
            if (weekdayString.matches(".*[0-9].*")) {
                String[] weekdayNumbers = weekdayString.split(",");
                for (String weekdayNumber : weekdayNumbers) {
                    int weekdayIndex = Integer.parseInt(weekdayNumber.trim());
                    if (weekdayIndex == 7) weekdayIndex = 0;
                    weekdayIndex++;
                    if (weekdayIndex == dayCursor.get(Calendar.DAY_OF_WEEK)) {
                        isWeekday = true;
                        break;
                    }
                }
            }

            final LinearLayout dateColumn = new LinearLayout(activity);
            dateColumn.setOrientation(LinearLayout.VERTICAL);
            dateColumn.setPadding(0, activity.getResources().getDimensionPixelSize(R.dimen.small_padding), 0, activity.getResources().getDimensionPixelSize(R.dimen.small_padding));

            // Captured per iteration so each column reports its own date, with a zero-based month
            // as Calendar gives it.
            final int year = dayCursor.get(Calendar.YEAR);
            final int month = dayCursor.get(Calendar.MONTH);
            final int day = dayCursor.get(Calendar.DATE);
            dateColumn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((EmployeeAbsencesAct_dds2) activity).onDateSelected(year, month, day);
                }
            });

            // The labels are added here, off the posted queue, since dateColumn is not attached
            // yet. Only attaching it to the header is posted.
            addDayCell(activity, dayCursor, cellParams, dateColumn, isWeekday);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout) activity.findViewById(R.id.absenceDateHeaderColumn)).addView(dateColumn, columnParams);
                }
            });
            // Advances after the column is built, so the first column shows the anchor date
            // itself.
            dayCursor.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * Fills one header column with a date label above a weekday label. Sundays get the darker
     * container background, and today's date uses the today color on both labels.
     */
    private static void addDayCell(Context context, Calendar dayCursor, LinearLayout.LayoutParams cellLayoutParams, LinearLayout dateColumn, boolean isWeekday) {
        TextView dateLabel = new TextView(context);
        ThemeHelper.applyTextStyle(context, dateLabel, R.style.textview_normal);
        dateLabel.setGravity(Gravity.CENTER);
        TextView weekdayLabel = new TextView(context);
        ThemeHelper.applyTextStyle(context, weekdayLabel, R.style.textview_normal);
        weekdayLabel.setGravity(Gravity.CENTER);
        // Today is compared by year, month and date only, so the time of either Calendar does not
        // matter.
        Calendar today = Calendar.getInstance();
        boolean isToday = false;
        if (dayCursor.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && dayCursor.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                && dayCursor.get(Calendar.DATE) == today.get(Calendar.DATE)) {
            isToday = true;
        }
        if (dayCursor.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            dateColumn.setBackgroundResource(ThemeHelper.resolveResourceId(context, R.attr.services_list_container_drawable_id_dark));
        } else {
            dateColumn.setBackgroundResource(ThemeHelper.resolveResourceId(context, R.attr.services_list_container_drawable_id));
        }
        if (isToday) {
            dateLabel.setTextColor(ThemeHelper.resolveColor(context, R.attr.services_list_today_color));
            weekdayLabel.setTextColor(ThemeHelper.resolveColor(context, R.attr.services_list_today_color));
        } else {
            dateLabel.setTextColor(ThemeHelper.resolveColor(context, R.attr.services_list_contact_name_text_color));
            weekdayLabel.setTextColor(ThemeHelper.resolveColor(context, R.attr.services_list_contact_name_text_color));
        }
        // %te is the day of month without padding and %tb the short month name in the default
        // locale, for example "5 Mar" in English. Each specifier uses its own argument, which is
        // why dayCursor is passed twice.
        String dateFormat = "%te %tb";
        dateLabel.setText(String.format(Locale.getDefault(), dateFormat, dayCursor, dayCursor));
        // DAY_OF_WEEK is always one of the seven cases, so every column gets a weekday label.
        switch (dayCursor.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                weekdayLabel.setText(context.getString(R.string.monday_short));
                break;
            case Calendar.TUESDAY:
                weekdayLabel.setText(context.getString(R.string.tuesday_short));
                break;
            case Calendar.WEDNESDAY:
                weekdayLabel.setText(context.getString(R.string.wednesday_short));
                break;
            case Calendar.THURSDAY:
                weekdayLabel.setText(context.getString(R.string.thursday_short));
                break;
            case Calendar.FRIDAY:
                weekdayLabel.setText(context.getString(R.string.friday_short));
                break;
            case Calendar.SATURDAY:
                weekdayLabel.setText(context.getString(R.string.saturday_short));
                break;
            case Calendar.SUNDAY:
                weekdayLabel.setText(context.getString(R.string.sunday_short));
                break;
        }
        dateColumn.addView(dateLabel, cellLayoutParams);
        dateColumn.addView(weekdayLabel, cellLayoutParams);
    }

}
