/*
 * Runs a popup picker for a date, a time of day, a date with time or a duration, in five modes,
 * and posts the chosen value to a Handler callback. All picker state lives in static fields that
 * every method reads, so only one picker's state exists at a time and show must run before any
 * other method. show loads those fields, rounds both calendars to 15 minutes, binds the layout for
 * the mode and wires OK to sendResult. Each arrow button clamps the years, steps a calendar,
 * writes its millis back to a field and refreshes the texts. Each refresh then asks
 * AppointmentQuery.checkConflict whether to enable OK.
 */
package app.absence;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.R;
import popup.PopupBuilder;

import java.util.Calendar;
import java.util.Locale;

public abstract class DateTimePicker {

    /**
     * The mode numbers mean: 1 date, 2 hour and minute on a fixed day, 3 duration, 4 date and
     * time, 5 hour only; show and sendResult ignore any other value.
     */
    static int mode;
    static long serviceId;
    static long employeeId;
    static Activity activity;
    /**
     * dateCalendar and dateMillis carry the picked instant in modes 1, 2 and 5 and the fixed start
     * in modes 3 and 4. timeCalendar and timeMillis carry the hour and minute of the duration in
     * mode 3, and dateTimeMillis carries the picked instant in mode 4.
     */
    static Calendar dateCalendar;
    static Calendar timeCalendar;
    static long dateMillis=-1;
    static long timeMillis=-1;
    static long dateTimeMillis=-1;

    static DatabaseHelper dbHelper;
    static boolean enabled=true;
    /**
     * Whole days of the duration in mode 3; the day buttons keep it between 0 and 3660.
     */
    static int offsetDays;
    /**
     * Days, hours and minutes split from the selectedTime given to show, or null when there is
     * none; sendResult compares the result with these.
     */
    static int[] timeParts;
    static long kind;

    /**
     * Runs before every step. clampToRange reloads each calendar from its millis field, so a
     * handler must write the calendar's millis back after its step or the next click drops the
     * change.
     */
    static void clampAll(){
        clampToRange();
    }

    private static void updateConfirmButton(View view) {
        // With enabled false, or with either id at -1, the OK button keeps whatever state
        // it already has.
        if(!enabled)return;
        if(employeeId==-1||serviceId==-1)return;

        // Mode 4 checks the picked instant as it is. Other modes add offsetDays and the hour and
        // minute of timeMillis to dateMillis: for 10 March 09:00, one day and 02:30 the instant
        // checked is 11 March 11:30.
        Calendar combined=Calendar.getInstance();
        Calendar dur=Calendar.getInstance();
        if(mode==4){
            combined.setTimeInMillis(dateTimeMillis);
        }
        else{
            combined.setTimeInMillis(dateMillis);
            dur.setTimeInMillis(timeMillis);
            combined.add(Calendar.DATE, offsetDays);
            combined.add(Calendar.HOUR_OF_DAY, dur.get(Calendar.HOUR_OF_DAY));
            combined.add(Calendar.MINUTE, dur.get(Calendar.MINUTE));
        }
        // The check only sets the OK button. It is enabled at full opacity when checkConflict returns
        // CONFLICT_NONE, and otherwise disabled and drawn at 0.7 alpha.
        boolean ok=AppointmentQuery.checkConflict(activity,dbHelper,kind,dateMillis,combined.getTimeInMillis(),serviceId,employeeId)==AppointmentQuery.CONFLICT_NONE;
        if(!ok){
            view.findViewById(R.id.picker_popup_ok).setEnabled(false);
            view.findViewById(R.id.picker_popup_ok).setAlpha(0.7f);
        }else{
            view.findViewById(R.id.picker_popup_ok).setEnabled(true);
            view.findViewById(R.id.picker_popup_ok).setAlpha(1f);

        }
    }

