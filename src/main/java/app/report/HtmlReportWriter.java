/*
 * Writes HTML reports of bookings, guest absences, reference tables and to-do tasks into an "HTML"
 * folder under the app's storage directory, then usually opens each file in ActHtmlViewerCL. Each
 * export opens a FileWriter, writes a CSS template read from a raw resource, then header tables
 * and a booking table filtered by date span and one other key, adds a money summary row and a
 * footer, and closes the file. The viewer gets a URI built from the stored utility path. The
 * timeline report must call writeResourceRows before writeTimelineBars, because the first fills
 * the static rowIds and timelineOriginX that the second reads. htmlText and htmlLines encode
 * database text before it enters the markup.
 */
package app.report;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.core.content.ContextCompat;


import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.reservations.dds2.free.R;
import gmin.app.reservations.dds2.free.srch2.SearchRsv_v2;
import gmin.app.reservations.dds2.free.tdl.ToDoTasksActivity;

import app.files.FileChooser;

import app.absence.AbsenceEntry;
import app.absence.AbsenceQuery;
import app.absence.AppointmentNotifier;
import app.absence.AppointmentPrices;
import app.absence.AppointmentQuery;
import app.absence.CalendarQuery;
import app.absence.ColorMapLoader;
import app.absence.DatabaseHelper;
import app.absence.DateFormatter;
import app.absence.RecordReader;
import app.absence.ServiceQuery;
import app.absence.StorageManager;
import app.absence.TaskDao;
import app.absence.ThemeHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import app.tasks.list.ScheduleEntry;
import app.tasks.list.TaskListAdapter;

/**
 * Holds no instance state: every field and method is static, so the static fields below are shared
 * by all callers. generateDayReport, generateTimelineReport and showErrorDialog synchronize on the
 * class, and they share the same monitor. Write errors are mostly swallowed, so a failing append
 * leaves a shorter file rather than stopping the report.
 */
public abstract class HtmlReportWriter {
    /**
     * Half the pixel width of the service label column. writeResourceRows sets it from the longest
     * service name, and it stays −1 until that method first runs.
     */
    static int labelHalfWidth = -1 ;
    /**
     * X offset in px of the first timeline column, equal to twice labelHalfWidth plus 3.
     * writeResourceRows sets it and writeTimelineBars adds it to every bar's left edge. With
     * labelHalfWidth 65 it is 133.
     */
    static int timelineOriginX = -1 ;
    /**
     * Sixteen "#rrggbb" bar colors, indexed by a color group's category id when bars are drawn.
     * loadColorPalette overwrites slots 1 to 15 from color resources on each writeTimelineBars
     * call, so only slot 0 keeps the literal written here after the first timeline.
     */
    static final String[] rowColors = {"#ffffff","#aaccaa","#aabbfe","#dd9988","#cccc88","#99cec3","#c692de","#db91de","#c2d587","#77b6c6","#d1b777","#b7cafa","#a7daea","#b1ceb7","#fba7da","#e7b1a1" } ;
    /**
     * Service ids in the order their rows are drawn, so array position kk maps to row kk. The
     * array is sized to all services but filled only for public ones, so any trailing slots stay
     * 0. writeTimelineBars reads it to find a bar's row.
     */
    static long[] rowIds = null ;

    /**
     * Writes the guest report's total-days row and then closes the current table, adding two blank
     * lines of spacing. exportGuestsReport therefore needs this call once per guest to end that
     * guest's table. Any exception is dropped silently.
     */
    private static void writeSubtotalRow(Activity activity, FileWriter fWriter, int totalDays) {
        try {
            fWriter.append("<tr><td id=\"cgrpnm\"><b>"+ activity.getString(R.string.lbl_total) +"</b></td><td><b>"+ totalDays +"</b></td><td></td></tr>"
                    + "</table><p><br><br></p>") ;
        } catch (Exception e) {
        }
    }

    /**
     * Appends one table row holding the money totals for an export whose table has columnsNo
     * columns. The row is a bold label cell, then columnsNo − 3 empty cells, then a cell
     * containing a small nested table. For columnsNo 8 the loop writes 5 empty cells, giving 7
     * cells in the row.
     */
    private static void writeSummaryRow(Context ctx, FileWriter fWriter,
        double moneyTotal, double moneyDiscount, int columnsNo ) {

        // A table with fewer than two columns gets no summary row at all.
        if(columnsNo < 2)
            return;

        // Prints at most two decimals and drops trailing zeros, so 12.5 stays "12.5", 3.456
        // becomes "3.46" and 10.0 becomes "10".
        NumberFormat nf = new DecimalFormat("#.##");
        String currency =  StorageManager.lookupValue(ctx,ctx.getString(R.string.key_rstng_currency)) ;
        // Keeps only the part of the stored currency setting before the first space or comma,
        // trimmed, with one leading space. A setting of "EUR euro" becomes " EUR", which is then
        // written after each amount.
        currency = " " + currency.split("[\\ ,]")[0].trim() ;
        // The nested table lists the gross total, the discount, and gross minus discount. With a
        // total of 120 and a discount of 20, it shows 120, 20 and 100.
        String txt = "<td id=\"cdt1\">" +
            "<table class=\"bwrdo\"><tr>" +
            "<td id=\"c1\"><i>" + ctx.getString(R.string.lbl_tot_currency) + "</i></td>" +
            "<td id=\"rgt\">&nbsp;<b>" + nf.format(moneyTotal) + "</b> " + currency + "</td>" +
            "</tr><tr>" +
            "<td id=\"c1\"><i>" + ctx.getString(R.string.msg_Discount_pc) + "</i></td>" +
            "<td id=\"rgt\">&nbsp;<b>" + nf.format(moneyDiscount) + "</b> " + currency + "</td>" +
            "</tr><tr>" +
            "<td id=\"c1\"><i>" + ctx.getString(R.string.lbl_total) + "</i></td>" +
            "<td id=\"rgt\">&nbsp;<b>" + nf.format(moneyTotal - moneyDiscount) + "</b> " + currency + "</td>" +
            "</tr></table></td>";
        try {
            fWriter.append("<tr>");
            fWriter.append("<td id=\"cdt1\"><i><b>" + ctx.getString(R.string.lbl_total) + "</b></i></td>");
            // The loop starts at 2 and stops before columnsNo − 1, so it writes columnsNo − 3
            // empty cells. This moves the money cell toward the right end of the row.
            for (int kk = 2; kk < columnsNo - 1; kk++)
                fWriter.append("<td></td>");
            fWriter.append("<td>" + txt + "</td>");
            fWriter.append("</tr>");
        } catch (IOException ignored) {
        }
    }

