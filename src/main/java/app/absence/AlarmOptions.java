/*
 * Maps alarm option codes to trigger times, button labels and theme colours, and shows a popup
 * menu for choosing one. Codes 1 to 6 mean a fixed lead time before the start, 7 to 10 a fixed
 * clock time on the previous day, and -1 no alarm. showOptionMenu labels each button through
 * optionCode and describeOption. A click dismisses the popup, and sendOptionSelected passes the
 * code and the shown label to the caller's callback, which can then give that code to
 * computeTriggerTime and optionColor.
 */
package app.absence;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import java.util.Calendar;

import popup.PopupBuilder;
import gmin.app.reservations.dds2.free.R;

public abstract class AlarmOptions {

    /**
     * Computes the alarm moment for an event starting at startMillis in the default time zone,
     * with the seconds set to zero and the milliseconds kept. Example: a start of 14:37:42 with
     * option 3 gives 14:07:00 the same day, and option 8 gives 11:00:00 the day before.
     * Subtracting minutes crosses midnight as needed, so option 6 at 02:10 yields 22:10 on the
     * previous day. Option -1 returns -1, and any other code outside 1..10 returns the start time
     * with its seconds cleared.
     */
    public static long computeTriggerTime ( int alarmOption, long startMillis ) {
        Calendar stCal = Calendar.getInstance();
        stCal.setTimeInMillis(startMillis);
        stCal.set(Calendar.SECOND, 0);

        switch ( alarmOption ) {
            case 1:
                stCal.add( Calendar.MINUTE, -(5) );
                break;
            case 2:
                stCal.add( Calendar.MINUTE, -(15) );
                break;
            case 3:
                stCal.add( Calendar.MINUTE, -(30) );
                break;
            case 4:
                stCal.add( Calendar.MINUTE, -(60) );
                break;
            case 5:
                stCal.add( Calendar.MINUTE, -(120) );
                break;
            case 6:
                stCal.add( Calendar.MINUTE, -(240) );
                break;
            case 7:
                stCal.add( Calendar.DAY_OF_MONTH, -1 );
                stCal.set( Calendar.HOUR_OF_DAY, 8 );
                stCal.set( Calendar.MINUTE, 00 );
                break;
            case 8:
                stCal.add( Calendar.DAY_OF_MONTH, -1 );
                stCal.set( Calendar.HOUR_OF_DAY, 11 );
                stCal.set( Calendar.MINUTE, 00 );
                break;
            case 9:
                stCal.add( Calendar.DAY_OF_MONTH, -1 );
                stCal.set( Calendar.HOUR_OF_DAY, 16 );
                stCal.set( Calendar.MINUTE, 00 );
                break;
            case 10:
                stCal.add( Calendar.DAY_OF_MONTH, -1 );
                stCal.set( Calendar.HOUR_OF_DAY, 19 );
                stCal.set( Calendar.MINUTE, 00 );
                break;
        }

        long triggerTime;

        if ( alarmOption != -1 ) {
            triggerTime = stCal.getTimeInMillis();
        } else {
            triggerTime = -1;
        }

        return triggerTime;
    }

    /**
     * Builds the readable label for a code. For codes 7 to 10, only the hour and minute of a
     * calendar built from the current time are used, so the date shift does not change the text.
     * For example, option 9 gives the formatted 16:00 followed by the day-before abbreviation.
     * Codes that are neither -1 nor in 1..10 keep the initial value.
     */
    public static String describeOption( Context context, int alarmOption) {
        String description = "";

        switch ( alarmOption) {
            case 1:
                description = "5 " + context.getString( R.string.minutes_abbr );
                break;
            case 2:
                description = "15 " + context.getString( R.string.minutes_abbr );
                break;
            case 3:
                description = "30 " + context.getString( R.string.minutes_abbr );
                break;
            case 4:
                description = "1 " + context.getString( R.string.hours_abbr );
                break;
            case 5:
                description = "2 " + context.getString( R.string.hours_abbr );
                break;
            case 6:
                description = "4 " + context.getString( R.string.hours_abbr );
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                Calendar stCal = Calendar.getInstance();
                stCal.set(Calendar.SECOND, 0);
                switch ( alarmOption) {
                    case 7:
                        stCal.add( Calendar.DAY_OF_MONTH, -1 );
                        stCal.set( Calendar.HOUR_OF_DAY, 8 );
                        stCal.set( Calendar.MINUTE, 00 );
                        break;
                    case 8:
                        stCal.add( Calendar.DAY_OF_MONTH, -1 );
                        stCal.set( Calendar.HOUR_OF_DAY, 11 );
                        stCal.set( Calendar.MINUTE, 00 );
                        break;
                    case 9:
                        stCal.add( Calendar.DAY_OF_MONTH, -1 );
                        stCal.set( Calendar.HOUR_OF_DAY, 16 );
                        stCal.set( Calendar.MINUTE, 00 );
                        break;
                    case 10:
                        stCal.add( Calendar.DAY_OF_MONTH, -1 );
                        stCal.set( Calendar.HOUR_OF_DAY, 19 );
                        stCal.set( Calendar.MINUTE, 00 );
                        break;
                }
                description = DateFormatter.formatHourMinute( context, stCal.get( Calendar.HOUR_OF_DAY ),
                        stCal.get( Calendar.MINUTE ) ) + " " + context.getString( R.string.day_before_abbr );
                break;
            case -1:
                description = context.getString( R.string.no_alarm );
                break;
        }

        return description;
    }