    // Keeps both calendars within the years 1981 to 2098.
    private static void clampToRange() {
        if(dateCalendar!=null) {
            dateCalendar.setTimeInMillis(dateMillis);
            if (dateCalendar.get(Calendar.YEAR) < 1981) {
                dateCalendar.set(Calendar.YEAR, 1981);
            }
            if (dateCalendar.get(Calendar.YEAR) > 2098) {
                dateCalendar.set(Calendar.YEAR, 2098);
            }
            dateMillis = dateCalendar.getTimeInMillis();
        }

        if(timeCalendar!=null) {
            if (mode == 4)
                timeCalendar.setTimeInMillis(dateTimeMillis);
            else
                timeCalendar.setTimeInMillis(timeMillis);

            if (timeCalendar.get(Calendar.YEAR) < 1981) {
                timeCalendar.set(Calendar.YEAR, 1981);
            }
            if (timeCalendar.get(Calendar.YEAR) > 2098) {
                timeCalendar.set(Calendar.YEAR, 2098);
            }
            timeMillis = timeCalendar.getTimeInMillis();
            dateTimeMillis=timeCalendar.getTimeInMillis();
        }
    }

    /**
     * Mode 1 shows only the date block; its six arrows step dateCalendar by a year, month or day.
     * Calendar.add keeps the result valid, so 31 January plus one month gives the last day of
     * February.
     */
    private static void bindDateView(View view)
    {
        view.findViewById(R.id.picker_popup_title).setVisibility(View.GONE);
        view.findViewById(R.id.picker_popup_sub_title).setVisibility(View.GONE);
        view.findViewById(R.id.date).setVisibility(View.VISIBLE);
        view.findViewById(R.id.time).setVisibility(View.GONE);
        view.findViewById(R.id.duration).setVisibility(View.GONE);

        refreshDateTexts(view);

        view.findViewById(R.id.date_year_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clampAll();
                dateCalendar.add(Calendar.YEAR,1);
                dateMillis=dateCalendar.getTimeInMillis();
                refreshDateTexts(view);
            }
        });

        view.findViewById(R.id.date_year_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clampAll();
                dateCalendar.add(Calendar.YEAR,-1);
                dateMillis=dateCalendar.getTimeInMillis();
                refreshDateTexts(view);
            }
        });

        view.findViewById(R.id.date_month_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clampAll();
                dateCalendar.add(Calendar.MONTH,1);
                dateMillis=dateCalendar.getTimeInMillis();
                refreshDateTexts(view);
            }
        });

        view.findViewById(R.id.date_month_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clampAll();
                dateCalendar.add(Calendar.MONTH,-1);
                dateMillis=dateCalendar.getTimeInMillis();
                refreshDateTexts(view);
            }
        });

        view.findViewById(R.id.date_up_day).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clampAll();
                dateCalendar.add(Calendar.DATE,1);
                dateMillis=dateCalendar.getTimeInMillis();
                refreshDateTexts(view);
            }
        });

        view.findViewById(R.id.date_down_day).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clampAll();
                dateCalendar.add(Calendar.DATE,-1);
                dateMillis=dateCalendar.getTimeInMillis();
                refreshDateTexts(view);
            }
        });
    }

    /**
     * Mode 4 shows the date and time blocks. The title is the start taken from dateMillis and is
     * not changed by the arrows, which all step timeCalendar and write dateTimeMillis. Since show
     * rounded the time to 15 minutes, the 15-minute steps stay on quarter hours.
     */
    private static void bindDateTimeView(View view)
    {
        view.findViewById(R.id.picker_popup_title).setVisibility(View.VISIBLE);
        view.findViewById(R.id.picker_popup_sub_title).setVisibility(View.GONE);
        view.findViewById(R.id.date).setVisibility(View.VISIBLE);
        view.findViewById(R.id.time).setVisibility(View.VISIBLE);
        view.findViewById(R.id.duration).setVisibility(View.GONE);

        Calendar helperCal=Calendar.getInstance();
        helperCal.setTimeInMillis(dateMillis);

        ((TextView) view.findViewById(R.id.picker_popup_title)).setText(DateFormatter.formatDateTime(activity, helperCal));

        refreshDateTexts(view);
        refreshHourTexts(view);
        view.findViewById(R.id.date_year_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clampAll();
                timeCalendar.add(Calendar.YEAR, 1);
                dateTimeMillis =timeCalendar.getTimeInMillis();
                refreshDateTexts(view);
                refreshHourTexts(view);
            }
        });

        view.findViewById(R.id.date_year_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clampAll();
                timeCalendar.add(Calendar.YEAR, -1);
                dateTimeMillis =timeCalendar.getTimeInMillis();
                refreshDateTexts(view);
                refreshHourTexts(view);
            }
        });

        view.findViewById(R.id.date_month_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clampAll();
                timeCalendar.add(Calendar.MONTH, 1);
                dateTimeMillis =timeCalendar.getTimeInMillis();
                refreshDateTexts(view);
                refreshHourTexts(view);
            }
        });

        view.findViewById(R.id.date_month_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clampAll();
                timeCalendar.add(Calendar.MONTH, -1);
                dateTimeMillis =timeCalendar.getTimeInMillis();
                refreshDateTexts(view);
                refreshHourTexts(view);
            }
        });

        view.findViewById(R.id.date_up_day).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clampAll();
                timeCalendar.add(Calendar.DATE, 1);
                dateTimeMillis =timeCalendar.getTimeInMillis();
                refreshDateTexts(view);
                refreshHourTexts(view);
            }
        });

        view.findViewById(R.id.date_down_day).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clampAll();
                timeCalendar.add(Calendar.DATE, -1);
                dateTimeMillis =timeCalendar.getTimeInMillis();
                refreshDateTexts(view);
                refreshHourTexts(view);
            }
        });

        // The am/pm label is made visible only when the device is not in 24-hour format;
        // refreshHourTexts fills in its text.
        if(!DateFormatter.is24Hour(activity)){
            view.findViewById(R.id.time_start_top_mode).setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.time_start_hour_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clampAll();
                timeCalendar.add(Calendar.HOUR_OF_DAY,1);
                dateTimeMillis =timeCalendar.getTimeInMillis();
                refreshDateTexts(view);
                refreshHourTexts(view);
            }
        });

        view.findViewById(R.id.time_start_hour_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clampAll();
                timeCalendar.add(Calendar.HOUR_OF_DAY,-1);
                dateTimeMillis =timeCalendar.getTimeInMillis();
                refreshDateTexts(view);
                refreshHourTexts(view);
            }
        });

        view.findViewById(R.id.time_start_min_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clampAll();
                timeCalendar.add(Calendar.MINUTE,15);
                dateTimeMillis =timeCalendar.getTimeInMillis();
                refreshDateTexts(view);
                refreshHourTexts(view);
            }
        });

        view.findViewById(R.id.time_start_min_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clampAll();
                timeCalendar.add(Calendar.MINUTE,-15);
                dateTimeMillis =timeCalendar.getTimeInMillis();
                refreshDateTexts(view);
                refreshHourTexts(view);
            }
        });
    }

    /**
     * Mode 3 edits a duration. The title shows the start, and refreshTimeTexts keeps the subtitle
     * at the resulting end. Only the hour and minute of timeCalendar count, so one hour up from 23
     * hours shows 0 hours and leaves offsetDays unchanged.
     */
    private static void bindTimeView(View view)
    {
        view.findViewById(R.id.picker_popup_title).setVisibility(View.VISIBLE);
        view.findViewById(R.id.picker_popup_sub_title).setVisibility(View.VISIBLE);
        view.findViewById(R.id.date).setVisibility(View.GONE);
        view.findViewById(R.id.time).setVisibility(View.GONE);
        view.findViewById(R.id.duration).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.picker_popup_title)).setText(DateFormatter.formatDateTime(activity, dateCalendar));

        refreshTimeTexts(view);

        view.findViewById(R.id.time_span_days_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clampAll();
                // The bound stops the days count at 3660; the down button below stops it at 0.
                if (offsetDays < 3660)
                    offsetDays++;
                refreshTimeTexts(view);
            }
        });

        view.findViewById(R.id.time_span_days_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clampAll();
                if (offsetDays > 0)
                    offsetDays--;
                refreshTimeTexts(view);
            }
        });

        view.findViewById(R.id.time_span_hour_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clampAll();
                timeCalendar.add(Calendar.HOUR_OF_DAY, 1);
                timeMillis = timeCalendar.getTimeInMillis();
                refreshTimeTexts(view);
            }
        });

        view.findViewById(R.id.time_span_hour_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clampAll();
                timeCalendar.add(Calendar.HOUR_OF_DAY, -1);
                timeMillis = timeCalendar.getTimeInMillis();
                refreshTimeTexts(view);
            }
        });

        view.findViewById(R.id.time_span_min_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clampAll();
                timeCalendar.add(Calendar.MINUTE, 15);
                timeMillis = timeCalendar.getTimeInMillis();
                refreshTimeTexts(view);
            }
        });

        view.findViewById(R.id.time_span_min_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clampAll();
                timeCalendar.add(Calendar.MINUTE, -15);
                timeMillis = timeCalendar.getTimeInMillis();
                refreshTimeTexts(view);
            }
        });
    }

    /**
     * Mode 5 changes the hour only; the minute text is greyed out and gets no listeners here, so
     * it keeps the value that show rounded.
     */
    private static void bindHourView(View view)
    {
        view.findViewById(R.id.picker_popup_title).setVisibility(View.GONE);
        view.findViewById(R.id.picker_popup_sub_title).setVisibility(View.GONE);
        view.findViewById(R.id.date).setVisibility(View.GONE);
        view.findViewById(R.id.time).setVisibility(View.VISIBLE);
        view.findViewById(R.id.duration).setVisibility(View.GONE);

        ((TextView) view.findViewById(R.id.time_start_min)).setTextColor(0xFFAAAAAA);

        refreshHourTexts(view);

        view.findViewById(R.id.time_start_hour_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clampAll();
                dateCalendar.add(Calendar.HOUR_OF_DAY,1);
                dateMillis=dateCalendar.getTimeInMillis();
                refreshHourTexts(view);
            }
        });

        view.findViewById(R.id.time_start_hour_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clampAll();
                dateCalendar.add(Calendar.HOUR_OF_DAY,-1);
                dateMillis=dateCalendar.getTimeInMillis();
                refreshHourTexts(view);
            }
        });

    }

    /**
     * Mode 2 shows the date in the title and steps the time on dateCalendar. A step past midnight
     * also moves the date, so 23:00 plus one hour gives 00:00 of the next day in dateMillis.
     */
    private static void bindDayHourView(View view) {

        view.findViewById(R.id.picker_popup_title).setVisibility(View.VISIBLE);
        view.findViewById(R.id.picker_popup_sub_title).setVisibility(View.GONE);
        view.findViewById(R.id.date).setVisibility(View.GONE);
        view.findViewById(R.id.time).setVisibility(View.VISIBLE);
        view.findViewById(R.id.duration).setVisibility(View.GONE);

        if(!DateFormatter.is24Hour(activity)){
            view.findViewById(R.id.time_start_top_mode).setVisibility(View.VISIBLE);
        }


        ((TextView) view.findViewById(R.id.picker_popup_title)).setText(DateFormatter.formatDate(activity, dateCalendar));

        refreshHourTexts(view);

        view.findViewById(R.id.time_start_hour_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clampAll();
                dateCalendar.add(Calendar.HOUR_OF_DAY, 1);
                dateMillis = dateCalendar.getTimeInMillis();
                refreshHourTexts(view);
            }
        });

        view.findViewById(R.id.time_start_hour_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clampAll();
                dateCalendar.add(Calendar.HOUR_OF_DAY, -1);
                dateMillis = dateCalendar.getTimeInMillis();
                refreshHourTexts(view);
            }
        });

        view.findViewById(R.id.time_start_min_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clampAll();
                dateCalendar.add(Calendar.MINUTE, 15);
                dateMillis = dateCalendar.getTimeInMillis();
                refreshHourTexts(view);
            }
        });

        view.findViewById(R.id.time_start_min_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clampAll();
                dateCalendar.add(Calendar.MINUTE, -15);
                dateMillis = dateCalendar.getTimeInMillis();
                refreshHourTexts(view);
            }
        });
    }


    /**
     * Rounds both calendars through DateFormatter.roundToMinutes and writes the millis fields
     * back, so the fields match the calendars before the first clampAll reloads them.
     */
    private static void applyTimeOfDay(int step){
        DateFormatter.roundToMinutes(dateCalendar, step);
        dateMillis = dateCalendar.getTimeInMillis();

        DateFormatter.roundToMinutes(timeCalendar, step);
        timeMillis = timeCalendar.getTimeInMillis();
        dateTimeMillis = timeCalendar.getTimeInMillis();
    }

    /**
     * Every argument is copied into the static fields before anything else, so an early return
     * below still leaves them overwritten. A selectedDate of -1 means the current time.
     */
    public static void show(final Activity activity, View view, DatabaseHelper dbHelper, boolean enabled, final int mode, long kind, long serviceId, long employeeId, long selectedDate, long selectedTime, final Handler.Callback callback) {
        DateTimePicker.mode = mode;
        DateTimePicker.activity = activity;
        DateTimePicker.dbHelper=dbHelper;
        DateTimePicker.enabled=enabled;
        DateTimePicker.kind=kind;
        DateTimePicker.serviceId=serviceId;
        DateTimePicker.employeeId=employeeId;
        dateCalendar = Calendar.getInstance();

        if (selectedDate != -1) {
            dateCalendar.setTimeInMillis(selectedDate);

        }

        timeCalendar = Calendar.getInstance();
        // No initial duration: no days and no parts to compare the result with.
        offsetDays=0;
        timeParts=null;

        // Outside mode 4, selectedTime is a duration split into days, hours and minutes. Only hour
        // and minute are set on timeCalendar, so its date stays today, and nothing later reads
        // that date. In mode 4, selectedTime is an instant and is loaded as it is.
        if (selectedTime != -1&&mode!=4) {
            timeParts=DateFormatter.splitDuration(selectedTime);
            offsetDays=timeParts[DateFormatter.dayIndex];
            timeCalendar.set(Calendar.HOUR_OF_DAY, timeParts[DateFormatter.hourIndex]);
            timeCalendar.set(Calendar.MINUTE, timeParts[DateFormatter.minuteIndex]);
        }
        else if (mode==4) {
            timeCalendar.setTimeInMillis(selectedTime);
            dateTimeMillis=timeCalendar.getTimeInMillis();
        }
        // This runs after both calendars are loaded, so the millis fields hold the values that
        // went through roundToMinutes with 15 before any view is bound.
        applyTimeOfDay(15);

        final PopupBuilder popup = new PopupBuilder();
        popup.inflate(activity, R.layout.dialog_picker);
        final View dialogView = popup.getView();
        final PopupWindow popupWindow = popup.getPopupWindow();

        // Each mode sets its title and binds its own listeners. Any other mode returns without
        // showing the popup.
        if (mode == 1) {
            popup.setTitle(activity.getString(R.string.date_btn));
            bindDateView(dialogView);
        } else if (mode == 2) {
            popup.setTitle(activity.getString(R.string.day_btn));
            bindDayHourView(dialogView);
        } else if (mode == 3) {
            popup.setTitle(activity.getString(R.string.time_btn));
            bindTimeView(dialogView);
        } else if (mode == 4) {
            popup.setTitle(activity.getString(R.string.date_btn)+ " & "+activity.getString(R.string.day_btn));
            bindDateTimeView(dialogView);
        } else if (mode == 5) {
            // Mode 5 needs kind to be one of these two values; the value picks the title, and any
            // other kind returns without showing the popup.
            if(kind==2131296718L) {
                popup.setTitle(activity.getString(R.string.title_at_start));
            }
            else if(kind==2131297262L) {
                popup.setTitle(activity.getString(R.string.title_at_end));
            }
            else return;
            bindHourView(dialogView);
        }
        else return;

        // Only OK delivers a result; closing the popup another way sends nothing to the callback.
        dialogView.findViewById(R.id.picker_popup_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                sendResult(callback);
            }
        });

        popup.show(activity, view, ThemeHelper.getThemeIndex(activity));
    }

    /**
     * Posts one Message whose obj is a Long chosen by mode, so the callback runs after this call.
     * A mode outside 1 to 5 sends nothing. The return value is true on every path.
     */
    static boolean sendResult(Handler.Callback callback){

        Handler handler = new Handler(callback);
        Message message = new Message();

        // Reloads timeCalendar from timeMillis so mode 3 reads the same hour and minute that the
        // last step stored.
        timeCalendar.setTimeInMillis(timeMillis);
        if (mode == 1) {
            message.obj = new Long(dateMillis);
        }
        else if (mode == 2) {
            message.obj = new Long(dateMillis);

        }
        else if (mode == 3) {
            // timeParts holds the parts that show split from selectedTime, or null without one.
            message.obj = new Long(DateFormatter.joinDuration(offsetDays, timeCalendar.get(Calendar.HOUR_OF_DAY), timeCalendar.get(Calendar.MINUTE)));
            // arg1 tells whether the duration differs from the one passed in
            if(timeParts!=null&&offsetDays==timeParts[DateFormatter.dayIndex]&&timeCalendar.get(Calendar.HOUR_OF_DAY)==timeParts[DateFormatter.hourIndex]&&timeCalendar.get(Calendar.MINUTE)==timeParts[DateFormatter.minuteIndex]){
                // arg1 is 0 only when days, hours and minutes all equal the split of the passed
                // duration: 1 day 02:30 left as it is gives 0, and one 15-minute step gives 1.
                // With no duration passed in, timeParts is null and arg1 is 1.
                message.arg1 = 0;
            }
            else message.arg1 = 1;
        }
        else if (mode == 4) {
            message.obj = new Long(dateTimeMillis);

        }
        else if (mode == 5)  {
            message.obj = new Long(dateMillis);
            // kind is narrowed to int; a kind that fits in an int keeps its value in arg1.
            message.arg1 = (int)kind;
        }
        else return true;

        handler.sendMessage(message);
        return true;

    }

    /**
     * Mode 4 shows timeCalendar and the other modes show dateCalendar. %te prints the day without
     * padding, %tb the locale's short month name and %tY the four-digit year. Every date step
     * reaches updateConfirmButton through this method, so OK is checked again after each click.
     */
    private static void refreshDateTexts(View view){
        Calendar c=dateCalendar;
        if(mode==4)c=timeCalendar;
        ((TextView) view.findViewById(R.id.date_day)).setText(String.format(Locale.getDefault(), "%te", c));
        ((TextView) view.findViewById(R.id.date_month)).setText(String.format(Locale.getDefault(), "%tb", c));
        ((TextView) view.findViewById(R.id.date_year)).setText(String.format(Locale.getDefault(), "%tY", c));
        updateConfirmButton(view);
    }

    private static void refreshTimeTexts(View view){
        // The singular label is used only for exactly one day, so 0 gives "0 days".
        if(offsetDays==1)
        ((TextView) view.findViewById(R.id.time_span_days)).setText(offsetDays + " " + activity.getString(R.string.day));
        else
        ((TextView) view.findViewById(R.id.time_span_days)).setText(offsetDays + " " + activity.getString(R.string.days));

        ((TextView) view.findViewById(R.id.time_span_hour)).setText(timeCalendar.get(Calendar.HOUR_OF_DAY)+" " + activity.getString(R.string.hours));
        ((TextView) view.findViewById(R.id.time_span_min)).setText(timeCalendar.get(Calendar.MINUTE)+ " "  + activity.getString(R.string.minutes));

        // The end is computed the same way as in updateConfirmButton: start plus offsetDays plus
        // the hour and minute of timeMillis.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dateMillis);

        Calendar t=Calendar.getInstance();
        t.setTimeInMillis(timeMillis);
        c.add(Calendar.DATE,offsetDays);
        c.add(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
        c.add(Calendar.MINUTE, t.get(Calendar.MINUTE));

        ((TextView) view.findViewById(R.id.picker_popup_sub_title)).setText(DateFormatter.formatDateTime(activity,c));

        updateConfirmButton(view);
    }

    /**
     * %tk prints the hour 0 to 23 and %tl prints 1 to 12, both without padding. The minute is a
     * plain int, so 9:05 shows as "5".
     */
    private static void refreshHourTexts(View view) {
        Calendar c=dateCalendar;
        if(mode==4)c=timeCalendar;
        if(DateFormatter.is24Hour(activity))
        ((TextView) view.findViewById(R.id.time_start_hour)).setText(String.format(Locale.getDefault(),"%tk",c));
        else{
            ((TextView) view.findViewById(R.id.time_start_hour)).setText(String.format(Locale.getDefault(),"%tl",c));
            if(c.get(Calendar.AM_PM)==Calendar.AM){
                ((TextView) view.findViewById(R.id.time_start_top_mode)).setText("am");
            }
            else{
                ((TextView) view.findViewById(R.id.time_start_top_mode)).setText("pm");
            }
        }
        ((TextView) view.findViewById(R.id.time_start_min)).setText(c.get(Calendar.MINUTE)+"");
        updateConfirmButton(view);
    }
}