    /**
     * Writes the booking table used by the day and timeline reports. resourceIndex −1 means every
     * affiliate. startDate or endDate −1 leaves that side open. divTop −1 writes the table inline; any
     * other value wraps it in a div positioned divTop px from the top.
     */
    private static void writeBookingTable(Activity activity, DatabaseHelper dbHelper,
                                          StorageManager storage,
                                          long resourceIndex, long startDate, long endDate,
                                          FileWriter fWriter, int divTop) {

        // Column visibility comes from boolean preferences in the app's private preferences file
        // named after the package. A missing key counts as true, so every column shows by default.
        // The header and each data row test the same keys in the same order, which keeps cells
        // under their headings. A new column must be added to both places, and to the invoice row
        // below.
        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        Integer.parseInt(storage.getValue(activity.getString(R.string.key_rstng_view_mode)));
        // Only a caller passing a real top offset gets the absolutely positioned wrapper, which
        // the timeline report uses to place the table below its bars. The day report passes −1 and
        // gets an inline table.
        if (divTop != -1){
            try {
                fWriter.append("<div "
                        + " style=\" position: absolute; top: " + divTop
                        + "px; left: " + "20"
                        + "px; text-align: center; color: #000;\">");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The first column, holding the start and end times, is always present. The remaining
        // columns each depend on one preference.
        try {
            fWriter.append("<table class=\"bbrdo\"><tr>" +
                    "<th>" + activity.getString(R.string.lbl_26_1_0_) + "</th>");
            if(sharedPreferences.getBoolean(activity.getString(R.string.key_period) ,true))
                fWriter.append("<th>" + activity.getString(R.string.hdr_dur_pdf) + "</th>");
            if(sharedPreferences.getBoolean(activity.getString(R.string.key_service) ,true))
                fWriter.append("<th>" + activity.getString(2131690365) + "</th>");
            if(sharedPreferences.getBoolean(activity.getString(R.string.key_resource) ,true))
                fWriter.append("<th>" + activity.getString(2131690203) + "</th>");
            if(sharedPreferences.getBoolean(activity.getString(R.string.key_alias) ,true))
                fWriter.append("<th>" + activity.getString(R.string.lbl_resource) + "</th>");
            if(sharedPreferences.getBoolean(activity.getString(R.string.key_names) ,true))
                fWriter.append("<th>" + activity.getString(R.string.lbl_Persons) + "</th>");
            if(sharedPreferences.getBoolean(activity.getString(R.string.key_agents) ,true))
                fWriter.append("<th>" + activity.getString(R.string.hdr_tmst_staff) + "</th>");
            if(sharedPreferences.getBoolean(activity.getString(R.string.key_money) ,true))
                fWriter.append("<th>" + activity.getString(R.string.lbl_price) + "</th>");
            if(sharedPreferences.getBoolean(activity.getString(R.string.key_notes) ,true))
                fWriter.append("<th>" + activity.getString(R.string.hdr_notes) + "</th>");
            fWriter.append("</tr>");
        } catch (IOException ignored) {
        }
        long minDate, maxDate;

        Calendar cal = Calendar.getInstance();
        // The lower bound is moved back to the start of its day. Only hours, minutes and seconds
        // are reset, so a start of 14:25:37.412 becomes 00:00:00.412 on the same day.
        if (startDate != -1) {
            cal.setTimeInMillis(startDate);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            minDate = cal.getTimeInMillis();
        } else
            minDate = startDate;

        // The upper bound is moved to 23:59:00 of its day, again keeping the millisecond part, so
        // bookings that begin later that evening still overlap the span.
        if (endDate != -1) {
            cal.setTimeInMillis(endDate);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            maxDate = cal.getTimeInMillis();
        } else
            maxDate = endDate;
        // An open bound of −1 is passed to the query unchanged. The overlap test further down
        // checks each booking against minDate and maxDate again, treating −1 as unbounded. A null
        // result becomes an empty list, so the header and closing tags are still written.
        ArrayList<AbsenceEntry> bookingList = AppointmentQuery.queryAppointments(true, -9999,-9999,
                activity, dbHelper, minDate, maxDate,activity.getResources().getInteger(R.integer.type_appntmnt));
        if(bookingList == null) {
            bookingList = new ArrayList<AbsenceEntry>();
        }

        final Calendar calBookingFrom = Calendar.getInstance();
        final Calendar calBookingUntil = Calendar.getInstance();
        ContentValues cv = new ContentValues();
        // Maps each affiliate id to its name. The map fills the resource column, and it also
        // filters rows: a booking whose affiliate has no entry is skipped.
        HashMap<Long, String> aliasArray = AbsenceQuery.getNameMap( activity, dbHelper) ;
        ServiceQuery.getNameMap(activity, dbHelper);

        double moneyTotal = 0.0 ;
        double moneyDiscount = 0.0 ;
        for (AbsenceEntry entry : bookingList) {
            //=================================== filtering ====================================
            cv = ColorMapLoader.getRecord(entry.getValues().getAsLong(activity.getString(R.string.key_rsrvtn_a_p_indx)), activity, dbHelper) ;
            // A booking is dropped when its color group record is missing or marked not public
            // (flag 0). Dropped bookings add nothing to the money totals either.
            if(cv == null || cv.getAsInteger(activity.getString(R.string.key_v_public)) == 0) {
                continue;
            }
            // The booking's service must exist, be non-empty and be public. Otherwise the booking
            // is left out, in the same way as for the group.
            ContentValues service = ServiceQuery.getService(entry.getValues().getAsLong(activity.getString(R.string.key_rsrvtn_service_indx)), activity, dbHelper);
            if(service == null || service.size() == 0
                    || service.getAsInteger(activity.getString(R.string.key_s_public)) == 0) {
                continue;
            }
            // The end time is the start plus the stored duration in milliseconds. Both values come
            // from the booking's ContentValues and are unboxed as longs.
            long duration = entry.getValues().getAsLong(activity.getString(R.string.key_rsrvtn_duration));
            calBookingFrom.setTimeInMillis(entry.getValues().getAsLong(activity.getString(R.string.key_rsrvtn_reservation_date)));
            calBookingUntil.setTimeInMillis(entry.getValues().getAsLong(activity.getString(R.string.key_rsrvtn_reservation_date))
                    + duration);
            // A booking is kept when it matches the affiliate (any affiliate when resourceIndex is
            // −1) and overlaps the span. Overlap means it ends at or after minDate and starts at
            // or before maxDate. A booking from 22:00 lasting 3 h ends at 01:00 the next day, so
            // it is kept for a span starting at that day's midnight.
            boolean matchesFilter = resourceIndex != -1 ? (resourceIndex == entry.getValues().getAsLong(activity.getString(R.string.key_rsrvtn_affiliate_index))) :true ;
            boolean endsAfterStart = minDate != -1 ? (calBookingUntil.getTimeInMillis() >= minDate) : true ;
            boolean startsBeforeEnd = maxDate != -1 ? (calBookingFrom.getTimeInMillis() <= maxDate) : true ;
            if(matchesFilter && endsAfterStart && startsBeforeEnd) {
                String fromTo ;
                String fromInitial ;
                // %ta gives the locale's short weekday name. The second format argument is never
                // used by the pattern. The first letter is upper-cased.
                fromInitial = String.format(Locale.getDefault(), "%ta",calBookingFrom,calBookingFrom).substring(0,1).toUpperCase() ;
                // Builds a two-letter day tag from the first letter upper-cased and the second
                // lower-cased, so "Mon" gives "Mo". A one-letter abbreviation is used as it is.
                final String fromDay = String.format(Locale.getDefault(), "%ta",calBookingFrom,calBookingFrom).length() > 1
                        ? (fromInitial + String.format(Locale.getDefault(), "%ta",calBookingFrom,calBookingFrom).substring(1,2).toLowerCase()) : fromInitial ;
                final String untilInitial = String.format(Locale.getDefault(), "%ta",calBookingUntil,calBookingUntil).substring(0,1).toUpperCase() ;
                final String untilDay = String.format(Locale.getDefault(), "%ta",calBookingUntil,calBookingUntil).length() > 1
                        ? (untilInitial + String.format(Locale.getDefault(), "%ta",calBookingUntil,calBookingUntil).substring(1,2).toLowerCase()) : untilInitial ;

                // The cell shows the day tag, date and bold time of the start. The end line is
                // added below only when the key_day_until preference is true (default true).
                fromTo = "<b>" + fromDay + "</b>"
                        + "&nbsp;&nbsp;" + DateFormatter.formatDate(activity, calBookingFrom)
                        + "&nbsp;&nbsp;<b>" + DateFormatter.formatTime(activity, calBookingFrom) + "</b>";
                if(sharedPreferences.getBoolean(activity.getString(R.string.key_day_until) ,true)) {
                    fromTo = fromTo + "  ...<br>"
                            + "&nbsp;&nbsp;&nbsp;<b>" + untilDay + "</b>&nbsp;&nbsp;" + DateFormatter.formatDate(activity, calBookingUntil) + "&nbsp;&nbsp;<b>" + DateFormatter.formatTime(activity, calBookingUntil) + "</b>";
                }
                final String durationTxt = DateFormatter.formatDuration(activity, duration);
                cv = new ContentValues();
                // Builds the persons cell as a head count followed by names. Two adults and one
                // child give "<adult label> 2  /  <child label> 1" plus a newline. The newline
                // stays raw in the HTML, because this cell is not passed through htmlLines.
                int nAdults = entry.getValues().getAsInteger(activity.getString(R.string.key_rsrvtn_n_adults));
                int nKids = entry.getValues().getAsInteger(activity.getString(R.string.key_rsrvtn_n_children));
                String personsTxt = "";
                if (nAdults > 0)
                    personsTxt = activity.getString(R.string.lbl_resource_type_adult) + " " + nAdults;
                if (nKids > 0) {
                    if(!personsTxt.isEmpty()) personsTxt = personsTxt  + "  /  ";
                    personsTxt = personsTxt + activity.getString(R.string.lbl_1_0_2) + " " + nKids;
                }
                // The newline is added only when some count was written, so a booking without head
                // counts starts directly with its first name.
                if(!personsTxt.isEmpty()) personsTxt = personsTxt + "\n";
                // Person ids come from the stored id string. An id with no customer card adds
                // nothing, and each card that is found is preceded by ",<br>" whenever text
                // already exists.
                ArrayList<Long> personIds = AppointmentQuery.parseIds(entry.getValues().getAsString(activity.getString(R.string.key_rsrvtn_person_idcs)));
                for (int kk = 0; kk < personIds.size(); kk++) {
                    ContentValues customer = AppointmentNotifier.getCustomer(personIds.get(kk), activity, dbHelper);
                    if (customer !=null) {
                        if (personsTxt.length() > 0)
                            personsTxt = personsTxt + ",<br>";
                        // The first name and a space are written only when the first name is
                        // non-empty. The surname is always appended, encoded, even when it is
                        // empty.
                        if(customer.getAsString(activity.getString(R.string._name)).length() > 0)
                            personsTxt = personsTxt + htmlText(customer.get(activity.getString(R.string._name))) + " " ;
                        personsTxt = personsTxt + htmlText(customer.get(activity.getString(R.string._srnm)));
                    }
                }
                //==== service ======================
                String serviceName = service.getAsString(activity.getString(R.string.key_s_service_));
                // A service without a name, or an affiliate not in the alias map, ends processing
                // for that booking: no row is written and no money is added.
                if(serviceName != null) {
                    //==== resource=====================================
                    String resourceName = aliasArray.get(entry.getValues().getAsLong(activity.getString(R.string.key_rsrvtn_affiliate_index)));
                    if(resourceName != null) {
                        //================ resource Affiliates ==================================
                        String agentNames = AppointmentQuery.getAgentNames(entry.getId(),
                            entry.getValues().getAsString(activity.getString(R.string.key_rsrvtn_agents_idcs))
                            , activity, dbHelper);
                        //==== price ======================
                        ContentValues priceSummary = AppointmentQuery.getPriceSummary(entry.getId(), activity, dbHelper);
                        String priceTxt = priceSummary.getAsString("txt");
                        // The price summary holds "txt" for display and "tot" and "dsc" as
                        // numbers. Only bookings that reach this point add to moneyTotal and moneyDiscount.
                        moneyTotal = moneyTotal +  priceSummary.getAsDouble("tot");
                        moneyDiscount = moneyDiscount +  priceSummary.getAsDouble("dsc");
                        //==== notes ======================
                        String description = entry.getValues().getAsString(activity.getString(R.string.key_rsrvtn_description));
                        // The second description is appended after a "-------" line only when it
                        // is non-empty. The combined text is then encoded and its newlines become
                        // <br>.
                        String descriptionB = entry.getValues().getAsString(activity.getString(R.string.key_rsrvtn_description_b));
                        if(descriptionB != null && !descriptionB.isEmpty())
                            description = description + "\n-------\n" + descriptionB ;

                        // Cells are written in the same order and under the same preference keys
                        // as the header cells. Changing one list without the other would move
                        // values under the wrong heading.
                        try {
                            fWriter.append("<tr>");
                            fWriter.append("<td id=\"cdt1\">" + fromTo + "</td>");
                            if(sharedPreferences.getBoolean(activity.getString(R.string.key_period) ,true))
                                fWriter.append("<td id=\"c2\">" + durationTxt + "</td>");
                            if(sharedPreferences.getBoolean(activity.getString(R.string.key_service) ,true))
                                fWriter.append("<td id=\"cdt1\">" + htmlText(serviceName) + "</td>");
                            if(sharedPreferences.getBoolean(activity.getString(R.string.key_resource) ,true))
                                fWriter.append("<td id=\"cdt1\">" + htmlText(resourceName) + "</td>");
                            // This column's cell shows the booking's room-index field as encoded
                            // text.
                            if(sharedPreferences.getBoolean(activity.getString(R.string.key_alias) ,true))
                                fWriter.append("<td id=\"cdt1\">" + htmlText(entry.getValues().getAsString(activity.getString(R.string.key_rsrvtn_room_indx))) + "</td>");
                            if(sharedPreferences.getBoolean(activity.getString(R.string.key_names) ,true))
                                fWriter.append("<td id=\"cdt1\">" + personsTxt + "</td>");
                            if(sharedPreferences.getBoolean(activity.getString(R.string.key_agents) ,true))
                                fWriter.append("<td id=\"cdt1\">" + agentNames.replace("\n", "<br>") + "</td>");
                            if(sharedPreferences.getBoolean(activity.getString(R.string.key_money) ,true))
                                fWriter.append("<td id=\"cdt1\">" + priceTxt.replace("\n", "<br>") + "</td>");
                            if(sharedPreferences.getBoolean(activity.getString(R.string.key_notes) ,true))
                                fWriter.append("<td id=\"cdt1\">" + htmlLines(description) + "</td>");
                            fWriter.append("</tr>");
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }

                // The totals row is written when key_invoice is true (default true). moneyTotal
                // and moneyDiscount hold only bookings that produced a row.
                if(sharedPreferences.getBoolean(activity.getString(R.string.key_invoice) ,true)) {
                    NumberFormat nf = new DecimalFormat("#.##");
                    String currency =  StorageManager.lookupValue(activity,activity.getString(R.string.key_rstng_currency)) ;
                    currency = " " + currency.split("[\\ ,]")[0].trim() ;
                    // This is the same three-line totals table that writeSummaryRow builds,
                    // rebuilt here so it can be placed under whichever columns are visible.
                    String txt = "<td id=\"cdt1\">" +
                        "<table class=\"bwrdo\"><tr>" +
                        "<td id=\"c1\"><i>" + activity.getString(R.string.lbl_tot_currency) + "</i></td>" +
                        "<td id=\"rgt\">&nbsp;<b>" + nf.format(moneyTotal) + "</b> " + currency + "</td>" +
                        "</tr><tr>" +
                        "<td id=\"c1\"><i>" + activity.getString(R.string.msg_Discount_pc) + "</i></td>" +
                        "<td id=\"rgt\">&nbsp;<b>" + nf.format(moneyDiscount) + "</b> " + currency + "</td>" +
                        "</tr><tr>" +
                        "<td id=\"c1\"><i>" + activity.getString(R.string.lbl_total) + "</i></td>" +
                        "<td id=\"rgt\">&nbsp;<b>" + nf.format(moneyTotal - moneyDiscount) + "</b> " + currency + "</td>" +
                        "</tr></table></td>";
                    try {
                        fWriter.append("<tr>");
                        fWriter.append("<td id=\"cdt1\"><i><b>" + activity.getString(R.string.lbl_total) + "</b></i></td>");
                        // With the money column hidden, the totals cell comes right after the
                        // label. Otherwise an empty cell is written for each visible column before
                        // price, the totals go at the price position, and an empty notes cell
                        // follows. This keeps the totals under the price heading.
                        if(!sharedPreferences.getBoolean(activity.getString(R.string.key_money) ,true))
                            fWriter.append(txt);
                        else {
                            if(sharedPreferences.getBoolean(activity.getString(R.string.key_period) ,true))
                            fWriter.append("<td id=\"c2\"></td>");
                            if(sharedPreferences.getBoolean(activity.getString(R.string.key_service) ,true))
                            fWriter.append("<td id=\"cdt1\"></td>");
                            if(sharedPreferences.getBoolean(activity.getString(R.string.key_resource) ,true))
                            fWriter.append("<td id=\"cdt1\"></td>");
                            if(sharedPreferences.getBoolean(activity.getString(R.string.key_alias) ,true))
                            fWriter.append("<td id=\"cdt1\"></td>");
                            if(sharedPreferences.getBoolean(activity.getString(R.string.key_names) ,true))
                            fWriter.append("<td id=\"cdt1\"></td>");
                            if(sharedPreferences.getBoolean(activity.getString(R.string.key_agents) ,true))
                            fWriter.append("<td id=\"cdt1\"></td>");
                            if(sharedPreferences.getBoolean(activity.getString(R.string.key_money) ,true))
                            fWriter.append(txt);
                            if(sharedPreferences.getBoolean(activity.getString(R.string.key_notes) ,true))
                            fWriter.append("<td id=\"cdt1\"></td>");
                        }
                        fWriter.append("</tr>");
                    } catch (IOException ignored) {
                    }
                }

        // The closing div is written only when the opening one was (divTop != −1).
        try {
            fWriter.append("</table>");
            if (divTop != -1)
                fWriter.append("</div>");
        } catch (IOException e) {
        }
    }

    /**
     * Appends a centered div naming the app in quotes, followed by a fixed message. It does not
     * close any table or the body, so each caller writes "</table>" before this and
     * "</body></html>" after it.
     */
    public static void writeFooter(FileWriter fWriter, Context ctx) {
        try {
            fWriter.append("<div class=\"lbl\""
                    + " style=\""
                    + " left: " + "20"
                    + "px; text-align: center; color: #000;\">'"
                    + ctx.getString(R.string.app_name) + "' "
                    + ctx.getResources().getString(R.string.msg_23_3_1)
                    + "</div>");
        } catch (IOException ignored) {
        }
    }

    /**
     * Writes the search report. With searchByPerson, index is a person card id and all
     * appointments in the span are filtered by it. With searchByText, searchText is matched through
     * searchReservations.
     */
    public static void exportSearchReport(Activity activity, DatabaseHelper dbHelper
            , long index, Calendar startDate, Calendar endDate
            , String storageDirectory
            , final String fileName
            , String searchText, int searchBy) {

        // Only text searches change the query string. "%" and "_" are escaped with a backslash, so
        // "50%_off" is sent as "50\%\_off" and matches literally rather than as wildcards.
        String searchQuery = searchText;
        if(searchBy == SearchRsv_v2.searchByText) {
            // An empty or null search text returns before any file is created, and no dialog is
            // shown.
            if(searchText == null || searchText.isEmpty())
                return;
            // escape the LIKE wildcards for the query
            searchQuery = searchText.replace("%", "\\%").replace("_", "\\_") ;
        }

        Resources res = activity.getResources() ;
        FileWriter fWriter = null;
        try {
            // The folder is created on demand and the result of mkdirs is not checked. If creating
            // the folder or the writer fails, the exception is swallowed and fWriter stays null.
            // That case shows the no-data dialog (isWriteError false) and stops.
            File storageDir = new File(storageDirectory + "/HTML");
            if (!storageDir.exists())
                storageDir.mkdirs();

            fWriter = new FileWriter(new File(storageDir, fileName));
        } catch (Exception e) {
        }

        if (fWriter == null) {
            HtmlReportWriter.showErrorDialog(activity, false, "");
            return;
        }

        try {
            // The CSS template is the first thing written, ahead of every table, and the method
            // finally writes "</body></html>".
            fWriter.append(readRawResource(activity, R.raw.css_templt));
        } catch (IOException ignored) {
        }
        //===========================reservation data===============================
        if(searchBy == SearchRsv_v2.searchByPerson) {
            // In person mode the header shows that customer card. If the card is missing or empty,
            // the file is closed with only the template in it and the method returns without
            // opening the viewer.
            ContentValues record = AppointmentNotifier.getCustomer(index, activity, dbHelper);
            if(record == null || record.size() == 0) {
                try {
                    fWriter.close();
                } catch (IOException ignored) {
                }
                return;
            }
            try {
                // Card fields come from ContentValues.get and are encoded by htmlText. The notes
                // field is converted with toString and goes through htmlLines, so its line breaks
                // survive.
                fWriter.append("<table class=\"bbrdo\">"
                        + "<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.hdr_crdcrd) + ":</i></td>"
                        + "<td><b>" + htmlText(record.get(res.getString(R.string._name)))
                        + " " + htmlText(record.get(res.getString(R.string._srnm))) + "</b></td></tr>"
                        + "<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.hd_id_crd_col) + ":</i></td>"
                        + "<td>" + htmlText(record.get(res.getString(R.string._crd_id_))) + "</td></tr>"
                        + "<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.lbl_d_mail) + ":</i></td>"
                        + "<td>" + htmlText(record.get(res.getString(R.string._eml_))) + "</td></tr>"
                        + "<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.hdr_phone) + ":</i></td>"
                        + "<td>" + htmlText(record.get(res.getString(R.string._phn_))) + "</td></tr>"
                        + "<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.hdr_notes) + ":</i></td>"
                        + "<td>" + htmlLines(record.get(res.getString(R.string._nts)).toString()) + "</td></tr>"
                        + "<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.lbl_26_1_2_3) + ":</i></td>"
                        + "<td id=\"nowrp\"><b>" + String.format(Locale.getDefault(), "%te %tb %tY" , startDate,startDate,startDate) +
                        "&nbsp; .... &nbsp;" + String.format(Locale.getDefault(), "%te %tb %tY", endDate, endDate, endDate) + "</b></td></tr>"
                        + "</table><p>");
            } catch (IOException ignored) {
            }

        } else {
            try {
                // Text mode shows the search words between ellipses and the span, using the full
                // month name (%tB), where person mode uses the abbreviated %tb.
                fWriter.append("<table class=\"bbrdo\"><tr>"
                        + "<td id=\"c1\"><i>" + activity.getResources().getString(R.string.hdr_notes) + ":</i></td>"
                        + "<td>... " + htmlText(searchText) + " ... </td></tr>"
                        + "<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.lbl_26_1_2_3) + ":</i></td>"
                        + "<td id=\"nowrp\"><b>" + String.format(Locale.getDefault(), "%te %tB %tY" , startDate,startDate,startDate) +
                        "&nbsp; .... &nbsp;" + String.format(Locale.getDefault(), "%te %tB %tY", endDate, endDate, endDate) + "</b></td></tr>"
                        + "</table><p>");
            } catch (IOException ignored) {
            }
        }

        ArrayList<AbsenceEntry> bookingList ;
        // Person mode loads every appointment in the span and filters by person inside the loop.
        // Text mode relies on searchAppointments to match the escaped query. A null result in
        // either mode becomes an empty list.
        if(searchBy == SearchRsv_v2.searchByPerson) {
            bookingList = AppointmentQuery.queryAppointments(true, -9999,-9999,
                activity, dbHelper
                , startDate.getTimeInMillis(), endDate.getTimeInMillis(),activity.getResources().getInteger(R.integer.type_appntmnt));
        } else {
            bookingList = AppointmentQuery.searchAppointments(true,
                activity, dbHelper
                , startDate.getTimeInMillis(), endDate.getTimeInMillis(), searchQuery);
        }
        if (bookingList == null) {
            bookingList = new ArrayList<AbsenceEntry>();
        }

        final Calendar calBookingFrom = Calendar.getInstance();
        final Calendar calBookingUntil = Calendar.getInstance();
        try {
            // Nine header columns are written. The data rows below write the same nine cells in
            // this order.
            fWriter.append("<table class=\"bbrdo\"><tr>" +
                "<th>" + activity.getResources().getString(R.string.lbl_26_1_0_) + "</th>" +
                "<th>" + activity.getResources().getString(R.string.lbl_period) + "</th>"+
                "<th>" + activity.getResources().getString(R.string.lbl_26_1_1) + "</th>"+
                "<th>" + activity.getResources().getString(R.string.lbl_26_1_3) + "</th>"+
                "<th>" + activity.getResources().getString(R.string.lbl_resource) + "</th>"+
                "<th>" + activity.getResources().getString(R.string.hdr_tmst_staff) + "</th>"+
                "<th>" + activity.getResources().getString(R.string.lbl_Persons) + "</th>"+
                "<th>" + activity.getString(R.string.lbl_price) + "</th>"+
                "<th>" + activity.getResources().getString(R.string.hdr_notes) + "</th>"+
                "</tr>");
        } catch (IOException e) {
        }
        // The affiliate and service name maps are loaded once here and not for each booking. A
        // booking whose service or affiliate has no name is skipped.
        HashMap<Long, String> aliasArray = AbsenceQuery.getNameMap( activity, dbHelper) ;
        HashMap<Long, String> servicesArray = ServiceQuery.getNameMap(activity, dbHelper);

        ContentValues cv = new ContentValues();
        double moneyTotal = 0.0 ;
        double moneyDiscount = 0.0 ;
        for (AbsenceEntry entry : bookingList) {
            //=================================== filtering ====================================
            ArrayList<Long> personIds = AppointmentQuery.parseIds(entry.getValues().getAsString(activity.getString(R.string.key_rsrvtn_person_idcs)));

            // Person ids are parsed before the date check, because person mode rejects a booking
            // on them first. Text mode reuses the same list later for the names cell.
            if(searchBy == SearchRsv_v2.searchByPerson) {
                // personIds holds Long values; index is boxed, and contains compares by value.
                boolean matchesFilter = personIds.contains(index) ;
                if(!matchesFilter) continue;
            }

            // Unlike writeBookingTable, the bounds are the given calendars as they are, with no
            // flooring to whole days. A booking counts when it ends at or after startDate and
            // starts at or before endDate.
            calBookingFrom.setTimeInMillis(entry.getValues().getAsLong(res.getString(R.string.key_rsrvtn_reservation_date)));
            calBookingUntil.setTimeInMillis(entry.getValues().getAsLong(res.getString(R.string.key_rsrvtn_reservation_date))
                + entry.getValues().getAsLong(res.getString(R.string.key_rsrvtn_duration)));
            boolean endsAfterStart = calBookingUntil.getTimeInMillis() >= startDate.getTimeInMillis();
            boolean startsBeforeEnd = calBookingFrom.getTimeInMillis() <= endDate.getTimeInMillis();
            if (endsAfterStart && startsBeforeEnd) {
                // The cell has two lines, start and end date-time, with the end indented by three
                // non-breaking spaces.
                final String fromTo = DateFormatter.formatDateTime(activity, calBookingFrom)
                        + "  ...<br>&nbsp;&nbsp;&nbsp;"
                        + DateFormatter.formatDateTime(activity, calBookingUntil);
                final String durationTxt = DateFormatter.formatDuration(activity, entry.getValues().getAsLong(activity.getString(R.string.key_rsrvtn_duration)));
                //==== service ======================
                String serviceName = servicesArray.get(entry.getValues().getAsLong(res.getString(R.string.key_rsrvtn_service_indx)));
                // Only a name in the service map is required here. The public flags checked by
                // writeBookingTable are not consulted.
                if(serviceName != null) {
                    //==== resource=====================================
                    String resourceName = aliasArray.get(entry.getValues().getAsLong(res.getString(R.string.key_rsrvtn_affiliate_index)));
                    if(resourceName != null) {
                        //================ resource Affiliates ==================================
                        String agentNames = AppointmentQuery.getAgentNames(entry.getId(),
                            entry.getValues().getAsString(activity.getString(R.string.key_rsrvtn_agents_idcs))
                            , activity, dbHelper) ;
                        //==== price ======================
                        ContentValues priceSummary = AppointmentQuery.getPriceSummary(entry.getId(), activity, dbHelper);
                        // Each row's price summary supplies the display text under "txt" and
                        // numeric "tot" and "dsc", which are summed for the totals row.
                        String priceTxt = priceSummary.getAsString("txt") ;
                        moneyTotal = moneyTotal +  priceSummary.getAsDouble("tot");
                        moneyDiscount = moneyDiscount +  priceSummary.getAsDouble("dsc");
                        //==== guest names ======================
                        int nAdults = entry.getValues().getAsInteger(activity.getString(R.string.key_rsrvtn_n_adults));
                        int nKids = entry.getValues().getAsInteger(activity.getString(R.string.key_rsrvtn_n_children));
                        String personsTxt = "";
                        if (nAdults > 0)
                            personsTxt = activity.getString(R.string.lbl_resource_type_adult) + " " + nAdults;
                        if (nKids > 0) {
                            if (!personsTxt.isEmpty()) personsTxt = personsTxt + "  /  ";
                            personsTxt = personsTxt + activity.getString(R.string.lbl_1_0_2) + " " + nKids;
                        }
                        if (!personsTxt.isEmpty()) personsTxt = personsTxt + "\n";

                        // Names come from AppointmentNotifier.getField with field selector 2 and
                        // are separated by "<br>". A "<br>" is also placed after the head-count
                        // line.
                        for (int kk = 0; kk < personIds.size(); kk++) {
                            if (!personsTxt.isEmpty()) personsTxt = personsTxt + "<br>";
                            personsTxt = personsTxt
                                + AppointmentNotifier.getField(activity, dbHelper, personIds.get(kk), 2);
                        }
                        try {
                            // Agent names and price text get their newlines turned into <br>
                            // without encoding. Both descriptions are encoded and separated by a
                            // "-----" line.
                            fWriter.append("<tr>" +
                                "<td id=\"cdt1\">" + fromTo + "</td>" +
                                "<td id=\"c2\">" + durationTxt + "</td>"+
                                "<td>" + htmlText(serviceName) + "</td>"+
                                "<td>" + htmlText(resourceName) + "</td>"+
                                "<td>" + htmlText(entry.getValues().getAsString(res.getString(R.string.key_rsrvtn_room_indx))) + "</td>"+
                                "<td>" + agentNames.replace("\n", "<br>") + "</td>"+
                                "<td>" + personsTxt + "<br>"+
                                "<td id=\"cdt1\">" + priceTxt.replace("\n", "<br>")
                                + "</td><td>" + htmlLines(entry.getValues().getAsString(res.getString(R.string.key_rsrvtn_description)))
                                + "<br>-----<br>"
                                + htmlLines(entry.getValues().getAsString(res.getString(R.string.key_rsrvtn_description_b)))
                                + "</td></tr>");
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }

        // Passing 8 columns gives a label cell, 5 empty cells and the totals cell.
        writeSummaryRow(activity, fWriter,moneyTotal, moneyDiscount, 8) ;

        try {
            fWriter.append("</table>");
            writeFooter(fWriter, activity);
            fWriter.append("</body></html>");
            fWriter.flush();
            fWriter.close();
        } catch (IOException e) {
        }
        //=========================== show it =========================
        // The viewer path is rebuilt from the stored utility path, not from storageDirectory. Both
        // must name the same folder for the viewer to find the file.
        String utilityPath = StorageManager.lookupValue(activity, activity.getResources().getString(R.string.key_utility_path));
        // The file is looked up in the HTML subfolder of the stored utility path. FileChooser
        // turns that folder and the file name into the URI passed to the viewer.
        final String htmlPath = utilityPath + File.separator + "HTML";
        FileChooser fileChooser = new FileChooser();
        Uri fileUri = fileChooser.getFileUri(activity, htmlPath, fileName);
        // The viewer receives the URI string as "fp" and the theme index as "thx". NEW_TASK lets
        // it start from this context, and REORDER_TO_FRONT brings an existing viewer instance to
        // the front rather than stacking another one.
        Intent viewerIntent = new Intent(activity, ActHtmlViewerCL.class);
        viewerIntent.putExtra("fp", fileUri.toString());
        viewerIntent.putExtra("thx",ThemeHelper.getThemeIndex(activity) );
        viewerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        viewerIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(viewerIntent);
    }

    /**
     * Writes one section per guest id: a header with the guest name and span, then a table of that
     * guest's absence periods with day counts and a subtotal. The file name is built from the
     * span, and the viewer is opened at the end. startDate and endDate are epoch milliseconds.
     */
    public static void exportGuestsReport(Activity activity, DatabaseHelper dbHelper
            , ArrayList<Long> guestsIds
            , long startDate, long endDate) {
        activity.getResources();
        final Calendar calFrom = Calendar.getInstance();
        calFrom.setTimeInMillis(startDate);
        final Calendar calUntil = Calendar.getInstance();
        calUntil.setTimeInMillis(endDate);
        // A blank utility path falls back to the root of external storage for writing the file.
        // The viewer path below is still read from the stored setting.
        String storageDirectory = StorageManager.lookupValue(activity, activity.getResources().getString(R.string.key_utility_path));
        if (storageDirectory.trim().equals(""))
            storageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The name is the localized report label with spaces turned into underscores, then
        // "-YYYYMMDD" for the start and the end, then ".html". A label "A b" gives
        // "A_b-YYYYMMDD-YYYYMMDD.html".
        final String fileName =
                activity.getString(R.string.lbl_guests_report).replace(" ", "_")
                    + "-" + String.format(Locale.getDefault(), "%tY%tm%td",calFrom,calFrom,calFrom)
                    + "-" + String.format(Locale.getDefault(), "%tY%tm%td",calUntil,calUntil,calUntil)
                    + ".html";

        FileWriter fWriter = null;
        try {
            File storageDir = new File(storageDirectory + "/HTML");
            if (!storageDir.exists())
                storageDir.mkdirs();

            // A failure to create the folder or writer leaves fWriter null and shows the no-data
            // dialog, as in the other exports.
            fWriter = new FileWriter(new File(storageDir, fileName));
        } catch (Exception e) {
        }

        if (fWriter == null) {
            HtmlReportWriter.showErrorDialog(activity, false, "");
            return;
        }

        try {
            fWriter.append(readRawResource(activity, R.raw.css_templt));
        } catch (IOException ignored) {
        }
        Calendar frmDate = Calendar.getInstance();
        // Guests are written in list order. A guest whose record is missing or empty closes the
        // file and returns immediately, so later guests, the footer and the viewer are all
        // skipped.
        for(long id : guestsIds) {
            ContentValues record = AbsenceQuery.getEmployee(id, activity, dbHelper);
            if(record == null || record.size() == 0) {
                try {
                    fWriter.close();
                } catch (IOException ignored) {
                }
                return;
            } else {
                // The display name is one record field. When that field is empty, two other fields
                // are joined with a single space instead, the space being added only when both
                // parts are non-empty.
                String guestName = record.getAsString(activity.getString(2131689827));
                if(guestName == null || guestName.isEmpty()) {
                    guestName = record.getAsString(activity.getString(2131689831));
                    if(!record.getAsString(activity.getString(2131689828)).isEmpty()) {
                        if(!guestName.isEmpty())
                            guestName = guestName + " ";
                        guestName = guestName + record.getAsString(activity.getString(2131689828));
                    }
                }

                try {
                    // The header table shows the guest name in bold and the span with the
                    // abbreviated month (%tb).
                    fWriter.append("<table class=\"bbrdo\">"
                            + "<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.lbl_26_1_3) + ":</i></td>"
                            + "<td><b>" + htmlText(guestName) + "</b></td></tr>"
                            + "<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.lbl_26_1_2_3) + ":</i></td>"
                            + "<td id=\"nowrp\"><b>" + String.format(Locale.getDefault(), "%te %tb %tY", calFrom,calFrom,calFrom) +
                            "&nbsp; .... &nbsp;" + String.format(Locale.getDefault(), "%te %tb %tY", calUntil, calUntil, calUntil) + "</b></td></tr>"
                            + "</table><p>");
                } catch (IOException ignored) {
                }
            }
            try {
                // Each guest gets its own three-column table. writeSubtotalRow closes it after the
                // guest's periods.
                fWriter.append("<table class=\"bbrdo\"><tr>"
                        + "<th>" + activity.getResources().getString(R.string.lbl_26_1_0_) + "</th>"
                        + "<th>" + activity.getResources().getString(R.string.lbl_resource_hours) + "</th>"
                        + "<th>" + activity.getResources().getString(R.string.hdr_notes) + "</th>"
                        + "</tr>");
            } catch (IOException ignored) {
            }

            int totalDays = 0 ;

            // The periods are loaded per guest for the whole span. Each one supplies a start date,
            // an end date and an optional reason.
            ArrayList<ContentValues> absences = CalendarQuery.getPeriods(id,
                calFrom.getTimeInMillis(), calUntil.getTimeInMillis(), activity, dbHelper);
            //============ details =====================
            for (ContentValues absence : absences) {
                // One Calendar is reused: set to the start and formatted, set to the end and
                // formatted, then reset to the start for the day count below.
                frmDate.setTimeInMillis(absence.getAsLong(activity.getString(R.string.key_a_e_rec_date)));
                final String startTxt =  DateFormatter.formatDate(activity,frmDate);
                frmDate.setTimeInMillis(absence.getAsLong(activity.getString(R.string.key_a_e_end_date)));
                final String periodTxt = startTxt + " ... " + DateFormatter.formatDate(activity,frmDate);
                frmDate.setTimeInMillis(absence.getAsLong(activity.getString(R.string.key_a_e_rec_date)));
                // The count is kept per period and added into the guest's running total.
                int sum = 0 ;
                // count the days, capped at 1000
                while(frmDate.getTimeInMillis() < absence.getAsLong(activity.getString(R.string.key_a_e_end_date)) && (sum < 1000) ) {
                    // Counts whole-day steps from the start until the end is reached. A start on
                    // day 1 at 10:00 and an end on day 3 at 09:00 step to day 2 at 10:00 (1), then
                    // day 3 at 10:00 (2), which is past the end, giving 2. Equal start and end
                    // give 0.
                    sum++ ;
                    frmDate.add(Calendar.DAY_OF_MONTH,1);
                }
                totalDays = totalDays +  sum ;
                String reason = absence.getAsString(activity.getString(R.string.key_a_e_reason));
                // An empty reason becomes five non-breaking spaces so the cell keeps a visible
                // width. Any other reason is encoded and its newlines become <br>.
                if(reason == null || reason.isEmpty()) {
                    reason = "";
                    for(int kk = 0 ; kk < 5 ; kk++)
                        reason = reason + "&nbsp;" ;
                } else {
                    reason = TextUtils.htmlEncode(reason);
                }
                try {
                    fWriter.append("<tr><td id=\"cgrpnm\" style=\"width:16em;\">"
                        + periodTxt + "</td>"
                        + "<td style=\"width:3em;\">"
                        + sum + "</td>"
                        + "<td>"
                        + reason.replace("\n", "<br>") + "</td></tr>");
                } catch (Exception ignored) {
                }

            }

            // Writes this guest's total days and closes the guest's table.
            writeSubtotalRow(activity,  fWriter,  totalDays) ;
        }
        try {
            fWriter.append("</table>");
            writeFooter(fWriter, activity);
            fWriter.append("</body></html>");
            fWriter.flush();
            fWriter.close();
        } catch (IOException e) {
        }
        //=========================== show it =========================
        String utilityPath = StorageManager.lookupValue(activity, activity.getResources().getString(R.string.key_utility_path));
        final String htmlPath = utilityPath + File.separator + "HTML";
        FileChooser fileChooser = new FileChooser();
        Uri fileUri = fileChooser.getFileUri(activity, htmlPath, fileName);
        Intent viewerIntent = new Intent(activity, ActHtmlViewerCL.class);
        viewerIntent.putExtra("fp", fileUri.toString());
        viewerIntent.putExtra("thx",ThemeHelper.getThemeIndex(activity) );
        viewerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        viewerIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(viewerIntent);
    }

    /**
     * Writes the report for one affiliate: a card header from the employee record, then each
     * booking in the span whose affiliate index equals index, with money totals. The file name and
     * folder come from the caller, and the viewer is opened at the end.
     */
    public static void exportResourceReport(Activity activity, DatabaseHelper dbHelper
        , long index, Calendar startDate, Calendar endDate
        , String storageDirectory
        , final String fileName) {

        Resources res = activity.getResources();
        FileWriter fWriter = null;
        try {
            File storageDir = new File(storageDirectory + "/HTML");
            if (!storageDir.exists())
                storageDir.mkdirs();

            fWriter = new FileWriter(new File(storageDir, fileName));
        } catch (Exception e) {
        }

        if (fWriter == null) {
            HtmlReportWriter.showErrorDialog(activity, false, "");
            return;
        }

        try {
            fWriter.append(readRawResource(activity, R.raw.css_templt));
        } catch (IOException ignored) {
        }
        //=========================== resource data ===============================
        ContentValues record = AbsenceQuery.getEmployee(index, activity, dbHelper);

        // The header fields are read through resource-named keys and encoded. The notes field goes
        // through htmlLines to keep its line breaks.
        try {
            fWriter.append("<table class=\"bbrdo\">"
                + "<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.hdr_crdcrd) + ":</i></td>"
                + "<td><b>" + htmlText(record.get(res.getString(2131689831)))
                + " " + htmlText(record.get(res.getString(2131689828))) + "</b></td></tr>"
                + "<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.lbl_Identity_Card) + ":</i></td>"
                + "<td>" + htmlText(record.get(res.getString(2131689827))) + "</td></tr>"
                + "<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.hd_id_crd_col) + ":</i></td>"
                + "<td>" + htmlText(record.get(res.getString(2131689832))) + "</td></tr>"
                + "<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.lbl_d_mail) + ":</i></td>"
                + "<td>" + htmlText(record.get(res.getString(2131689825))) + "</td></tr>"
                + "<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.hdr_notes) + ":</i></td>"
                + "<td>" + htmlLines(record.get(res.getString(2131689829)).toString()) + "</td></tr>"
                + "<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.lbl_26_1_2_3) + ":</i></td>"
                + "<td id=\"nowrp\"><b>" + String.format(Locale.getDefault(), "%te %tb %tY" , startDate,startDate,startDate) +
                "&nbsp; .... &nbsp;" + String.format(Locale.getDefault(), "%te %tb %tY", endDate, endDate, endDate) + "</b></td></tr>"
                + "</table><p>");
        } catch (IOException ignored) {
        }

        // All appointments in the span are loaded and filtered by affiliate inside the loop.
        ArrayList<AbsenceEntry> bookingList = AppointmentQuery.queryAppointments(true, -9999,-9999,
                activity, dbHelper
                , startDate.getTimeInMillis(), endDate.getTimeInMillis(),activity.getResources().getInteger(R.integer.type_appntmnt));
        if (bookingList == null) {
            bookingList = new ArrayList<AbsenceEntry>();
        }

        final Calendar calBookingFrom = Calendar.getInstance();
        final Calendar calBookingUntil = Calendar.getInstance();
        try {
            // The header has eight columns. There is no resource column here, since every row
            // belongs to the same affiliate.
            fWriter.append("<table class=\"bbrdo\"><tr>" +
                "<th>" + activity.getResources().getString(R.string.lbl_26_1_0_) + "</th>" +
                "<th>" + activity.getResources().getString(R.string.lbl_period) + "</th>"+
                "<th>" + activity.getResources().getString(R.string.lbl_26_1_1) + "</th>"+
                "<th>" + activity.getResources().getString(R.string.lbl_resource) + "</th>"+
                "<th>" + activity.getResources().getString(2131690161) + "</th>"+
                "<th>" + activity.getResources().getString(R.string.hdr_tmst_staff) + "</th>"+
                "<th>" + activity.getString(R.string.lbl_price) + "</th>"+
                "<th>" + activity.getResources().getString(R.string.hdr_notes) + "</th>"+
                "</tr>");
        } catch (IOException e) {
        }
        AbsenceQuery.getNameMap( activity, dbHelper) ;
        HashMap<Long, String> servicesArray = ServiceQuery.getNameMap(activity, dbHelper);

        ContentValues cv = new ContentValues();
        double moneyTotal = 0.0 ;
        double moneyDiscount = 0.0 ;
        for (AbsenceEntry entry : bookingList) {
            calBookingFrom.setTimeInMillis(entry.getValues().getAsLong(res.getString(R.string.key_rsrvtn_reservation_date)));
            calBookingUntil.setTimeInMillis(entry.getValues().getAsLong(res.getString(R.string.key_rsrvtn_reservation_date))
                + entry.getValues().getAsLong(res.getString(R.string.key_rsrvtn_duration)));
            boolean endsAfterStart = calBookingUntil.getTimeInMillis() >= startDate.getTimeInMillis();
            boolean startsBeforeEnd = calBookingFrom.getTimeInMillis() <= endDate.getTimeInMillis();
            // Only bookings of this affiliate that overlap the span are written. The bounds are
            // the given calendars without day flooring.
            boolean matchesFilter = index == entry.getValues().getAsLong(res.getString(R.string.key_rsrvtn_affiliate_index)) ;
            if (endsAfterStart && startsBeforeEnd && matchesFilter) {
                final String fromTo = DateFormatter.formatDateTime(activity, calBookingFrom)
                        + "  ...<br>&nbsp;&nbsp;&nbsp;"
                        + DateFormatter.formatDateTime(activity, calBookingUntil);
                final String durationTxt = DateFormatter.formatDuration(activity, entry.getValues().getAsLong(activity.getString(R.string.key_rsrvtn_duration)));
                //==== service ======================
                String serviceName = servicesArray.get(entry.getValues().getAsLong(res.getString(R.string.key_rsrvtn_service_indx)));
                // A booking whose service has no name in the map is skipped and adds nothing to
                // the totals.
                if(serviceName != null) {
                        //================ resource Affiliates ==================================
                        String agentNames = AppointmentQuery.getAgentNames(entry.getId(),
                            entry.getValues().getAsString(activity.getString(R.string.key_rsrvtn_agents_idcs))
                            , activity, dbHelper) ;
                        //==== price ======================
                        ContentValues priceSummary = AppointmentQuery.getPriceSummary(entry.getId(), activity, dbHelper);
                        String priceTxt = priceSummary.getAsString("txt") ;
                        moneyTotal = moneyTotal +  priceSummary.getAsDouble("tot");
                        moneyDiscount = moneyDiscount +  priceSummary.getAsDouble("dsc");
                        //==== guest names ======================
                        int nAdults = entry.getValues().getAsInteger(activity.getString(R.string.key_rsrvtn_n_adults));
                        int nKids = entry.getValues().getAsInteger(activity.getString(R.string.key_rsrvtn_n_children));
                        String personsTxt = "";
                        if (nAdults > 0)
                            personsTxt = activity.getString(R.string.lbl_resource_type_adult) + " " + nAdults;
                        if (nKids > 0) {
                            if (!personsTxt.isEmpty()) personsTxt = personsTxt + "  /  ";
                            personsTxt = personsTxt + activity.getString(R.string.lbl_1_0_2) + " " + nKids;
                        }
                        if (!personsTxt.isEmpty()) personsTxt = personsTxt + "\n";
                        ArrayList<Long> personIds = AppointmentQuery.parseIds(entry.getValues().getAsString(activity.getString(R.string.key_rsrvtn_person_idcs)));
                        // Person names come from getField with selector 2. A "<br>" goes before
                        // each name whenever text is already present.
                        for (int kk = 0; kk < personIds.size(); kk++) {
                            if (!personsTxt.isEmpty()) personsTxt = personsTxt + "<br>";
                            personsTxt = personsTxt
                                + AppointmentNotifier.getField(activity, dbHelper, personIds.get(kk), 2);
                        }
                        try {
                            fWriter.append("<tr>" +
                                "<td id=\"cdt1\">" + fromTo + "</td>" +
                                "<td id=\"c2\">" + durationTxt + "</td>"+
                                "<td>" + htmlText(serviceName) + "</td>"+
                                "<td>" + htmlText(entry.getValues().getAsString(res.getString(R.string.key_rsrvtn_room_indx))) + "</td>"+
                                "<td>" + personsTxt + "</td>"+
                                "<td>" + agentNames.replace("\n", "<br>") + "</td>"+
                                "<td id=\"cdt1\">" + priceTxt.replace("\n", "<br>")
                                + "</td><td>" + htmlLines(entry.getValues().getAsString(res.getString(R.string.key_rsrvtn_description)))
                                + "<br>-----<br>"
                                + htmlLines(entry.getValues().getAsString(res.getString(R.string.key_rsrvtn_description_b)))
                                + "</td></tr>");
                        } catch (IOException ignored) {
                        }
                }
            }
        }

        // Passing 7 columns gives a label cell, 4 empty cells and the totals cell.
        writeSummaryRow(activity, fWriter,moneyTotal, moneyDiscount, 7) ;

        try {
            fWriter.append("</table>");
            writeFooter(fWriter, activity);
            fWriter.append("</body></html>");
            fWriter.flush();
            fWriter.close();
        } catch (IOException e) {
        }
        //=========================== show it =========================
        String utilityPath = StorageManager.lookupValue(activity, activity.getResources().getString(R.string.key_utility_path));
        final String htmlPath = utilityPath + File.separator + "HTML";
        FileChooser fileChooser = new FileChooser();
        Uri fileUri = fileChooser.getFileUri(activity, htmlPath, fileName);
        Intent viewerIntent = new Intent(activity, ActHtmlViewerCL.class);
        viewerIntent.putExtra("fp", fileUri.toString());
        viewerIntent.putExtra("thx",ThemeHelper.getThemeIndex(activity) );
        viewerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        viewerIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(viewerIntent);
    }

    /**
     * Writes the report for one color group, identified by indexColor: its name and description,
     * then every booking in the span whose color group index equals indexColor, with money totals.
     * The file name and folder come from the caller, and the viewer is opened at the end.
     */
    public static void exportPersonReport(Activity activity, DatabaseHelper dbHelper
        , long indexColor, Calendar startDate, Calendar endDate
        , String storageDirectory
        , final String fileName) {

        Resources res = activity.getResources();
        FileWriter fWriter = null;
        try {
            File storageDir = new File(storageDirectory + "/HTML");
            if (!storageDir.exists())
                storageDir.mkdirs();

            fWriter = new FileWriter(new File(storageDir, fileName));
        } catch (Exception e) {
        }

        if (fWriter == null) {
            HtmlReportWriter.showErrorDialog(activity, false, "");
            return;
        }

        try {
            fWriter.append(readRawResource(activity, R.raw.css_templt));
        } catch (IOException ignored) {
        }
        //=========================== resource data ===============================
        String groupName = "" ;
        String groupDescription = "";
        // The group name is the group name and category name joined with no separator. A missing
        // record leaves both name and description empty, and the report is still written.
        ContentValues record = ColorMapLoader.getRecord(indexColor, activity, dbHelper);
        if(record != null) {
            groupName = record.getAsString(activity.getString(R.string.key_rsrc_grp_name)) +
                    record.getAsString(activity.getString(R.string.key_grp_cat_name)) ;
            groupDescription = record.getAsString(activity.getString(R.string.key_grp_cat_description)) ;
        }
        try {
            fWriter.append("<table class=\"bbrdo\">"
                + "<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.lbl_20_3_2_) + ":</i></td>"
                + "<td><b>" + htmlText(groupName) + "</b></td></tr>"
                + "<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.hdr_notes) + ":</i></td>"
                + "<td>" + htmlLines(groupDescription) + "</td></tr>"
                + "<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.lbl_26_1_2_3) + ":</i></td>"
                + "<td id=\"nowrp\"><b>" + String.format(Locale.getDefault(), "%te %tb %tY" , startDate,startDate,startDate) +
                "&nbsp; .... &nbsp;" + String.format(Locale.getDefault(), "%te %tb %tY", endDate, endDate, endDate) + "</b></td></tr>"
                + "</table><p>");
        } catch (IOException ignored) {
        }

        ArrayList<AbsenceEntry> bookingList = AppointmentQuery.queryAppointments(true, -9999,-9999, activity,
            dbHelper, startDate.getTimeInMillis(), endDate.getTimeInMillis()
                ,activity.getResources().getInteger(R.integer.type_appntmnt));
        if (bookingList == null) {
            bookingList = new ArrayList<AbsenceEntry>();
        }

        final Calendar calBookingFrom = Calendar.getInstance();
        final Calendar calBookingUntil = Calendar.getInstance();
        try {
            fWriter.append("<table class=\"bbrdo\"><tr>" +
                "<th>" + activity.getResources().getString(R.string.lbl_26_1_0_) + "</th>" +
                "<th>" + activity.getResources().getString(R.string.lbl_period) + "</th>"+
                "<th>" + activity.getResources().getString(R.string.lbl_26_1_1) + "</th>"+
                "<th>" + activity.getResources().getString(R.string.lbl_26_1_3) + "</th>"+
                "<th>" + activity.getResources().getString(R.string.lbl_resource) + "</th>"+
                "<th>" + activity.getResources().getString(R.string.lbl_Persons) + "</th>"+
                "<th>" + activity.getResources().getString(R.string.hdr_tmst_staff) + "</th>"+
                "<th>" + activity.getString(R.string.lbl_price) + "</th>"+
                "<th>" + activity.getResources().getString(R.string.hdr_notes) + "</th>"+
                "</tr>");
        } catch (IOException e) {
        }
        HashMap<Long, String> aliasArray = AbsenceQuery.getNameMap( activity, dbHelper) ;
        HashMap<Long, String> servicesArray = ServiceQuery.getNameMap(activity, dbHelper);

        ContentValues cv = new ContentValues();
        double moneyTotal = 0.0 ;
        double moneyDiscount = 0.0 ;
        for (AbsenceEntry entry : bookingList) {
            final long duration = entry.getValues().getAsLong(activity.getString(R.string.key_rsrvtn_duration));
            calBookingFrom.setTimeInMillis(entry.getValues().getAsLong(res.getString(R.string.key_rsrvtn_reservation_date)));
            calBookingUntil.setTimeInMillis(entry.getValues().getAsLong(res.getString(R.string.key_rsrvtn_reservation_date))
                + duration);
            boolean endsAfterStart = calBookingUntil.getTimeInMillis() >= startDate.getTimeInMillis();
            boolean startsBeforeEnd = calBookingFrom.getTimeInMillis() <= endDate.getTimeInMillis();
            // A booking is kept when it overlaps the span and its color group index equals
            // indexColor.
            boolean matchesFilter = indexColor == entry.getValues().getAsLong(activity.getString(R.string.key_rsrvtn_a_p_indx)) ;
            if (endsAfterStart && startsBeforeEnd && matchesFilter) {
                final String fromTo = DateFormatter.formatDateTime(activity, calBookingFrom)
                        + "  ...<br>&nbsp;&nbsp;&nbsp;"
                        + DateFormatter.formatDateTime(activity, calBookingUntil);
                final String durationTxt = DateFormatter.formatDuration(activity, duration);
                //==== service ======================
                String serviceName = servicesArray.get(entry.getValues().getAsLong(res.getString(R.string.key_rsrvtn_service_indx)));
                if(serviceName != null) {
                    //==== resource=====================================
                    String resourceName = aliasArray.get(entry.getValues().getAsLong(res.getString(R.string.key_rsrvtn_affiliate_index)));
                    // A booking is skipped when its service name or affiliate name is missing from
                    // the maps.
                    if(resourceName != null) {
                        //==== guest names ======================
                        int nAdults = entry.getValues().getAsInteger(activity.getString(R.string.key_rsrvtn_n_adults));
                        int nKids = entry.getValues().getAsInteger(activity.getString(R.string.key_rsrvtn_n_children));
                        String personsTxt = "";
                        if (nAdults > 0)
                            personsTxt = activity.getString(R.string.lbl_resource_type_adult) + " " + nAdults;
                        if (nKids > 0) {
                            if (!personsTxt.isEmpty()) personsTxt = personsTxt + "  /  ";
                            personsTxt = personsTxt + activity.getString(R.string.lbl_1_0_2) + " " + nKids;
                        }
                        if (!personsTxt.isEmpty()) personsTxt = personsTxt + "\n";
                        ArrayList<Long> personIds = AppointmentQuery.parseIds(
                        entry.getValues().getAsString(res.getString(R.string.key_rsrvtn_person_idcs)));
                        // Each person id is looked up as a customer card, and missing cards are
                        // skipped. Names are joined with ",<br>", and the first name and a space
                        // are written only when the first name is non-empty.
                        for (Long id : personIds) {
                            ContentValues customer = AppointmentNotifier.getCustomer(id, activity, dbHelper);
                            if (customer == null) {
                                continue;
                            }
                            if (personsTxt.length() > 0)
                                personsTxt = personsTxt + ",<br>";
                            if (customer.getAsString(res.getString(R.string._name)).length() > 0)
                                personsTxt = personsTxt + htmlText(customer.get(res.getString(R.string._name))) + " ";
                            personsTxt = personsTxt + htmlText(customer.get(res.getString(R.string._srnm)));
                        }
                        //================ resource Affiliates ==================================
                        String agentNames = AppointmentQuery.getAgentNames(entry.getId(),
                            entry.getValues().getAsString(activity.getString(R.string.key_rsrvtn_agents_idcs))
                            , activity, dbHelper) ;
                        //==== price ======================
                        ContentValues priceSummary = AppointmentQuery.getPriceSummary(entry.getId(), activity, dbHelper);
                        // The price text and the tot and dsc amounts come from one summary per
                        // booking. Only written rows add to the totals.
                        String priceTxt = priceSummary.getAsString("txt") ;
                        moneyTotal = moneyTotal +  priceSummary.getAsDouble("tot");
                        moneyDiscount = moneyDiscount +  priceSummary.getAsDouble("dsc");
                        try {
                            fWriter.append("<tr>" +
                                "<td id=\"cdt1\">" + fromTo + "</td>" +
                                "<td id=\"c2\">" + durationTxt + "</td>"+
                                "<td id=\"cdt1\">" + htmlText(serviceName) + "</td>"+
                                "<td id=\"cdt1\">" + htmlText(resourceName) + "</td>"+
                                "<td>" + htmlText(entry.getValues().getAsString(res.getString(R.string.key_rsrvtn_room_indx))) + "</td>"+
                                "<td id=\"cdt1\">" + personsTxt + "</td>"+
                                "<td>" + agentNames.replace("\n", "<br>") + "</td>"+
                                "<td id=\"cdt1\">" + priceTxt.replace("\n", "<br>")
                                + "</td><td>" + htmlLines(entry.getValues().getAsString(res.getString(R.string.key_rsrvtn_description)))
                                + "<br>-----<br>"
                                + htmlLines(entry.getValues().getAsString(res.getString(R.string.key_rsrvtn_description_b)))
                                + "</td></tr>");
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }

        // Passing 8 columns gives a label cell, 5 empty cells and the totals cell.
        writeSummaryRow(activity, fWriter,moneyTotal, moneyDiscount, 8) ;

        try {
            fWriter.append("</table>");
            writeFooter(fWriter, activity);
            fWriter.append("</body></html>");
            fWriter.flush();
            fWriter.close();
        } catch (IOException e) {
        }
        //=========================== show it =========================
        String utilityPath = StorageManager.lookupValue(activity, activity.getResources().getString(R.string.key_utility_path));
        final String htmlPath = utilityPath + File.separator + "HTML";
        FileChooser fileChooser = new FileChooser();
        Uri fileUri = fileChooser.getFileUri(activity, htmlPath, fileName);
        Intent viewerIntent = new Intent(activity, ActHtmlViewerCL.class);
        viewerIntent.putExtra("fp", fileUri.toString());
        viewerIntent.putExtra("thx",ThemeHelper.getThemeIndex(activity) );
        viewerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        viewerIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(viewerIntent);
    }

    /**
     * Builds the day report: a period header, up to five reference tables, then the booking table
     * from writeBookingTable, then the footer. It returns "/HTML/" plus the file name, relative to
     * the storage folder, or a localized error text when the file cannot be opened. The booking
     * table is written inline. With showIt false the stored span and the section preferences are
     * ignored, and no viewer is started.
     */
    public static synchronized String generateDayReport(Activity activity, DatabaseHelper dbHelper
        , long resourceIndex, boolean showIt) {
        final StorageManager storage = new StorageManager(activity);
        ContentValues settings =  StorageManager.readSettings(activity);
        Resources res = activity.getResources() ;
        Calendar.getInstance();
        final SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        // Starts from today at 00:00:00, keeping the current millisecond part. This is the start
        // used when no stored start applies.
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis()) ;
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        long startDate = cal.getTimeInMillis();
        // The stored start defaults to 0, which means "not set".
        long from = prefs.getLong(activity.getString(R.string.key_app_start_date)
            , 0);
        long until;
        // With showIt, a stored start greater than 0 replaces today, and a stored end of 0 or less
        // becomes −1, an open end. Without showIt the report always starts today with an open end.
        if(showIt) {
            if(from > 0) {
                cal.setTimeInMillis(from);
                startDate = from ;
            }
            until = prefs.getLong(activity.getString(R.string.key_app_end_date), 0);
            if(until <= 0) {
                until = -1 ;
            }
        } else {
            until = -1 ;
        }
        // The period text and file name get an end part only when an end date exists. An open end
        // leaves the period text ending in "... ".
        String periodTxt = DateFormatter.formatDate(activity,cal) + " ... ";
        // The base name is the day-report file resource with ".html" removed, then "_YYYYMMDD" of
        // the start. A real end adds "-YYYYMMDD".
        String baseName = activity.getResources().getString(R.string.fl_00_rprt_day_name).replace(".html", "")
                + "_"
                + String.format(Locale.getDefault(), "%tY%tm%td",cal,cal,cal);
        if(until > 0) {
            cal.setTimeInMillis(until);
            periodTxt = periodTxt + DateFormatter.formatDate(activity,cal);
            baseName = baseName + "-"
                    + String.format(Locale.getDefault(), "%tY%tm%td",cal,cal,cal);
        }
            final String fileName = baseName + ".html" ;
            // The storage folder comes from the settings read above. A blank value falls back to
            // the external storage root.
            String storageDirectory = settings.getAsString(activity.getResources().getString(R.string.key_utility_path));
            if (storageDirectory.trim().equals(""))
                storageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();

            FileWriter fWriter = null;
            try {
                File storageDir = new File(storageDirectory + "/HTML");
                if (!storageDir.exists())
                    storageDir.mkdirs();

                fWriter = new FileWriter(new File(storageDir, fileName));
            } catch (Exception e) {
            }

            // No dialog is shown here. The caller receives the localized unexpected-error text in
            // place of a path.
            if (fWriter == null) {
                return res.getString(R.string.msg_error_unexpected_error);
            }

            try {
                fWriter.append(readRawResource(activity, R.raw.css_templt));
            } catch (IOException ignored) {
            }

            new RecordReader(activity, dbHelper);
            try {
                fWriter.append("<table class=\"bbrdo\"><tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.lbl_26_1_2_3) + "</i></td>"
                        + "<td><b>" + periodTxt + "</b></td></tr></table><p>");
            } catch (IOException ignored) {
            }
            //=============================================================================================================
            boolean show1 = prefs.getBoolean(activity.getString(R.string.key_gnrl_fin) ,true) ;
            // The condition reduces to !showIt || show1. Every section is written when showIt is
            // false, and each of the five sections is gated by its own preference (default true)
            // otherwise.
            if(!showIt || ( showIt && show1)) {
            try {
                fWriter.append("<table class=\"bbrdo\"><tr>" +
                    "<th>" + activity.getResources().getString(R.string.lbl_20_3_2_) + "</th>" +
                    "<th>" + activity.getResources().getString(R.string.hdr_notes) + "</th></tr>");
            } catch (IOException ignored) {
            }

            String tblName = res.getString(R.string.tbl_nm_cal_colors);
            String[] columns = new String[]{
                res.getString(R.string.key_rsrc_grp_name),
                res.getString(R.string.key_grp_cat_name),
                res.getString(R.string.key_grp_cat_description),
            };
            // Reads every color-group row with no filter or ordering. Each row shows the joined
            // name and category, and the encoded description.
            Cursor cursor = dbHelper.getReadableDatabase().query(tblName, columns, null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                Long rscrcIndx = new Long(0);
                do {
                    try {
                        fWriter.append("<tr>" +
                                "<td id=\"cgrpnm\">" +
                                htmlText(cursor.getString(cursor.getColumnIndex(columns[0]))) + htmlText(cursor.getString(cursor.getColumnIndex(columns[1])))
                                + "</td>"
                                + "<td>" + htmlLines(cursor.getString(cursor.getColumnIndex(columns[2])))
                                + "</td></tr>");
                    } catch (Exception ignored) {
                    }
                } while (cursor.moveToNext());

            }
            cursor.close();
            try {
                fWriter.append("</table>");
            } catch (IOException ignored) {
            }
            }

            //=========================== matchin service  =================================================================
            boolean show2 = prefs.getBoolean(activity.getString(R.string.key_gnrl_prce) ,true) ;
            // Gated by its own preference when showIt. It lists every service with its description
            // and the price text from AppointmentPrices, whose newlines become <br>.
            if(!showIt || ( showIt && show2)) {
            try {
                fWriter.append("<table class=\"bbrdo\"><tr>" +
                    "<th>" + activity.getResources().getString(R.string.lbl_26_1_1) + "</th>" +
                    "<th>" + activity.getResources().getString(R.string.hdr_notes) + "</th>" +
                    "<th>" + activity.getResources().getString(2131690346) + "</th>"
                    + "</tr>");
            } catch (IOException ignored) {
            }

            String tblName = res.getString(R.string.tbl_nm_services);
            String[] columns = new String[]{
                "_id",
                res.getString(R.string.key_s_service_),
                res.getString(R.string.key_s_description),
            };
            Cursor cursor = dbHelper.getReadableDatabase().query(tblName, columns, null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    // The service id is read for each row only to fetch that service's price text.
                    long serviceId = cursor.getLong(cursor.getColumnIndex(columns[0]));
                    try {
                        fWriter.append("<tr>" +
                                "<td id=\"cgrpnm\">"
                                + htmlText(cursor.getString(cursor.getColumnIndex(columns[1])))
                                + "</td>" +
                                "<td>" + htmlLines(cursor.getString(cursor.getColumnIndex(columns[2]))) + "</td>" +
                                "<td>" + AppointmentPrices.getPriceText(serviceId, activity, dbHelper).replace("\n", "<br>") + "</td>"
                                + "</tr>");
                    } catch (Exception ignored) {
                    }
                } while (cursor.moveToNext());

            }
            cursor.close();

            try {
                fWriter.append("</table>");
            } catch (IOException ignored) {
            }
            }

            boolean show3 = prefs.getBoolean(activity.getString(R.string.key_gnrl_dplt) ,true) ;
            // Gated by its own preference when showIt. It lists every affiliate with an amount
            // followed by the currency, a status label and remarks.
            if(!showIt || ( showIt && show3)) {
            try {
                fWriter.append("<table class=\"bbrdo\"><tr>" +
                    "<th>" + activity.getResources().getString(R.string.lbl_20_4_3) + "</th>" +
                    "<th>" + activity.getResources().getString(R.string.lbl_tot_currency).replace(":", "") + "</th>" +
                    "<th>" + activity.getResources().getString(2131690135).replace(":", "") + "</th>" +
                    "<th>" + activity.getResources().getString(R.string.hdr_notes) + "</th>"
                    + "</tr>");
            } catch (IOException ignored) {
            }

            String tblName = res.getString(R.string.tbl_rsrc_affiliates);

            String[] columns = new String[]{
                res.getString(R.string.key_rsrc_aliases)
                , res.getString(R.string.key_a_v_btl_name)
                , res.getString(R.string.key_a_v_public)
                , res.getString(R.string.key_a_v_key)
                , res.getString(2131689929)
                , res.getString(R.string.key_a_v_remarks)
            };
            Cursor cursor = dbHelper.getReadableDatabase().query(tblName, columns, null, null, null, null, null, null);

            // The currency symbol is cut from the stored setting the same way as in
            // writeSummaryRow: trimmed first, then only the text before the first comma or space
            // is kept, with a leading space.
            String currency = " " + storage.getValue(res.getString(R.string.key_rstng_currency)).trim().split("[,\\ ]")[0] ;

            // This section alone tests the cursor for null before reading it.
            if (cursor != null && cursor.moveToFirst()) {
                Long rscrcIndx = new Long(0);
                do {
                    try {
                        // The status cell passes the public and key columns to statusLabel, which
                        // turns those codes into a localized label.
                        fWriter.append("<tr>" +
                                "<td id=\"cgrpnm\">" + htmlText(cursor.getString(cursor.getColumnIndex(columns[0]))) + "</td>" +
                                "<td>" + htmlText(cursor.getString(cursor.getColumnIndex(columns[1]))) + currency
                                + "</td><td>" +
                                statusLabel(activity,
                                    cursor.getInt(cursor.getColumnIndex(columns[2]))
                                    , cursor.getInt(cursor.getColumnIndex(columns[3])))
                                + "</td><td>" + htmlLines(cursor.getString(cursor.getColumnIndex(columns[5]))) + "</td>"
                                + "</tr>");
                    } catch (Exception ignored) {
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }

            try {
                fWriter.append("</table>");
            } catch (IOException ignored) {
            }
            }

            boolean show4 = prefs.getBoolean(activity.getString(R.string.key_gnrl_cust) ,true) ;
            // Gated by its own preference when showIt. It lists every record of the table named by
            // a numeric resource id, using six columns read through resource-named keys.
            if(!showIt || ( showIt && show4)) {
            try {
                fWriter.append("<table class=\"bbrdo\"><tr>" +
                    "<th>" + res.getString(2131690203) + "</th>" +
                    "<th>" + res.getString(R.string.lbl_Identity_Card) + "</th>" +
                    "<th>" + res.getString(R.string.hd_id_crd_col) + "<br>" + res.getString(R.string.lbl_d_mail) + "</th>" +
                    "<th>" + res.getString(R.string.hdr_notes) + "</th>" +
                    "</tr>");
            } catch (IOException ignored) {
            }
            String tblName = res.getString(2131689806);
            String[] columns = new String[]{
                res.getString(2131689831),
                res.getString(2131689828),
                res.getString(2131689827),
                res.getString(2131689832),
                res.getString(2131689825),
                res.getString(2131689829),
            };
            Cursor cursor = dbHelper.getReadableDatabase().query(tblName, columns, null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    try {
                        fWriter.append("<tr>" +
                                "<td id=\"cgrpnm\">"
                                + htmlText(cursor.getString(cursor.getColumnIndex(columns[0])))
                                + " "
                                + htmlText(cursor.getString(cursor.getColumnIndex(columns[1])))
                                + "</td>" +
                                "<td id=\"cgrpnm\">" + htmlText(cursor.getString(cursor.getColumnIndex(columns[2]))) + "</td>" +
                                "<td>" + htmlText(cursor.getString(cursor.getColumnIndex(columns[3]))) + "<br>"
                                + htmlText(cursor.getString(cursor.getColumnIndex(columns[4])))
                                + "</td><td>" + htmlLines(cursor.getString(cursor.getColumnIndex(columns[5]))) + "</td>"
                                + "</tr>");
                    } catch (Exception ignored) {
                    }
                } while (cursor.moveToNext());

            }
            cursor.close();

            try {
                fWriter.append("</table>");
            } catch (IOException ignored) {
            }
            }

            boolean show5 = prefs.getBoolean(activity.getString(2131689602) ,true) ;
            // Gated by its own preference when showIt. It lists every person card with name, card
            // id and e-mail, phone, and notes. Phone and notes both go through htmlLines.
            if(!showIt || ( showIt && show5)) {
            try {
                fWriter.append("<table class=\"bbrdo\"><tr>" +
                    "<th>" + res.getString(2131690161) + "</th>" +
                    "<th>" + res.getString(R.string.hd_id_crd_col) + "<br>" + res.getString(R.string.lbl_d_mail) + "</th>" +
                    "<th>" + res.getString(R.string.hdr_phone) + "</th>" +
                    "<th>" + res.getString(R.string.hdr_notes) + "</th>" +
                    "</tr>");
            } catch (IOException ignored) {
            }
            String tblName = res.getString(R.string.tbl_nm_person_crd);
            String[] columns = new String[]{
                res.getString(R.string._name),
                res.getString(R.string._srnm),
                res.getString(R.string._crd_id_),
                res.getString(R.string._eml_),
                res.getString(R.string._phn_),
                res.getString(R.string._nts),
            };
            Cursor cursor = dbHelper.getReadableDatabase().query(tblName, columns, null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    try {
                        fWriter.append("<tr>" +
                                "<td id=\"cgrpnm\">"
                                + htmlText(cursor.getString(cursor.getColumnIndex(columns[0])))
                                + " "
                                + htmlText(cursor.getString(cursor.getColumnIndex(columns[1])))
                                + "</td>" +
                                "<td>" + htmlText(cursor.getString(cursor.getColumnIndex(columns[2]))) + "<br>"
                                + htmlText(cursor.getString(cursor.getColumnIndex(columns[3])))
                                + "</td><td>" + htmlLines(cursor.getString(cursor.getColumnIndex(columns[4])))
                                + "</td><td>" + htmlLines(cursor.getString(cursor.getColumnIndex(columns[5]))) + "</td>"
                                + "</tr>");
                    } catch (Exception ignored) {
                    }
                } while (cursor.moveToNext());

            }
            cursor.close();

            try {
                fWriter.append("</table>");
            } catch (IOException ignored) {
            }
            }
            //==========================MAIN TABLE =======================
            writeBookingTable(activity, dbHelper, storage, resourceIndex, startDate, until, fWriter, -1);

            try {
                writeFooter(fWriter, activity);
                fWriter.append("</body></html>");
                fWriter.flush();
                fWriter.close();
            } catch (IOException e) {
            }
            //=========================== show it =========================
            String utilityPath = StorageManager.lookupValue(activity, activity.getResources().getString(R.string.key_utility_path));
            final String htmlPath = utilityPath + File.separator + "HTML";
            FileChooser fileChooser = new FileChooser();
            Uri fileUri = fileChooser.getFileUri(activity, htmlPath, fileName);
            // The file is always written. Only the viewer start depends on showIt, so a background
            // caller can use the returned path on its own.
            if (showIt) {
                Intent viewerIntent = new Intent(activity, ActHtmlViewerCL.class);
                viewerIntent.putExtra("fp", fileUri.toString());
                viewerIntent.putExtra("thx",ThemeHelper.getThemeIndex(activity) );
                viewerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(viewerIntent);
            }
        // The returned path is relative to the storage folder and starts with "/HTML/".
        return  "/HTML/" + fileName;
    }

    /**
     * Builds the timeline report: service rows and a column header drawn by writeResourceRows,
     * booking bars from writeTimelineBars, a footer div placed below the rows, and the booking
     * table placed further down. It returns "/HTML/" plus the file name, or the no-data text after
     * showing the dialog when the file cannot be opened. The caller's cal is changed: its hour is
     * moved to the start hour in mode 0, or to midnight in mode 1, and its minutes and seconds are
     * zeroed.
     */
    public static synchronized String generateTimelineReport(Activity activity, DatabaseHelper dbHelper
            , final StorageManager storage, long resourceIndex, Calendar cal, boolean showIt) {

        ContentValues settings =  StorageManager.readSettings(activity);

        // A blank utility path falls back to the external storage root for writing.
        String storageDirectory = settings.getAsString(activity.getResources().getString(R.string.key_utility_path));
        if (storageDirectory.trim().equals(""))
            storageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The name is "Rpt_YYYYMMDD" plus "_" and the affiliate name with spaces turned into
        // underscores when one affiliate is chosen and named, then ".html".
        String fileName = "Rpt_" + String.format(Locale.getDefault(), "%tY%tm%td",cal,cal,cal) ;
        if(resourceIndex != -1){
            String resourceName = AbsenceQuery.getName(resourceIndex, activity, dbHelper) ;
            if(resourceName != null && !resourceName.isEmpty())
                fileName = fileName +"_"+resourceName.replace(" ", "_");
        }
        fileName = fileName + ".html";
        FileWriter fWriter = null;
        try {
            File storageDir = new File(storageDirectory + "/HTML");
            if (!storageDir.exists())
                storageDir.mkdirs();

            fWriter = new FileWriter(new File(storageDir, fileName));
        } catch (Exception e) {
        }

        // When the file cannot be opened, the no-data dialog is shown and the same no-data text is
        // returned instead of a path.
        if (fWriter == null) {
            HtmlReportWriter.showErrorDialog(activity, false, "");
            return activity.getResources().getString(R.string.msg_Error_No_Data);
        }

        try {
            // The print stylesheet is written ahead of the common template.
            fWriter.append(readRawResource(activity, R.raw.css_prnt));
            fWriter.append(readRawResource(activity, R.raw.css_templt));
        } catch (IOException ignored) {
        }

        // The start hour and view mode are parsed from settings. A non-numeric value throws
        // NumberFormatException, which nothing here catches.
        int timelineStartHour = Integer.parseInt(storage.getValue(activity.getResources().getString(R.string.key_rstng_start_hour)));
        int viewModeIdx = Integer.parseInt(storage.getValue(activity.getString(R.string.key_rstng_view_mode)));
        // Mode 0 lays the day out by hours, so the timeline starts at the configured start hour.
        // In mode 1 the hour is left for writeTimelineBars to reset to midnight.
        if(viewModeIdx == 0) {
            cal.set(Calendar.HOUR_OF_DAY, timelineStartHour);
        }

        // Minutes and seconds are zeroed in every mode, so bars and the booking span start on a
        // whole hour.
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        //========================== labels =========================================================
        int serviceRsrcsCount = HtmlReportWriter.writeResourceRows(cal, activity,  dbHelper, storage, fWriter);
        // writeResourceRows must already have run, because this call looks up each bar's row in
        // rowIds and places it using timelineOriginX. Both were set by that call.
        HtmlReportWriter.writeTimelineBars(serviceRsrcsCount,
                cal, false,  activity, dbHelper, storage, fWriter
                , resourceIndex) ;

        try {
            // Rows are 33 px apart starting at 33, so n rows end at 33·n. The footer sits one row
            // below that and the table three rows below: with 4 rows, 165 px and 231 px.
            final int divTop = 33 * (serviceRsrcsCount + 1) ;
            fWriter.append("<div "
                    + "class=\"lbl\""
                    + " style=\" position: absolute; top: " + divTop
                    + "px; left: " + "20"
                    + "px; text-align: center; color: #000;\">'"
                    + activity.getString(R.string.app_name) + "' "
                    + activity.getResources().getString(R.string.msg_23_3_1)
                    + "</div>");
            //========================MAIN TABLE============================================================
            final long minDate ;
            final long maxDate ;

            minDate = cal.getTimeInMillis() ;
            // The end is the configured number of days after the start, plus one second. int ×
            // long arithmetic keeps the product a long, so a 7-day setting adds 604,800,000 ms
            // plus 1,000 ms.
            maxDate = minDate + (settings.getAsInteger(activity.getString(R.string.key_rstng_duration)) * DateUtils.DAY_IN_MILLIS) + 1000 ;
            final int tableTop = 33 * (serviceRsrcsCount + 3) ;
            // Mode 0 passes a span of one day plus one second from the start hour.
            // writeBookingTable then floors the start to midnight and moves the end to 23:59 of
            // the next day. With a start at 08:00, the table covers that whole day and the
            // following one. Other modes pass the configured span.
            writeBookingTable(activity, dbHelper, storage, resourceIndex
                    , viewModeIdx == 0 ? minDate : minDate
                    , viewModeIdx == 0 ? (minDate + DateUtils.DAY_IN_MILLIS + 1000) : maxDate, fWriter, tableTop);
            fWriter.append("</body></html>");
            fWriter.flush();
            fWriter.close();
        } catch (IOException e) {
        }
        //=========================== show it =========================
        String utilityPath = StorageManager.lookupValue(activity, activity.getResources().getString(R.string.key_utility_path));
        final String htmlPath = utilityPath + File.separator + "HTML";
        FileChooser fileChooser = new FileChooser();
        Uri fileUri = fileChooser.getFileUri(activity, htmlPath, fileName);
        // The viewer is started only when showIt is true. The returned path does not depend on it.
        if(showIt) {
            Intent viewerIntent = new Intent(activity, ActHtmlViewerCL.class);
            viewerIntent.putExtra("thx",ThemeHelper.getThemeIndex(activity) );
            viewerIntent.putExtra("fp", fileUri.toString());
            viewerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            viewerIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(viewerIntent);
        }
        return "/HTML/" + fileName;
    }

    /**
     * Writes the report for one service, given by index, or for all services when the service
     * lookup fails. It shows a header with the service label and span, then each booking in the
     * span with its color group, persons, agents, price and notes, and totals. The file name and
     * folder come from the caller, and the viewer is opened at the end.
     */
    public static void exportDateRangeReport(Activity activity, DatabaseHelper dbHelper
            , long index, Calendar startDate, Calendar endDate
            , String storageDirectory
            , final String fileName) {

        Resources res = activity.getResources() ;
        FileWriter fWriter = null;
        try {
            File storageDir = new File(storageDirectory + "/HTML");
            if (!storageDir.exists())
                storageDir.mkdirs();

            fWriter = new FileWriter(new File(storageDir, fileName));
        } catch (Exception e) {
        }

        if (fWriter == null) {
            HtmlReportWriter.showErrorDialog(activity, false, "");
            return;
        }

        try {
            fWriter.append(readRawResource(activity, R.raw.css_templt));
        } catch (IOException ignored) {
        }

        // A missing or empty service record sets index to −9999. From here on that value means "no
        // single service": the service column is added and each row must have a service name.
        ContentValues record = ServiceQuery.getService(index, activity, dbHelper);
        String serviceLabel =  activity.getResources().getString(2131690096);
        if(record == null || record.size() == 0) {
            index = -9999 ;
        } else {
            serviceLabel = record.getAsString(res.getString(R.string.key_s_service_));
            record.getAsString(res.getString(R.string.key_s_description));
        }
        try {
            fWriter.append("<table class=\"bbrdo\">"
                + "<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.lbl_26_1_1) + ":</i></td>"
                + "<td><b>" + htmlText(serviceLabel) + "</b></td></tr>"
                + "<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.hdr_notes) + ":</i></td>"
                + "<td>" + "" + "</td></tr>"
                + "<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.lbl_26_1_2_3) + ":</i></td>"
                + "<td id=\"nowrp\"><b>" + String.format(Locale.getDefault(), "%te %tb %tY" , startDate,startDate,startDate) +
                "&nbsp; .... &nbsp;" + String.format(Locale.getDefault(), "%te %tb %tY", endDate, endDate, endDate) + "</b></td></tr>"
                + "</table><p>");
        } catch (IOException ignored) {
        }
        // index is passed as the query's service argument, so the filtering by service happens in
        // the query. The loop below only checks overlap with the span.
        ArrayList<AbsenceEntry> bookingList = AppointmentQuery.queryAppointments(true, -9999,index, activity, dbHelper,
                startDate.getTimeInMillis(), endDate.getTimeInMillis(),activity.getResources().getInteger(R.integer.type_appntmnt));
        if (bookingList == null) {
            bookingList = new ArrayList<AbsenceEntry>();
        }

        final Calendar calBookingFrom = Calendar.getInstance();
        final Calendar calBookingUntil = Calendar.getInstance();
        try {
            // The header has a service column only when index is −9999, giving ten columns in that
            // case and nine otherwise.
            fWriter.append("<table class=\"bbrdo\"><tr>" +
                "<th>" + activity.getResources().getString(R.string.lbl_26_1_0_) + "</th>" +
                "<th>" + activity.getResources().getString(R.string.lbl_period) + "</th>"
            );
                // This header cell and the matching row cell both test index == −9999, so they
                // appear together or not at all.
                if(index == -9999)
                    fWriter.append("<th>" + activity.getResources().getString(R.string.lbl_26_1_1) + "</th>");

                fWriter.append(
                "<th>" + activity.getResources().getString(R.string.lbl_26_1_3) + "</th>"+
                "<th>" + activity.getResources().getString(R.string.lbl_20_3_2_) + "</th>"+
                "<th>" + activity.getResources().getString(R.string.lbl_resource) + "</th>"+
                "<th>" + activity.getResources().getString(R.string.lbl_Persons) + "</th>"+
                "<th>" + activity.getResources().getString(R.string.hdr_tmst_staff) + "</th>"+
                "<th>" + activity.getString(R.string.lbl_price) + "</th>"+
                "<th>" + activity.getResources().getString(R.string.hdr_notes) + "</th>"+
                "</tr>");
        } catch (IOException e) {
        }
        final HashMap<Long, String> aliasArray = AbsenceQuery.getNameMap( activity, dbHelper) ;
        final HashMap<Long, String> servicesArray = ServiceQuery.getNameMap(activity, dbHelper);

        ContentValues cv = new ContentValues();
        double moneyTotal = 0.0 ;
        double moneyDiscount = 0.0 ;
        for (AbsenceEntry entry : bookingList) {
            final long duration = entry.getValues().getAsLong(activity.getString(R.string.key_rsrvtn_duration));
            calBookingFrom.setTimeInMillis(entry.getValues().getAsLong(res.getString(R.string.key_rsrvtn_reservation_date)));
            calBookingUntil.setTimeInMillis(entry.getValues().getAsLong(res.getString(R.string.key_rsrvtn_reservation_date))
                                                            + duration);
            boolean endsAfterStart = calBookingUntil.getTimeInMillis() >= startDate.getTimeInMillis();
            boolean startsBeforeEnd = calBookingFrom.getTimeInMillis() <= endDate.getTimeInMillis();
            if (endsAfterStart && startsBeforeEnd ) {
                final String fromTo = DateFormatter.formatDateTime(activity, calBookingFrom)
                        + "  ...<br>&nbsp;&nbsp;&nbsp;"
                        + DateFormatter.formatDateTime(activity, calBookingUntil);
                final String durationTxt = DateFormatter.formatDuration(activity, duration);
                //==== service ======================
                String serviceName ;
                // For a single service the name column is left out, so serviceName is just a
                // placeholder.
                if(index == -9999) {
                    // With all services, a booking whose service has no name is skipped. With a
                    // single service the name stays empty, because its column is not written.
                    serviceName = servicesArray.get(entry.getValues().getAsLong(res.getString(R.string.key_rsrvtn_service_indx)));
                    if(serviceName == null) {
                        continue;
                    }
                } else{
                    serviceName = "";
                }
                //==== resource=====================================
                String resourceName = aliasArray.get(entry.getValues().getAsLong(res.getString(R.string.key_rsrvtn_affiliate_index)));
                // A booking whose affiliate has no name is skipped and adds nothing to the totals.
                if (resourceName != null) {
                    //================ color =======================================================
                    String groupTxt = "";
                    // The group text is the group name and category name joined, then encoded. It
                    // stays empty when the color group record is missing.
                    ContentValues groupRecord = ColorMapLoader.getRecord(
                        entry.getValues().getAsLong(res.getString(R.string.key_rsrvtn_a_p_indx)), activity, dbHelper);
                    if (groupRecord != null) {
                        groupTxt = htmlText(groupRecord.getAsString(activity.getString(R.string.key_rsrc_grp_name))
                                + groupRecord.getAsString(activity.getString(R.string.key_grp_cat_name)));
                    }
                    //==== guest names ======================
                    int nAdults = entry.getValues().getAsInteger(activity.getString(R.string.key_rsrvtn_n_adults));
                    int nKids = entry.getValues().getAsInteger(activity.getString(R.string.key_rsrvtn_n_children));
                    String personsTxt = "";
                    // Head counts come first: "<adult label> n", then "  /  " and "<child label>
                    // m" when both exist, then a newline before the names.
                    if (nAdults > 0)
                        personsTxt = activity.getString(R.string.lbl_resource_type_adult) + " " + nAdults;
                    if (nKids > 0) {
                        if (!personsTxt.isEmpty()) personsTxt = personsTxt + "  /  ";
                        personsTxt = personsTxt + activity.getString(R.string.lbl_1_0_2) + " " + nKids;
                    }
                    if (!personsTxt.isEmpty()) personsTxt = personsTxt + "\n";
                    ArrayList<Long> personIds = AppointmentQuery.parseIds(
                    entry.getValues().getAsString(res.getString(R.string.key_rsrvtn_person_idcs)));
                    // Each person id is looked up as a customer card, and missing cards are
                    // skipped. The first name and a space are added only when the first name is
                    // non-empty.
                    for(Long id : personIds) {
                        final ContentValues customer = AppointmentNotifier.getCustomer(id, activity, dbHelper);
                        if(customer == null) {
                            continue;
                        }
                        if(personsTxt.length() > 0)
                            personsTxt = personsTxt + ",<br>" ;
                        if(customer.getAsString(res.getString(R.string._name)).length() > 0)
                            personsTxt = personsTxt + htmlText(customer.get(res.getString(R.string._name)))+ " " ;
                        personsTxt = personsTxt + htmlText(customer.get(res.getString(R.string._srnm)));
                    }
                    //================ resource Affiliates ==================================
                    String agentNames = AppointmentQuery.getAgentNames(entry.getId(),
                        entry.getValues().getAsString(activity.getString(R.string.key_rsrvtn_agents_idcs))
                        , activity, dbHelper) ;
                    //==== price ======================
                    ContentValues priceSummary = AppointmentQuery.getPriceSummary(entry.getId(), activity, dbHelper);
                    String priceTxt = priceSummary.getAsString("txt") ;
                    moneyTotal = moneyTotal +  priceSummary.getAsDouble("tot");
                    moneyDiscount = moneyDiscount +  priceSummary.getAsDouble("dsc");

                    try {
                        fWriter.append("<tr>" +
                            "<td id=\"cdt1\">" + fromTo + "</td>" +
                                "<td id=\"c2\">" + durationTxt + "</td>"
                        );
                        // The service cell is written only in all-services mode, matching the
                        // header.
                        if(index == -9999) {
                            fWriter.append(
                            "<td id=\"cdt1\">" + htmlText(serviceName) + "</td>"
                            );
                        }
                        fWriter.append("<td id=\"cdt1\">" + htmlText(resourceName) + "</td>");
                        fWriter.append(
                                "<td id=\"cdt1\">" + groupTxt + "</td>"+
                                "<td>" + htmlText(entry.getValues().getAsString(res.getString(R.string.key_rsrvtn_room_indx))) + "</td>"+
                                "<td id=\"cdt1\">" + personsTxt + "</td>"+
                                "<td>" + agentNames.replace("\n", "<br>") + "</td>"+
                                "<td id=\"cdt1\">" + priceTxt.replace("\n", "<br>")
                                + "</td><td>" + htmlLines(entry.getValues().getAsString(res.getString(R.string.key_rsrvtn_description)))
                                + "<br>-----<br>"
                                + htmlLines(entry.getValues().getAsString(res.getString(R.string.key_rsrvtn_description_b)))
                                + "</td></tr>");
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        // The all-services table passes 9 columns, giving 6 empty cells. A single-service table
        // passes 8, giving 5 empty cells.
        if(index == -9999) {
            writeSummaryRow(activity, fWriter, moneyTotal, moneyDiscount, 9);
        } else {
            writeSummaryRow(activity, fWriter, moneyTotal, moneyDiscount, 8);
        }

        try {
            fWriter.append("</table>");
            writeFooter(fWriter, activity);
            fWriter.append("</body></html>");
            fWriter.flush();
            fWriter.close();
        } catch (IOException e) {
        }
        //=========================== show it =========================
        String utilityPath = StorageManager.lookupValue(activity, activity.getResources().getString(R.string.key_utility_path));
        final String htmlPath = utilityPath + File.separator + "HTML";
        FileChooser fileChooser = new FileChooser();
        Uri fileUri = fileChooser.getFileUri(activity, htmlPath, fileName);
        Intent viewerIntent = new Intent(activity, ActHtmlViewerCL.class);
        viewerIntent.putExtra("fp", fileUri.toString());
        viewerIntent.putExtra("thx",ThemeHelper.getThemeIndex(activity) );
        viewerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        viewerIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(viewerIntent);
    }

    /**
     * Writes the to-do report for the tasks in taskList. Only tasks due by endDate and not done are
     * kept. appntFilter 2 keeps only tasks without a reservation, 1 only tasks with one. The file
     * name is fixed, so each export replaces the previous file.
     */
    public static void exportToDoReport(ArrayList<ScheduleEntry>  taskList
        , int appntFilter, int tDoFilter, int reminderFilter
        , long endDate, Activity activity, DatabaseHelper dbHelper) {

        new StorageManager(activity);
        ContentValues settings =  StorageManager.readSettings(activity);
        final Resources res = activity.getResources();
        // The name comes from a fixed resource, so each export overwrites the last to-do file in
        // the same folder.
        final String fileName = activity.getString(R.string.fl_todo_nm);

        // A blank utility path falls back to the external storage root for writing.
        String storageDirectory = settings.getAsString(activity.getString(R.string.key_utility_path));
        if (storageDirectory.trim().equals(""))
            storageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();

        FileWriter fWriter = null;
        try {
            File storageDir = new File(storageDirectory + "/HTML");
            if (!storageDir.exists())
                storageDir.mkdirs();

            fWriter = new FileWriter(new File(storageDir, fileName));
        } catch (Exception e) {
        }

        if (fWriter == null) {
            showErrorDialog(activity, false, "");
            return;
        }

        try {
            fWriter.append(readRawResource(activity, R.raw.css_templt));
        } catch (IOException ignored) {
        }
        final long from ;
        final long until;
        final Calendar today = Calendar.getInstance();
        try {
            // The header shows today's date, with the abbreviated month, and the label for
            // tDoFilter.
            fWriter.append("<table class=\"bbrdo\"><tr><td id=\"c1\"><i>"
                + res.getString(R.string.lbl_26_1_2_3) + "</i></td>"
                + "<td><b>" + String.format(Locale.getDefault(), "%te %tb %tY",  today,today,today) + "</b></td></tr>"
                + "<tr><td>" + activity.getResources().getString(R.string.hdr_ces_inv_filter) + "</td>"
                + "<td>" + ToDoTasksActivity.getFilterLabel(tDoFilter,activity)
                + "</table><p>");
        } catch (IOException ignored) {
        }

        try {
            fWriter.append("<table class=\"bbrdo\"><tr>" +
                "<th>" + res.getString(2131690193) + "</th>") ;
                      // The two extra header cells appear only when appntFilter is not 2. Each row
                      // writes its two extra cells under the same test, so columns stay aligned.
                      if(appntFilter != 2)
                        fWriter.append("<th>" + res.getString(R.string.project_z_lbl_due) + "</th>"
                        + "<th>" + res.getString(R.string.lbl_26_1_3) + "</th>");
                fWriter.append("<th>" + res.getString(R.string.lbl_resource) + "</th>"
                + "<th>" + res.getString(R.string.hdr_notes) + "</th>"
                + "<th>" + res.getString(2131690354) + "</th>"+
                "</tr>");
        } catch (IOException ignored) {
        }
        // dueCal is reused for every task and moved day by day to find its offset. dayCal only
        // sets the from and until bounds.
        final Calendar dueCal = Calendar.getInstance();
        final Calendar dayCal = Calendar.getInstance();
        // from is yesterday at 23:59:59 and until is today at 23:59:59, so "today" means after from
        // and up to until.
        dayCal.add(Calendar.DAY_OF_MONTH,-1);
        dayCal.set(Calendar.HOUR_OF_DAY, 23);
        dayCal.set(Calendar.MINUTE, 59);
        dayCal.set(Calendar.SECOND, 59);
        from  =  dayCal.getTimeInMillis() ;
        dayCal.add(Calendar.DAY_OF_MONTH,+1);
        until  =  dayCal.getTimeInMillis() ;

        // Service names by id fill the service cell of tasks linked to a reservation.
        final HashMap<Long, String> servicesArray = ServiceQuery.getNameMap(activity, dbHelper);
        // Color group names by id are passed to TaskListAdapter.buildAssigneeLabel for tasks
        // linked to a reservation.
        final HashMap<Long, String> personsArray = ColorMapLoader.getNameMap(activity, dbHelper);

        ContentValues reservation = null ;
        // Tasks are written in list order. Each one is reloaded from the database by id, and a
        // missing or empty record is skipped.
        for(int kk=0; kk < taskList.size() ; kk++){
            String dayLabel = "";
            String timeTxt = "";
            int dayOffset ;
            final ContentValues entry = TaskDao.getTask(taskList.get(kk).getId(), activity, dbHelper);
            if (entry == null || entry.size() == 0) {
                continue;
            }
            // A task linked to a reservation, with an index other than −1, is skipped when that
            // reservation no longer exists.
            if(entry.getAsLong(activity.getString(R.string._rsrvtn_index))
                != -1) {
                reservation = AppointmentQuery.getById(entry.getAsLong(activity.getString(R.string._rsrvtn_index))
                    , activity, dbHelper) ;
                if(reservation == null) {
                    continue ;
                }
            }
            //======== tasks - reservations =================
            if(!((entry.getAsLong(activity.getString(R.string.key_t_due_date))<=endDate)
                && ((appntFilter != 2) || (entry.getAsLong(activity.getString(R.string._rsrvtn_index))==-1))
                && ((appntFilter != 1) || (entry.getAsLong(activity.getString(R.string._rsrvtn_index))!=-1))
                && (entry.getAsInteger(activity.getString(R.string.key_t_done)) != 1)))
            {
                // A task is written only when it is due by endDate, passes the reservation filter
                // and is not done. With appntFilter 1, a task whose reservation index is −1 fails
                // the test and is skipped. With appntFilter 2, a linked task is skipped.
                continue;
            }
            // The time text is taken before dueCal is moved, so it shows the real due hour and
            // minute.
            dueCal.setTimeInMillis(entry.getAsLong(activity.getString(R.string.key_t_due_date)));
            timeTxt = DateFormatter.formatHourMinute(activity, dueCal.get(Calendar.HOUR_OF_DAY), dueCal.get(Calendar.MINUTE));
            //================= time slot ===========================
            if (dueCal.getTimeInMillis() > until) {
                // Steps a task due after today's end back one day at a time, counting each step. A
                // task due tomorrow at 10:00 needs one step, to today at 10:00, giving +1.
                dayOffset = 0;
                while (dueCal.getTimeInMillis() > until) {
                    dueCal.add(Calendar.DAY_OF_MONTH, -1);
                    dayOffset++;
                    // After more than 5370 steps the search stops, and the task is skipped rather
                    // than written with a partial offset.
                    if (dayOffset > 5370) break;
                }
                if (dayOffset > 5370) {
                    continue;
                }
            } else if (dueCal.getTimeInMillis() < from) {
                // Steps a task due before today forward and counts negatively. A task due two days
                // ago at 09:00 reaches yesterday 09:00 (−1), still before from, then today 09:00
                // (−2), giving −2.
                dayOffset = 0;
                while (dueCal.getTimeInMillis() < from) {
                    dueCal.add(Calendar.DAY_OF_MONTH, +1);
                    dayOffset--;
                    if (dayOffset < -5370) break;
                }
                if (dayOffset < -5370) {
                    continue;
                }
            } else {
                dayOffset = 0;
            }
            //========== date =======================
            dayLabel = dayLabel + (dayOffset == 0 ? ("" + "&nbsp;") : dayOffset < 0 ? ("" + dayOffset)
                : (dayOffset > 0 ? (""+"+" + dayOffset) : "")) + "&nbsp;&nbsp;" ;
            // The prefix is a non-breaking space for offset 0, the signed number otherwise ("−2",
            // "+3"), then two spaces. Offsets 0, +1 and −1 also get the today, tomorrow or
            // yesterday word, with today in bold.
            if (dayOffset == 0) {
                dayLabel = dayLabel + "<b>" + activity.getString(R.string.lbl_today) + "</b>";
            } else if (dayOffset == 1) {
                dayLabel = dayLabel + activity.getString(R.string.lbl_tomorr)  ;
            } else if (dayOffset == -1) {
                dayLabel = dayLabel + activity.getString(R.string.lbl_yesterd)  ;
            }

            String title ;
            // The reservation is fetched again for the title. A missing reservation skips the
            // task, so the later branch always reads the record loaded here.
            if (entry.getAsLong(activity.getString(R.string._rsrvtn_index)) != -1) {
                reservation = AppointmentQuery.getById(entry.getAsLong(activity.getString(R.string._rsrvtn_index))
                    , activity, dbHelper) ;
                if(reservation == null) {
                    continue ;
                }
                // The title combines the color group name, the room-index field and the person
                // ids, through TaskListAdapter.buildAssigneeLabel.
                title = TaskListAdapter.buildAssigneeLabel(activity, dbHelper,
                        personsArray.get(reservation.getAsLong(activity.getString(R.string.key_rsrvtn_a_p_indx))),
                        reservation.getAsString(activity.getString(R.string.key_rsrvtn_room_indx)),
                        reservation.getAsString(activity.getString(R.string.key_rsrvtn_person_idcs)));
            } else {
                // Plain tasks get an HTML-encoded title. Reservation titles come from
                // TaskListAdapter.buildAssigneeLabel and are written as returned.
                title = htmlText(entry.getAsString(activity.getString(2131689948)));
            }
            String serviceName ;
            String resourceName ;
            String description ;
            String notes ;
            // A task linked to a reservation takes its service, affiliate and both descriptions
            // from the reservation. A plain task takes description and notes from its own record,
            // with empty service and resource.
            if (entry.getAsLong(activity.getString(R.string._rsrvtn_index)) != -1) {
                serviceName = servicesArray.get(reservation.getAsLong(activity.getString(R.string.key_rsrvtn_service_indx)));
                resourceName = AbsenceQuery.getName(reservation.getAsLong(activity.getString(R.string.key_rsrvtn_affiliate_index)), activity, dbHelper);
                description = reservation.getAsString(activity.getString(R.string.key_rsrvtn_description));
                notes = reservation.getAsString(activity.getString(R.string.key_rsrvtn_description_b));
            } else {
                description = entry.getAsString(activity.getString(R.string.key_t_description));
                notes = entry.getAsString(activity.getString(R.string.key_t_notes));
                serviceName = "";
                resourceName = "";
            }

            try {
                // The first cell shows the day label, "@" and the due time. Service and resource
                // cells follow only when appntFilter is not 2, then the title, description and
                // notes.
                fWriter.append(new StringBuilder().append("<tr><td id=\"cgrpnm\">")
                    .append(dayLabel).append("&nbsp;&nbsp;@&nbsp;").append(timeTxt).append("</td>").toString());
                if (appntFilter != 2){
                  fWriter.append("<td>" + htmlText(serviceName) + "</td><td>" + htmlText(resourceName) + "</td>");
                }
                fWriter.append("<td>" + title + "</td>"
                      + "<td>" + htmlLines(description) + "</td>"
                      + "<td>" + htmlLines(notes) + "</td></tr>"
                );
            } catch (Exception ignored) {
            }
        }
        try {
            fWriter.append("</table>");
            writeFooter(fWriter, activity);
            fWriter.append("</body></html>");
            fWriter.flush();
            fWriter.close();
        } catch (IOException e) {
        }
        //=========================== show it =========================
        String utilityPath = StorageManager.lookupValue(activity, activity.getResources().getString(R.string.key_utility_path));
        final String htmlPath = utilityPath + File.separator + "HTML";
        FileChooser fileChooser = new FileChooser();
        Uri fileUri = fileChooser.getFileUri(activity, htmlPath, fileName);
        Intent viewerIntent = new Intent(activity, ActHtmlViewerCL.class);
        viewerIntent.putExtra("fp", fileUri.toString());
        viewerIntent.putExtra("thx",ThemeHelper.getThemeIndex(activity) );
        viewerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        viewerIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(viewerIntent);
    }

    /**
     * Builds the text shown on a timeline bar from one reservation. It reads the content-mode
     * setting, the color group name, and the reservation's person names joined by ", ". In note
     * mode it returns the room-index field when that is non-empty, otherwise the names, falling
     * back to the group name when there are none. In name mode it returns the names, or the group
     * name when there are none. Any other mode returns the group name.
     */
    private static String getBookingLabel(Activity activity, DatabaseHelper dbHelper, StorageManager storage, long reservationIndex) {
        String names = "";
        String groupName;
        // The content mode is parsed from settings, and a non-numeric value throws
        // NumberFormatException.
        final int contentMode = Integer.parseInt(storage.getValue(activity.getString(R.string.key_rstng_A_content)));
        ContentValues reservation = AppointmentQuery.getById(reservationIndex, activity, dbHelper);
        ContentValues groupRecord = ColorMapLoader.getRecord(reservation.getAsLong(activity.getString(R.string.key_rsrvtn_a_p_indx)), activity, dbHelper);
        if (groupRecord != null) {
            groupName = groupRecord.getAsString(activity.getString(R.string.key_rsrc_grp_name))
                    + groupRecord.getAsString(activity.getString(R.string.key_grp_cat_name));
        } else {
            groupName = "";
        }

        // Each card supplies the first name, followed by a space and the surname only when both
        // are non-empty. Missing or empty cards are skipped.
        ArrayList<Long> personIds = AppointmentQuery.parseIds(reservation.getAsString(activity.getString(R.string.key_rsrvtn_person_idcs)));
        for (Long id : personIds) {
            ContentValues card = AppointmentNotifier.getCustomer(id, activity, dbHelper);
            if (card == null || card.size() == 0) {
                continue;
            }
            String personName = card.getAsString(activity.getString(R.string._name));
            if(!personName.isEmpty() && !card.getAsString(activity.getString(R.string._srnm)).isEmpty())
                personName = personName + " " + card.getAsString(activity.getString(R.string._srnm));
            if(!names.isEmpty())
                names = names + ", " ;
            names = names + personName ;
        }
        // In note mode a non-empty room-index text wins over everything else. Only when it and the
        // names are both empty does the group name come back.
        if (contentMode == activity.getResources().getInteger(R.integer.nm_a_cmnt_note)) {
            String notes = reservation.getAsString(activity.getString(R.string.key_rsrvtn_room_indx));
            if (notes.length() != 0) {
                return notes;
            }
            if (names.length() == 0) {
                return groupName;
            }
        } else if (contentMode != activity.getResources().getInteger(R.integer.nm_a_cmnt_name) || names.length() == 0) {
            // Modes other than the note and name modes always label the bar with the color group
            // name.
            return groupName;
        }
        return names;
    }

    /**
     * Refills slots 1 to 15 of rowColors from color resources as "#rrggbb" strings. Slot 0 is left
     * unchanged.
     */
    private static void loadColorPalette(Context activity){
        int slot;
        int resourceId ;
        // The loop covers slots 1 to 15, and each of those has its own case in the switch.
        for (slot = 1; slot < HtmlReportWriter.rowColors.length; slot++) {
            switch (slot) {
                case 1:
                    resourceId = R.color.lghnmnt;
                    break;
                case 2:
                    resourceId = R.color.blt;
                    break;
                case 3:
                    resourceId = R.color.gt;
                    break;
                case 4:
                    resourceId = R.color.wcr2l;
                    break;
                case 5:
                    resourceId = R.color.vrdr;
                    break;
                case 6:
                    resourceId = R.color.ngnmnt;
                    break;
                case 7:
                    resourceId = R.color.kmrce;
                    break;
                case 8:
                    resourceId = R.color.dpbea;
                    break;
                case 9:
                    resourceId = R.color.uclypts;
                    break;
                case 10:
                    resourceId = R.color.nclyp09;
                    break;
                case 11:
                    resourceId = R.color.YellowStd;
                    break;
                case 12:
                    resourceId = R.color.edubs;
                    break;
                case 13:
                    resourceId = R.color.rmtgrnts;
                    break;
                case 14:
                    resourceId = R.color.splyk;
                    break;
                case 15:
                    resourceId = R.color.iicklb;
                    break;
                default:
                    resourceId = -1;
            }
            // ContextCompat.getColor returns an ARGB int. "%x" prints an opaque color as eight hex
            // digits, so 0xFF336699 gives "ff336699".
            HtmlReportWriter.rowColors[slot] = String.format("%x", ContextCompat.getColor(activity, resourceId));
            // drop the alpha byte
            if (HtmlReportWriter.rowColors[slot].length() > 6)
                HtmlReportWriter.rowColors[slot] = HtmlReportWriter.rowColors[slot].substring(2, HtmlReportWriter.rowColors[slot].length());
            // After the alpha pair is removed, "#" is added, so the example above ends as
            // "#336699".
            HtmlReportWriter.rowColors[slot] = "#" + HtmlReportWriter.rowColors[slot];
        }
    }

    /**
     * Draws the timeline's left side and header. For each public service it draws a colored 30-px
     * label block and a thin gray line across the timeline, placed in rows 33 px apart from top
     * 33, and records the service id in rowIds. It then draws up to 35 column headers at top 0. It
     * also sets labelHalfWidth and timelineOriginX for writeTimelineBars. It returns the number of
     * rows drawn, or −1 when no service list is available, in which case rowIds is left unchanged.
     */
    public static int writeResourceRows(Calendar calendar, Activity activity,
                                      DatabaseHelper dbHelper, StorageManager storage,
                                      FileWriter fWriter){

        // Start hour, end hour, duration and view mode are parsed from settings. Any non-numeric
        // value throws NumberFormatException here.
        int timelineStartHour = Integer.parseInt(storage.getValue(activity.getResources().getString(R.string.key_rstng_start_hour)));
        int timelineEndHour = Integer.parseInt(storage.getValue(activity.getResources().getString(R.string.key_rstng_end_hour)));
        int timelineSize = Integer.parseInt(storage.getValue(activity.getResources().getString(R.string.key_rstng_duration)));
        int viewModeIdx = Integer.parseInt(storage.getValue(activity.getString(R.string.key_rstng_view_mode)));
        // In mode 0 the columns are hours from the start to the end hour, so hours 8 to 18 give 10
        // columns. Otherwise the configured duration gives the number of day columns.
        if(viewModeIdx == 0) {
            timelineSize = timelineEndHour - timelineStartHour ;
        }

        final Calendar calTmp = Calendar.getInstance();
        ArrayList<AbsenceEntry> serviceRsrcList = ServiceQuery.getServices(activity, dbHelper);
        if(serviceRsrcList == null) {
            return -1;
        }
        // A new array replaces the previous one on every call, so a later writeTimelineBars always
        // sees this call's rows.
        rowIds = new long[serviceRsrcList.size()];
        // The longest name is measured over all services, public or not, so a hidden service can
        // widen the label column.
        int maxLabel = 0 ;
        for(AbsenceEntry service : serviceRsrcList)
            if (maxLabel < service.getValues().getAsString(activity.getString(R.string.key_s_service_)).length())
                maxLabel = service.getValues().getAsString(activity.getString(R.string.key_s_service_)).length();

        // Allows 10 px per character plus 10 px. A longest name of 12 characters gives 130 px, a
        // half width of 65 and a timeline origin of 133.
        int labelWidth = 10 * (maxLabel) + 10 ;

        labelHalfWidth = labelWidth / 2;
        timelineOriginX = labelHalfWidth * 2  + 1 + 2;

        // The gray line's left and right borders are each half of columns × 100 plus 3 px. For 10
        // columns that is 503 px each, 1006 px in all.
        int timelineWidth = timelineSize * 100;
        int top = 33 ;
        int rowsAdded = 0 ;
        int rowIndex = 0 ;
            for (AbsenceEntry entry : serviceRsrcList) {
                // Non-public services get no row and no rowIds entry, so their bookings find no
                // row and are not drawn.
                if (entry.getValues().getAsInteger(activity.getString(R.string.key_s_public)) == 0) {
                    continue;
                }
                rowIds[rowIndex] = entry.getId() ;
                rowIndex++ ;
                final String labelColor;
                final String textColor;
                // A stored color of −1 means "none" and gives a light gray block with black text.
                // Otherwise the stored ARGB int is printed as hex and its alpha pair dropped, so
                // 0xFF4488CC becomes "#4488cc".
                if (entry.getValues().getAsInteger(activity.getString(R.string.key_s_color)) != -1) {
                    labelColor = "#" + String.format("%x", entry.getValues().getAsInteger(activity.getString(R.string.key_s_color))).substring(2) ;
                    textColor = "#" + String.format("%x", entry.getValues().getAsInteger(activity.getString(R.string.key_s_text_color))).substring(2) ;
                } else {
                    labelColor = "#eeeeee" ;
                    textColor = "#000000" ;
                }
            // The label block is an empty div drawn only with borders: 15-px top and bottom
            // borders make it 30 px tall, and left and right borders of labelHalfWidth make it
            // labelHalfWidth × 2 wide. The name div placed over it uses the same width and a 30-px
            // line height to center the text.
            try {
                //==========main time line=========================================================
                fWriter.append("<div class=\"hr\""
                    + " style=\"position: absolute; "
                    + " border-top: " + 15 + "px solid "
                    + labelColor
                    + "; border-bottom: " + 15 + "px solid "
                    + labelColor
                    + "; border-left: " + labelHalfWidth + "px solid "
                    + labelColor
                    + "; border-right: " + labelHalfWidth + "px solid "
                    + labelColor + ";"
                    + "top: " + (top) + "px; left: " + 1
                    + "px; \""
                    + "></div>");

                // service label
                fWriter.append("<div class=\"lbl\""
                    + " style=\"position: absolute; "
                    + "top: " + top
                    + "px; left: " + 1
                    + "px; width: " + (labelHalfWidth * 2)
                    + "px; color: " + textColor
                    + "; text-align: center; line-height: " + 30 + "px;\">" +
                    htmlText(entry.getValues().getAsString(activity.getString(R.string.key_s_service_)))
                    + "</div>");

                    // The line sits at top + 32, just under the 30-px block, and starts at the
                    // label width plus 3 px.
                    fWriter.append("<div" //line border
                            + " style=\"position: absolute; "
                            + " border-top: " + (1) + "px solid "
                            + "#eeeeee"
                            + "; border-bottom: " + (1) + "px solid "
                            + "#eeeeee"
                            + "; border-left: " + ((timelineWidth / 2) + 3)  + "px solid "
                            + "#eeeeee"
                            + "; border-right: " + ((timelineWidth / 2) + 3)  + "px solid "
                            + "#eeeeee" + ";"
                            + "top: " + ((top + 32) )
                            + "px; left: " + (labelHalfWidth * 2 + 3)
                            + "px; \""
                            + "></div>");
            } catch (IOException ignored) {
            }
            // The row pitch of 33 px must match writeTimelineBars, which places row kk at (kk + 1)
            // × 33 + 2, and the divTop and tableTop used in generateTimelineReport.
            top = top + 33;
            rowsAdded++ ;
        }
        // day / hour header
        calTmp.setTimeInMillis(calendar.getTimeInMillis());
        // At most 35 header columns are drawn, whatever the configured size.
        for (int kk = 0; kk < timelineSize && kk < 35; kk++) {
            // Each header column is a 100-px block with its left edge 102 px after the previous
            // one, starting at timelineOriginX.
            int colLeft = timelineOriginX + kk * 102;
            String bgColor;
            String txtColor;
            // Sunday columns get a pink block and red text. All other days are light gray with
            // black text.
            if (calTmp.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                bgColor = "#ffdddd";
                txtColor = "#cc0000";
            } else {
                txtColor = "#000";
                bgColor = "#eeeeee";
            }
            try {
                fWriter.append("<div class=\"hr\" style=\"position: absolute;  border-top: 15px solid " + bgColor
                        + "; border-bottom: " + 15 + "px solid " + bgColor
                        + "; border-left: " + 50 + "px solid " + bgColor
                        + "; border-right: " + 50 + "px solid " + bgColor
                        + ";top: " + 0 + "px; left: " + colLeft + "px; \"></div>");
                String dayTxt = String.format(Locale.getDefault(), "%te %tb", calTmp, calTmp);
                // Mode 0 headers show the hour's time. Other modes show the day of month and the
                // abbreviated month.
                if (viewModeIdx == 0) {
                    dayTxt = DateFormatter.formatTime(activity, calTmp);
                }
                fWriter.append("<div class=\"lbl\" style=\"position: absolute; top: 0px; left: " + colLeft
                        + "px; width: " + 100 + "px; line-height: " + 30
                        + "px; text-align: center; color: " + txtColor + "; \">" + dayTxt + "</div>");
            } catch (IOException ignored) {
            }
            // Mode 1 advances one day per column. Any other mode advances one hour.
            if (viewModeIdx == 1) {
                calTmp.add(Calendar.DAY_OF_MONTH, 1);
            } else {
                calTmp.add(Calendar.HOUR_OF_DAY, 1);
            }
        }
        // Only public services are counted, so the return value equals the number of filled rowIds
        // slots.
        return rowsAdded;
    }

    /**
     * Draws one colored bar with a label for each booking in the timeline window. The bar goes on
     * the row of its service, is sized in 101-px units per column and is clipped to the window. It
     * reads rowIds and timelineOriginX, so writeResourceRows must run first. It moves the caller's
     * calendar to midnight in mode 1. rowCount and refreshIt are not read.
     */
    public static void writeTimelineBars(int rowCount,  Calendar calendar,
                                      boolean refreshIt, Activity activity,
                                      DatabaseHelper dbHelper, StorageManager storage
                                      ,FileWriter fWriter
                                      , long resourceIndex) {
        // The palette is reloaded on every call, so the colors follow the current color resources.
        loadColorPalette(activity);

        // The same four settings as in writeResourceRows are parsed, so both methods agree on the
        // column count.
        int timelineStartHour = Integer.parseInt(storage.getValue(activity.getResources().getString(R.string.key_rstng_start_hour)));
        int timelineEndHour = Integer.parseInt(storage.getValue(activity.getResources().getString(R.string.key_rstng_end_hour)));
        int timelineSize = Integer.parseInt(storage.getValue(activity.getResources().getString(R.string.key_rstng_duration)));
        int viewModeIdx = Integer.parseInt(storage.getValue(activity.getString(R.string.key_rstng_view_mode)));
        if(viewModeIdx == 0) {
            timelineSize = timelineEndHour - timelineStartHour ;
        }
        // One column spans a day in mode 1 and an hour in mode 0. Any other mode gets −1.
        long columnMillis = viewModeIdx == 1 ? DateUtils.DAY_IN_MILLIS : viewModeIdx == 0 ? DateUtils.HOUR_IN_MILLIS : -1L;

        final Calendar calTmp = Calendar.getInstance();
        // The window end starts at 23:56:00 on the calendar's day. Mode 1 adds the configured
        // number of days. Mode 0 keeps the same day and sets the hour to the end hour, so hours 8
        // to 18 give a window of 08:00 to 18:56.
        calTmp.setTimeInMillis(calendar.getTimeInMillis()) ;
        calTmp.set(Calendar.HOUR_OF_DAY, 23);
        calTmp.set(Calendar.MINUTE, 59 - 3);
        calTmp.set(Calendar.SECOND, 0);
        // Mode 1 also moves the caller's calendar to hour 0, so the window starts at midnight.
        // generateTimelineReport computes its booking-table start from the calendar after this
        // call.
        if (viewModeIdx == 1) {
            calTmp.add(Calendar.DAY_OF_MONTH, timelineSize);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
        } else {
            calTmp.set(Calendar.HOUR_OF_DAY, timelineEndHour);
        }
        // windowStart and windowEnd bound the reservation query below and also the clipping of each
        // bar.
        final long windowStart = calendar.getTimeInMillis();
        final long windowEnd = calTmp.getTimeInMillis();

        // Only appointments inside the window are loaded. The loop below still checks the
        // affiliate filter, the service row, and the service's and group's public flags.
        ArrayList<AbsenceEntry> bookingList = AppointmentQuery.queryAppointments(true, -9999,-9999,
                activity, dbHelper, windowStart, windowEnd,activity.getResources().getInteger(R.integer.type_appntmnt));

        new ArrayList<AbsenceEntry>() ;
        for (AbsenceEntry  entry : bookingList) {
            // resourceIndex −1 keeps bookings of every affiliate. Any other value keeps only that
            // affiliate's bookings.
            if (resourceIndex != -1 && resourceIndex != entry.getValues().getAsLong(activity.getString(R.string.key_rsrvtn_affiliate_index))) {
                continue;
            }
            // Start, duration and service id come from the booking record. The end is start plus
            // duration.
            final long serviceId = entry.getValues().getAsLong(activity.getString(R.string.key_rsrvtn_service_indx));
            final long bookingStart = entry.getValues().getAsLong(activity.getString(R.string.key_rsrvtn_reservation_date));
            final long duration = entry.getValues().getAsLong(activity.getString(R.string.key_rsrvtn_duration));
            final long dtEnd = bookingStart + duration;
            // Bookings starting after the window end, or ending before its start, are dropped
            // before any pixel math.
            if (bookingStart > calTmp.getTimeInMillis() || dtEnd < calendar.getTimeInMillis()) {
                continue;
            }
            // the bar is shortened by three minutes at each end
            final long barStart = bookingStart + 180000L;
            final long barDuration = duration - 180000L;
            final long barEnd = dtEnd - 180000L;
            float unitMillis = columnMillis;
            // The width is the shortened duration in column units × 101 px, truncated. A 2-hour
            // booking in mode 0 has 7,020,000 ms, so 7,020,000 / 3,600,000 × 101 = 196.95, giving
            // 196 px.
            int barWidth = (int) (barDuration / unitMillis * 101.0F);

            // row of the first matching service
            int top = -1 ;
            // The bar goes on the first row whose id matches its service. A service in rowIds[2]
            // gives a top of 3 × 33 + 2 = 101 px, 2 px below that row's label block.
            for(int kk = 0; kk < rowIds.length ; kk++) {
                if (rowIds[kk] != serviceId)
                    continue;
                top = (kk + 1) * 33 + 2;
                break;
            }
            // A service with no row is not drawn, which covers non-public services and services
            // absent from the last writeResourceRows call.
            if (top == -1) {
                continue;
            }
            // The service record is loaded again to check its public flag, and the booking is
            // skipped when it is missing or flagged 0.
            ContentValues service = ServiceQuery.getService( serviceId, activity, dbHelper);
            if(service == null || service.getAsInteger(activity.getString(R.string.key_s_public)) == 0) {
                continue;
            }
            service.getAsString(activity.getString(R.string.key_s_service_));
            final ContentValues cv = ColorMapLoader.getRecord(entry.getValues().getAsLong(activity.getString(R.string.key_rsrvtn_a_p_indx)), activity, dbHelper);
            if(cv == null || cv.getAsInteger(activity.getString(R.string.key_v_public)) == 0) {
                continue;
            }
            // The bar color is the palette entry indexed by the group's category id. Ids 0 to 15
            // select one of the sixteen colors.
            final String colorX = rowColors[cv.getAsInteger(activity.getString(R.string.key_grp_cat_id))];
            if(cv.size() > 0) {
                cv.getAsString(activity.getString(R.string.key_rsrc_grp_name));
                cv.getAsString(activity.getString(R.string.key_grp_cat_name));
            }
            int originX = timelineOriginX;
            // The left edge is the distance from windowStart in the same 101-px units, plus
            // timelineOriginX. barStart already includes the three-minute inset. A booking starting two
            // hours after windowStart in mode 0 gives 7,380,000 / 3,600,000 × 101 = 207 px past the
            // origin.
            int barLeft = (int) ((barStart - windowStart) / unitMillis * 101.0F) + originX;
            // After the three-minute inset, a bar ending before the window or starting after it is
            // dropped.
            if (barEnd < windowStart || barStart > windowEnd) {
                continue;
            }
            // A booking that covers the whole window gets the full timelineSize × 101 width,
            // pinned to the origin. One that starts before windowStart has the hidden part,
            // (windowStart − barStart) in 101-px units, taken off its width and is also pinned to the
            // origin.
            if (barStart < windowStart && barEnd > windowEnd) {
                barWidth = timelineSize * 101;
                barLeft = originX;
            } else if (barStart < windowStart) {
                // In mode 0, a booking from 07:00 to 09:00 in a window starting at 08:00 has a
                // width of 196 px. The 57 hidden minutes take off 95 px, leaving 101 px, drawn
                // from the origin.
                barWidth -= (int) (((float) windowStart - barStart) / unitMillis * 101.0F);
                barLeft = originX;
            } else if (barEnd > windowEnd) {
                // A booking running past windowEnd gets a width of timelineSize × 101 − barLeft + 50.
                // barLeft here already includes timelineOriginX.
                barWidth = timelineSize * 101 - barLeft + 50;
            }
            Calendar.getInstance().setTimeInMillis(barStart);

            // The label comes from getBookingLabel, which loads the reservation again by id.
            String label = getBookingLabel(activity, dbHelper, storage, entry.getId());
            // Label budget per unit of barDuration: 72,000,000 ms (20 h) in mode 1, 3,000,000 ms
            // (50 min) otherwise. Each whole unit allows 8 characters. A 2-hour booking in mode 0
            // gives 7,020,000 / 3,000,000 = 2 units, so at most 16 characters. A booking shorter
            // than 53 minutes gets 0 units and an empty label.
            final long labelUnitMillis = viewModeIdx == 1 ? 72000000L : 3000000L;
            long labelLength = label.length();
            long labelChars = barDuration / labelUnitMillis;
            // The label is cut to eight characters per whole unit. In mode 1, a 3-day booking has
            // 259,020,000 ms, which is 3 units of 72,000,000 ms, so at most 24 characters are
            // shown.
            if (labelLength > 8L * labelChars)
                label = label.substring(0, (int) labelChars * 8);
            try {
                // The bar is an empty div drawn only with borders. The left and right borders are
                // barWidth / 2 px each, so the width is barWidth, or one pixel less when barWidth is
                // odd. The 15-px top and bottom borders make it 30 px tall.
                fWriter.append("<div class=\"" + ""  + "\""
                    + " style=\"position: absolute; "
                    + "border-top: " + 15 + "px solid "
                    + colorX
                    + "; border-bottom: " + 15 + "px solid "
                    + colorX
                    + "; border-left: " + (barWidth / 2 ) + "px solid "
                    + colorX
                    + "; border-right: " + (barWidth / 2 ) + "px solid "
                    + colorX + ";"
                    + "top: " + top + "px; left: " + barLeft + "px; \""
                    + "></div>");
                // A borderless div with the same top, left and width is placed over the bar. Its
                // 30-px line height centers the encoded white label vertically.
                fWriter.append("<div class=\"" + "lbl"
                    + "\" style=\"position: absolute; "
                    + "border-style: none;"
                    + "top: " + top
                    + "px; left: " + barLeft
                    + "px;width: " + barWidth
                    + "px; "
                    + "line-height: " + 30
                    + "px; color: #ffffff; "
                    + "text-align: center; \">"
                    + htmlText(label)
                    + "</div>");
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reads the raw resource as UTF-8 line by line and adds "\n" after each line, so the result
     * always ends in a newline when the resource has any lines. An IOException returns null in
     * place of text.
     */
    private static String readRawResource(Context context, int resourceId) {
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            InputStream is = context.getResources().openRawResource(resourceId);
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            // readLine removes the line terminators, which is why each one is added back as a
            // plain "\n".
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }
            br.close();
        } catch (IOException e) {
            return null;
        }
        return sb.toString();
    }

    /**
     * Accepts any object, such as a ContentValues.get result, and converts it with String.valueOf
     * before HTML-encoding. "A&B" becomes "A&amp;B".
     */
    private static String htmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Encodes first and then turns newlines into <br>, so the inserted tags are not escaped
     * themselves. "a<b\nc" becomes "a&lt;b<br>c".
     */
    private static String htmlLines(String text) {
        return TextUtils.htmlEncode(text).replace("\n", "<br>");
    }

    /**
     * Turns the codes −9999, −9998, −9997 and −9996 into the lbl_reserved, lbl_arrived,
     * lbl_cancelled and lbl_pending texts. Any other code gives "?".
     */
    static private String statusLabel(Context ctx,int statusCode,int extraCode) {
        String label ;
        switch(statusCode) {
            case -9999 :
                label = ctx.getString(R.string.lbl_reserved) ;
                break;
            case -9998 :
                label = ctx.getString(R.string.lbl_arrived);
                break;
            case -9997 :
                label = ctx.getString(R.string.lbl_cancelled);
                break;
            case -9996 :
                label = ctx.getString(R.string.lbl_pending);
                break;
            default:
                label = "?";
        }
        // An extraCode of −9994 appends " / " and the lbl_absence text in lower case. "?" can get
        // this suffix too.
        if(extraCode == -9994)
            label = label
                    + " / "
                    + ctx.getString(R.string.lbl_absence).toLowerCase();
        return label ;
    }

    /**
     * Does nothing for a null or finishing activity. isWriteError true reports a write error for
     * htmlDir, shown with "/mnt" removed. False shows the no-data message. Java monitors are
     * reentrant, so calls from the synchronized report methods do not block.
     */
    public static synchronized void showErrorDialog(final Activity activity,
                                                    boolean isWriteError,
                                                    String htmlDir) {
        if (activity ==  null ) {
            return;
        }
        if (activity.isFinishing())
            return;

            // One dialog is built for both cases, with the same title and an OK button that only
            // cancels it. Only the message differs.
            final AlertDialog alert = new AlertDialog.Builder(activity).create();
            if (isWriteError) {
                alert.setTitle(activity.getResources().getString( R.string.lbl_26_1_2_3 )) ;
                // The write-error message is followed by a colon, a newline and the folder path
                // with every "/mnt" removed.
                alert.setMessage(activity.getResources().getString(R.string.msg_Error_Writing_File) + ":\n" + htmlDir.replace("/mnt", "") );
                alert.setButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
            } else {
              alert.setTitle(activity.getResources().getString( R.string.lbl_26_1_2_3 )) ;
              alert.setMessage(activity.getResources().getString(R.string.msg_Error_No_Data) );
              alert.setButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
              });
            }

            // Any exception from show is swallowed, so a report method calling this never fails
            // because the dialog could not appear.
            try {
                alert.show();
            } catch (Exception e) {
            }
    }

}