    /**
     * Returns the image resource (the option's colour) that the theme gives the option code;
     * callers show it with setImageResource.
     */
    public static int optionColor ( Context context, int alarmOption) {
        int colorResource;

        // Any code not listed, including -1, falls through default to the no-alarm colour.
        switch ( alarmOption ) {
            case 1:
                colorResource = ThemeHelper.resolveResourceId( context, R.attr.light_est_minute_color);
                break;
            case 2 :
                colorResource = ThemeHelper.resolveResourceId( context, R.attr.vvlight_est_minute_color);
                break;
            case 3:
                colorResource = ThemeHelper.resolveResourceId( context, R.attr.vlight_est_minute_color);
                break;
            case 4:
                colorResource = ThemeHelper.resolveResourceId( context, R.attr.mid_light_est_hour_color);
                break;
            case 5:
                colorResource = ThemeHelper.resolveResourceId( context, R.attr.med_est_hour_color);
                break;
            case 6:
                colorResource = ThemeHelper.resolveResourceId( context, R.attr.vmed_est_hour_color);
                break;
            case 7:
                colorResource = ThemeHelper.resolveResourceId( context, R.attr.vlight_est_day_color);
                break;
            case 8:
                colorResource = ThemeHelper.resolveResourceId( context, R.attr.mid_light_est_day2_color);
                break;
            case 9:
                colorResource = ThemeHelper.resolveResourceId( context, R.attr.vvlight_est_hour_color);
                break;
            case 10:
                colorResource = ThemeHelper.resolveResourceId( context, R.attr.light_est_day2_color);
                break;
            default:
            case -1 :
                colorResource = ThemeHelper.resolveResourceId( context, R.attr.no_alarm);
                break;
        }
        return colorResource;
    }

    /**
     * Translates a popup button id into the option code that computeTriggerTime, describeOption
     * and optionColor understand. For example, apbtn1hour gives 4, which is one hour before, and
     * apbtn1day16 gives 9, which is 16:00 on the day before.
     */
    static int optionCode(Context context, int rid) {
        // the no-alarm button and unknown buttons map to -1
        int btnCode = -1;
        if( rid != R.id.apbtnNoAlarm ) {
            switch( rid )   {
                case R.id.apbtn15min: btnCode = 2; break;
                case R.id.apbtn1day11: btnCode = 8; break;
                case R.id.apbtn1day16: btnCode = 9; break;
                case R.id.apbtn1day19: btnCode = 10; break;
                case R.id.apbtn1day8: btnCode = 7; break;
                case R.id.apbtn1hour: btnCode = 4; break;
                case R.id.apbtn2hours: btnCode = 5; break;
                case R.id.apbtn30min: btnCode = 3; break;
                case R.id.apbtn4hours: btnCode = 6; break;
                case R.id.apbtn5min: btnCode = 1; break;
            }
        }
        return btnCode;
    }
    /**
     * v must be a Button, since it is cast to one. The message carries arg1 = the option code
     * derived from the button id and obj = the button's current text, which showOptionMenu set to
     * the describeOption label. It is posted through a Handler on the calling thread's Looper, so
     * the callback runs later on that thread. The method always returns true.
     */
    public static boolean sendOptionSelected (View v, Handler.Callback callback) {
        Handler h = new Handler( callback );
        Message msg = new Message();

        Context context = v.getContext();
        Button btn = (Button) v;

        msg.arg1 = optionCode( context, btn.getId() );

        msg.obj = btn.getText().toString();

        h.sendMessage(msg);

        return true;
    }

    public static void showOptionMenu ( Activity activity, View view, String title,
                                        final int popupLayout, final int optionButtons[], final Handler.Callback callback) {

        PopupBuilder builder = new PopupBuilder();
        builder.inflate(activity, popupLayout);
        View popupView = builder.getView();
        final PopupWindow popup = builder.getPopupWindow();
        builder.setTitle( title );

        // Ids that the inflated layout does not contain are skipped, so the list may name buttons
        // the layout lacks.
        for ( int bi = 0; bi < optionButtons.length; bi++ ) {
            int rid = optionButtons[bi];
            final Button btn = popupView.findViewById(rid);
            if( btn == null ) continue;

            btn.setText(  AlarmOptions.describeOption( activity, optionCode( activity, rid )) );
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing first means the popup is already closed when the callback runs.
                    popup.dismiss();
                    AlarmOptions.sendOptionSelected(v, callback);
                }
            });
        }
        // The popup is anchored at view and styled with the current theme index.
        builder.show(activity, view, ThemeHelper.getThemeIndex( activity ));
    }

}
