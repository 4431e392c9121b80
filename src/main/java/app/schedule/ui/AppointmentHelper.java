/*
 * Turns stored appointments into list rows and fills the detail views for one appointment.
 * loadItems queries appointments in a time range. It drops rows that fail the group, employee or
 * user filter, or whose service or employee name is missing from the name maps, and wraps the rest
 * as AppointmentItem values. bindDetails loads one appointment by id and writes its service, name,
 * times, attendance, agents, amounts, text and footer into child views of a given layout, hiding
 * each view whose value is empty. The name and the main text can carry search highlighting built
 * by highlightMatch.
 */
package app.schedule.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import app.absence.AbsenceEntry;
import app.absence.AbsenceQuery;
import app.absence.AppointmentNotifier;
import app.absence.AppointmentQuery;
import app.absence.DatabaseHelper;
import app.absence.DateFormatter;
import app.absence.PriceTableBinder;
import app.absence.ServiceQuery;
import app.absence.ThemeHelper;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import filter.FilterType;

/**
 * Holds no state: each call works only from its arguments and the store, so a fresh instance per
 * call, as AppointmentListAdapter makes, behaves like a shared one.
 */
public class AppointmentHelper
{
	public AppointmentHelper()
	{
	}

	/**
	 * Replaces line breaks with spaces and cuts the text to a window around the first
	 * case-insensitive match of query. When highlight is true and the trimmed query has at least
	 * two characters, every match is also coloured. With maxChars 10 and the first match at index
	 * 12, halfChars is 5, so the text is cut from index 7 and prefixed with "...", which puts the
	 * match at index 8. Anything past 10 characters is then cut and "..." appended. A query that
	 * is not found gives index -1, so no front cut is made.
	 */
	private static SpannableString highlightMatch(Context context, String text, String query, int maxChars, boolean highlight)
	{
	    String cleanedText = text.replace("\n", " ");
	    int index = cleanedText.toLowerCase().indexOf(query.toLowerCase());
		int halfChars = maxChars/2;
		if( index > halfChars )
		{
	        int cutIndex = cleanedText.toLowerCase().indexOf(query.toLowerCase()) - halfChars;
	        cleanedText = "..." + cleanedText.substring(cutIndex);
		}
	    if( cleanedText.length() > maxChars )
	    {
	        cleanedText = cleanedText.substring(0, maxChars) + "...";
	    }

	    SpannableString spannable = new SpannableString(cleanedText);

		// Without highlight the text is returned with no spans, though the newline replacement and
		// windowing above have already been applied.
		if( highlight == false )
		{
			return spannable;
		}

	    String lowerCaseText = cleanedText.toLowerCase();
	    String lowerCaseQuery = query.toLowerCase();

	    // A query shorter than two characters after trimming is never marked.
	    if( query.trim().length() < 2 )
	    {
	    	return spannable;
	    }

	    // Theme indices 4 and above use the second yellow accent instead of the first.
	    int color = ThemeHelper.resolveColor(context, R.attr.ACCENT_YELLOW_COLOR);
	    if( ThemeHelper.getThemeIndex(context) >= 4 )
	    {
		    color = ThemeHelper.resolveColor(context, R.attr.ACCENT_YELLOW2_COLOR);
	    }

	    // Matching runs on the lower-cased copy so case is ignored, while the spans go on the
	    // displayed text at the same offsets.
	    int startIndex = 0;
	    while( startIndex < cleanedText.length() )
	    {
	        // The search resumes one character after each match start, so overlapping hits are all
	        // spanned: "aa" in "aaa" is spanned at 0 and at 1.
	        int matchIndex = lowerCaseText.indexOf(lowerCaseQuery, startIndex);

	        // No further match; setting startIndex to the length ends the loop.
	        if( matchIndex < 0 )
	        {
	        	startIndex = spannable.length();
	            continue;
	        }

	        // Each match gets a fixed background span and the accent foreground span, both
	        // covering query.length() characters from the match.
	        spannable.setSpan(new BackgroundColorSpan(0x33BBBBBB), matchIndex, matchIndex + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        spannable.setSpan(new ForegroundColorSpan(color), matchIndex, matchIndex + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

	        // Move start position past the current match for finding next matches
	        startIndex = matchIndex + 1;
	    }

	    return spannable;
	}

	/**
	 * Loads the appointments between minTime and maxTime as AppointmentItem rows, narrowed by
	 * filterType and filterId, or by filterText for BY_TEXT. It never returns null: an empty
	 * filter text, an unlisted filter type or no matches all give an empty list.
	 */
	public ArrayList loadItems(long filterId, FilterType filterType, Handler msgHandler, Activity activity, DatabaseHelper store, ContentValues dbConstants, long minTime, long maxTime, String filterText)
	{
		ArrayList items = new ArrayList();
		ArrayList loadedList = null;
		// Only BY_SERVICE passes filterId to the query. The user, group and employee filters
		// leave the query unnarrowed, and their rows are filtered one by one in the loop below.
		if( filterType == FilterType.BY_SERVICE )
		{
			// Every branch passes the same time range and the private-flag resource value. Only
			// the third argument differs: filterId here and -9999 in the other branches.
			loadedList = AppointmentQuery.queryAppointments(true, -9999, filterId, activity, store, minTime, maxTime, activity.getResources().getInteger(R.integer.app_ml21_flag_private));
		}
		else if( filterType == FilterType.BY_USER )
		{
			loadedList = AppointmentQuery.queryAppointments(true, -9999, -9999, activity, store, minTime, maxTime, activity.getResources().getInteger(R.integer.app_ml21_flag_private));
		}
		else
		if( filterType == FilterType.BY_GROUP )
		{
			loadedList = AppointmentQuery.queryAppointments(true, -9999, -9999, activity, store, minTime, maxTime, activity.getResources().getInteger(R.integer.app_ml21_flag_private));
		}
		else
		if( filterType == FilterType.BY_EMPLOYEE )
		{
			loadedList = AppointmentQuery.queryAppointments(true, -9999, -9999, activity, store, minTime, maxTime, activity.getResources().getInteger(R.integer.app_ml21_flag_private));
		}
		else
		if( filterType == FilterType.BY_TEXT )
		{
			if( filterText == null || filterText.isEmpty() )
			{
				return items;
			}
			
			// Each % and _ in the search text gets a backslash before it, so "5%_a" reaches the
			// search as "5\%\_a".
			filterText = filterText.replace("%", "\\%");
			filterText = filterText.replace("_", "\\_");
			loadedList = AppointmentQuery.searchAppointments(true, activity, store, minTime, maxTime, filterText);
		}
	    

	    // A null or empty result skips the name-map loading entirely.
	    if( loadedList != null && loadedList.size() > 0 )
	    {
			Calendar cal  = Calendar.getInstance();

			// Both maps are loaded once per call and then looked up by each row's service and
			// employee ids.
			HashMap servMap = ServiceQuery.getNameMap(activity, store);
			HashMap empMap = AbsenceQuery.getNameMap(activity, store);
		    
	        for (Iterator itr = loadedList.iterator(); itr.hasNext();)
	        {
	        	AbsenceEntry appointment = (AbsenceEntry) itr.next();
	        	
				// group is read for every row, not just for BY_GROUP, because it also picks the
				// row's icon below.
				int group = appointment.getValues().getAsInteger(activity.getString(R.string.appointment_group));
				// BY_GROUP and BY_EMPLOYEE drop rows here, after the unnarrowed query, by
				// comparing filterId with the row's group or employee id.
				if( filterType == FilterType.BY_GROUP )
				{
					if( filterId != group )
					{
						continue;
					}
				}
				if( filterType == FilterType.BY_EMPLOYEE )
				{
					if( filterId != appointment.getValues().getAsLong(activity.getString(R.string.appointment_employee)) )
					{
						continue;
					}
				}

				// Keeps the appointment only when filterId is among the ids parsed from its
				// shared user list.
				if( filterType == FilterType.BY_USER )
				{
		    		boolean isParticipant = false;
		    		ArrayList userIds = AppointmentQuery.parseIds(appointment.getValues().getAsString(activity.getString(R.string.appointment_sharedUserIds)));
		    		
					for (Iterator itr2 = userIds.iterator(); itr2.hasNext();)
					{
						long aUserId = (Long)itr2.next();
						if( aUserId == filterId )
						{
							isParticipant = true;
							break;
						}
					}

					if( isParticipant != true )
					{
						continue;
					}
				}
				
	        	// The start time goes into the Calendar and straight back out, so timeMillis
	        	// equals the stored start value.
	        	cal.setTimeInMillis(appointment.getValues().getAsLong(activity.getString(R.string.appointment_start)));

	        	long timeMillis = cal.getTimeInMillis();

	        	// Stays -1 when group equals none of the fifteen group and custom resource values
	        	// checked below.
	        	int groupImgRes = -1;
	        	// Each group resource value maps to its own small icon, and the first equal value
	        	// in this chain decides which one.
	        	if( group == activity.getResources().getInteger(R.integer.app_ml21_group_user1) )
	        	{
		       		groupImgRes = R.drawable.ic_type_1_s;
	        	}
	        	else if( group == activity.getResources().getInteger(R.integer.app_ml21_group_user2) )
	        	{
		       		groupImgRes = R.drawable.ic_type_2_s;
	        	}
	        	else if( group == activity.getResources().getInteger(R.integer.app_ml21_group_user3) )
	        	{
		    		groupImgRes = R.drawable.ic_type_3_s;
	        	}
	        	else if( group == activity.getResources().getInteger(R.integer.app_ml21_group_user4) )
	        	{
		        	groupImgRes = R.drawable.ic_type_4_s;
	        	}
	        	else if( group == activity.getResources().getInteger(R.integer.app_ml21_group_user5) )
	        	{
		        	groupImgRes = R.drawable.ic_type_5_s;
	        	}
	        	else if( group == activity.getResources().getInteger(R.integer.app_ml21_group_user6) )
	        	{
		        	groupImgRes = R.drawable.ic_type_6_s;
	        	}
	        	else if( group == activity.getResources().getInteger(R.integer.app_ml21_group_user7) )
	        	{
		        	groupImgRes = R.drawable.ic_type_7_s;
	        	}
	        	else if( group == activity.getResources().getInteger(R.integer.app_ml21_group_user8) )
	        	{
		        	groupImgRes = R.drawable.ic_type_8_s;
	        	}
	        	else if( group == activity.getResources().getInteger(R.integer.app_ml21_group_user9) )
	        	{
		        	groupImgRes = R.drawable.ic_type_9_s;
	        	}
	        	else if( group == activity.getResources().getInteger(R.integer.app_ml21_custom1) )
	        	{
		        	groupImgRes = R.drawable.ic_order_s;
	        	}
	        	else if( group == activity.getResources().getInteger(R.integer.app_ml21_custom2) )
	        	{
		        	groupImgRes = R.drawable.ic_time_s;
	        	}
	        	else if( group == activity.getResources().getInteger(R.integer.app_ml21_custom3) )
	        	{
		        	groupImgRes = R.drawable.ic_car_s;
	        	}
	        	else if( group == activity.getResources().getInteger(R.integer.app_ml21_custom4) )
	        	{
		        	groupImgRes = R.drawable.ic_execution_s;
	        	}
	        	else if( group == activity.getResources().getInteger(R.integer.app_ml21_custom5) )
	        	{
		        	groupImgRes = R.drawable.ic_road_s;
	        	}
	        	else if( group == activity.getResources().getInteger(R.integer.app_ml21_custom6) )
	        	{
		        	groupImgRes = R.drawable.ic_custom6_s;
	        	}
	        	
	        	// A row whose service id or employee id is missing from the maps is skipped rather
	        	// than shown with a blank name.
	        	String serviceName = (String)servMap.get(appointment.getValues().getAsLong(activity.getString(R.string.appointment_service)));
	        	if( serviceName == null )
	        	{
	        		continue;
	        	}
	        	String empName = (String)empMap.get(appointment.getValues().getAsLong(activity.getString(R.string.appointment_employee)));
	        	if( empName == null )
	        	{
	        		continue;
	        	}
	            // Rows keep the order of loadedList. The icon, service name and employee name
	            // become the item's iconRes, title and subtitle.
	            items.add(new AppointmentItem(appointment.getId(), timeMillis, groupImgRes, serviceName, empName));
	        }	        
	    }
	    return items;
	}

	/**
	 * Fills the detail views under root for the appointment appDbId. A non-empty filterText is
	 * highlighted in the name and the main text, subject to the highlight settings. emphasisedTime
	 * says which time is emphasised: 1 the start, 2 the end, any other value neither.
	 */
	public void bindDetails(Activity activity, DatabaseHelper store, LinearLayout root, long appDbId, String filterText, int emphasisedTime)
	{
	    // Settings come from the preferences file named after the package, and each highlight
	    // switch defaults to true when unset.
	    SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		boolean highlightGlobal = settings.getBoolean(activity.getString(R.string.settings_highlight_global), true);
		boolean highlightOrder = settings.getBoolean(activity.getString(R.string.settings_highlight_order), true);
		boolean highlightMemo = settings.getBoolean(activity.getString(R.string.settings_highlight_memo), true);
		
	    // A missing appointment, or a missing service below, ends the method early and leaves
	    // every view as it was.
	    ContentValues appointment = AppointmentQuery.getById(appDbId, activity, store);
	    if( appointment == null )
	    {
	    	return;
	    }
		Calendar cal  = Calendar.getInstance();
    	// cal starts at the stored start time and is moved forward by the duration below to give
    	// the end time.
    	cal.setTimeInMillis(appointment.getAsLong(activity.getString(R.string.appointment_start)));
        
        ContentValues service = ServiceQuery.getService(appointment.getAsLong(activity.getString(R.string.appointment_service)), activity, store);
        if( service == null )
        {
    		return;
    	}
		
    	String title = service.getAsString(activity.getString(R.string.service_title));
    	((TextView)root.findViewById(R.id.item_title)).setText(title);
    		
		// The name view is shown only for a non-empty name. With a search text, the name is
		// highlighted only when both the order and global switches are on; otherwise it still
		// passes through highlightMatch, so its line breaks become spaces.
		String name = appointment.getAsString(activity.getString(R.string.appointment_varchar7));
		if( name == null || name.isEmpty() )
		{
			root.findViewById(R.id.app_bc231_3_tv).setVisibility(View.GONE);
		}
		else
		{
			if( filterText != null && filterText.isEmpty() == false )
			{
				// With maxChars 10000, halfChars is 5000, so only a first match past index 5000
				// cuts the front of the name.
				SpannableString highlightedName = highlightMatch(activity, name, filterText, 10000, highlightOrder==true && highlightGlobal==true);
				((TextView)root.findViewById(R.id.app_bc231_3_tv)).setText(highlightedName);
			}
			else
			{
				((TextView)root.findViewById(R.id.app_bc231_3_tv)).setText(name);
			}
			root.findViewById(R.id.app_bc231_3_tv).setVisibility(View.VISIBLE);
		}
	    
		((TextView)root.findViewById(R.id.app_bc231_time_from_tv)).setText(DateFormatter.formatTime(activity, cal));
        // Adds the duration in milliseconds as an int: a 10:00 start with 5400000 ms gives an
        // 11:30 end.
        cal.add(Calendar.MILLISECOND, appointment.getAsInteger(activity.getString(R.string.appointment_durationMillis)));
    	((TextView)root.findViewById(R.id.app_bc231_time_till_tv)).setText(DateFormatter.formatTime(activity, cal));
        
        // The same duration is read again, as a long, for the formatted length.
        String duration = DateFormatter.formatDuration(activity, appointment.getAsLong(activity.getString(R.string.appointment_durationMillis)));
    	((TextView)root.findViewById(R.id.app_bc231_time_diff_tv)).setText(duration);
    	root.findViewById(R.id.app_bc231_time_diff_tv).setVisibility(View.VISIBLE);
    	
    	// With 1, the end time's image stays and the start time's image is hidden, the start time
    	// turns bold accent, and the end time turns italic normal with its compound drawables
    	// cleared; 2 mirrors this. Colour and typeface of both times are set in every branch.
    	if( emphasisedTime == 1 )
    	{
			root.findViewById(R.id.app_bc231_time_till_img).setVisibility(View.VISIBLE);
			root.findViewById(R.id.app_bc231_time_from_img).setVisibility(View.GONE);
	    	((TextView)root.findViewById(R.id.app_bc231_time_from_tv)).setTextColor(ThemeHelper.resolveColor(activity, R.attr.TEXT_ACCENT_COLOR));
	    	((TextView)root.findViewById(R.id.app_bc231_time_from_tv)).setTypeface(null, Typeface.BOLD);
	    	((TextView)root.findViewById(R.id.app_bc231_time_till_tv)).setTextColor(ThemeHelper.resolveColor(activity, R.attr.TEXT_COLOR));
	    	((TextView)root.findViewById(R.id.app_bc231_time_till_tv)).setTypeface(null, Typeface.ITALIC);
        	((TextView)root.findViewById(R.id.app_bc231_time_till_tv)).setCompoundDrawables(null, null, null, null);
    	}
    	else if( emphasisedTime == 2 )
    	{
			root.findViewById(R.id.app_bc231_time_till_img).setVisibility(View.GONE);
			root.findViewById(R.id.app_bc231_time_from_img).setVisibility(View.VISIBLE);
	    	((TextView)root.findViewById(R.id.app_bc231_time_from_tv)).setTextColor(ThemeHelper.resolveColor(activity, R.attr.TEXT_COLOR));
	    	((TextView)root.findViewById(R.id.app_bc231_time_from_tv)).setTypeface(null, Typeface.ITALIC);
        	((TextView)root.findViewById(R.id.app_bc231_time_from_tv)).setCompoundDrawables(null, null, null, null);
	    	((TextView)root.findViewById(R.id.app_bc231_time_till_tv)).setTextColor(ThemeHelper.resolveColor(activity, R.attr.TEXT_ACCENT_COLOR));
	    	((TextView)root.findViewById(R.id.app_bc231_time_till_tv)).setTypeface(null, Typeface.BOLD);
    	}
    	else
    	{
			// Any other value, such as the 0 the list adapter passes, shows both images and sets
			// both times italic in the normal colour.
			root.findViewById(R.id.app_bc231_time_till_img).setVisibility(View.VISIBLE);
			root.findViewById(R.id.app_bc231_time_from_img).setVisibility(View.VISIBLE);
	    	((TextView)root.findViewById(R.id.app_bc231_time_from_tv)).setTextColor(ThemeHelper.resolveColor(activity, R.attr.TEXT_COLOR));
	    	((TextView)root.findViewById(R.id.app_bc231_time_from_tv)).setTypeface(null, Typeface.ITALIC);
	    	((TextView)root.findViewById(R.id.app_bc231_time_till_tv)).setTextColor(ThemeHelper.resolveColor(activity, R.attr.TEXT_COLOR));
	    	((TextView)root.findViewById(R.id.app_bc231_time_till_tv)).setTypeface(null, Typeface.ITALIC);
    	}
		root.findViewById(R.id.item_subtitle).setVisibility(View.VISIBLE);
		// The employee name is fetched by id here, not from the name map that loadItems uses, and
		// is shown as "* name *".
		String employeeName = AbsenceQuery.getName(appointment.getAsLong(activity.getString(R.string.appointment_employee)), activity, store);
    	((TextView)root.findViewById(R.id.item_subtitle)).setText("* " + employeeName + " *");

    	// The shared user ids are turned into display text for this view, which is hidden when
    	// that text is null or empty.
    	String notes = AppointmentNotifier.resolveText(activity, store, appointment.getAsString(activity.getString(R.string.appointment_sharedUserIds)));
		if( notes == null || notes.isEmpty() )
		{
			root.findViewById(R.id.app_bc231_6_text_tv).setVisibility(View.GONE);
		}
		else
		{
			
			((TextView)root.findViewById(R.id.app_bc231_6_text_tv)).setText(notes);
			root.findViewById(R.id.app_bc231_6_text_tv).setVisibility(View.VISIBLE);
		}
    	
    	// notes is reused for each later field. Counts above zero are joined: 3 members and 2
    	// online give the members label, "  3 / ", the online label and "  2". With both counts
    	// zero, the view is cleared and hidden.
    	notes = "";
    	if( appointment.getAsInteger(activity.getString(R.string.appointment_attendance)) > 0 )
    	{
    		notes = activity.getString(R.string.ml8_members) + "  " + appointment.getAsString(activity.getString(R.string.appointment_attendance));
    	}
    	if( appointment.getAsInteger(activity.getString(R.string.appointment_attendance_online)) > 0 )
    	{
    		if( notes.isEmpty() == false )
    		{
    			notes = notes + " / ";
    		}
    		notes = notes + activity.getString(R.string.ml8_online) + "  " + appointment.getAsString(activity.getString(R.string.appointment_attendance_online));
    	}

    	if( notes.isEmpty() == false )
		{
	    	((TextView)root.findViewById(R.id.app_bc231_7_remark_tv)).setText(notes);
	    	root.findViewById(R.id.app_bc231_7_remark_tv).setVisibility(View.VISIBLE);
		}
		else
		{
	    	((TextView)root.findViewById(R.id.app_bc231_7_remark_tv)).setText("");
	    	root.findViewById(R.id.app_bc231_7_remark_tv).setVisibility(View.GONE);
		}
		
		// Agent names are looked up from the appointment id and its varchar9 value.
		notes = AppointmentQuery.getAgentNames(appDbId, appointment.getAsString(activity.getString(R.string.appointment_varchar9)), activity, store);
    	if( notes != null && notes.isEmpty() == false )
		{
	    	((TextView)root.findViewById(R.id.app_bc231_memo_tv)).setText(notes);
	    	root.findViewById(R.id.app_bc231_memo_tv).setVisibility(View.VISIBLE);
		}
		else
		{
	    	root.findViewById(R.id.app_bc231_memo_tv).setVisibility(View.GONE);
		}
    	
		// The balance table is hidden, with its four value cells cleared, only when credit, debit
		// and open amount are all exactly zero, so a non-zero rabate alone does not show it.
		if( appointment.getAsDouble(activity.getString(R.string.appointment_credit)) == 0
				&& appointment.getAsDouble(activity.getString(R.string.appointment_debit)) == 0
				&& appointment.getAsDouble(activity.getString(R.string.appointment_openAmount)) == 0 )
		{
			int[] amountIds = {R.id.payed_value, R.id.cash_value, R.id.cashless_value, R.id.remain_value};
			for( int viewId : amountIds )
			{
				((TextView)root.findViewById(viewId)).setText("");
			}
	    	root.findViewById(R.id.app_bc231_balance_tbl).setVisibility(View.GONE);
		}
		else
		{
			// Otherwise the table is filled with the currency, then the credit, rabate, debit and
			// open amount in that order.
			new PriceTableBinder().bind( (TableLayout)root.findViewById(R.id.app_bc231_balance_tbl),
										 appointment.getAsString(activity.getString(R.string.appointment_currency)),
										 appointment.getAsDouble(activity.getString(R.string.appointment_credit)), 
										 appointment.getAsDouble(activity.getString(R.string.appointment_rabate)), 
										 appointment.getAsDouble(activity.getString(R.string.appointment_debit)), 
										 appointment.getAsDouble(activity.getString(R.string.appointment_openAmount)) );
	    	root.findViewById(R.id.app_bc231_balance_tbl).setVisibility(View.VISIBLE);
		}
    	
    	// The main text is highlighted only when both the global and memo switches are on.
    	// Otherwise, with a search text, it still passes through highlightMatch, so its line
    	// breaks become spaces.
    	notes = appointment.getAsString(activity.getString(R.string.appointment_text));
    	if( notes != null && notes.isEmpty() == false )
		{
			if( filterText != null && filterText.isEmpty() == false )
			{
				SpannableString highlightedNotes = highlightMatch(activity, notes, filterText, 10000, highlightGlobal==true && highlightMemo==true);
				
				((TextView)root.findViewById(R.id.app_bc231_text_tv)).setText(highlightedNotes);
			}
			else
			{
				((TextView)root.findViewById(R.id.app_bc231_text_tv)).setText(notes);
			}
	    	root.findViewById(R.id.app_bc231_text_tv).setVisibility(View.VISIBLE);
		}
		else
		{
	    	root.findViewById(R.id.app_bc231_text_tv).setVisibility(View.GONE);
		}
    	
    	// The footer is shown as plain text and is never highlighted.
    	notes = appointment.getAsString(activity.getString(R.string.appointment_footer));
    	if( notes != null && notes.isEmpty() == false )
		{
	    	((TextView)root.findViewById(R.id.app_bc231_9_tv)).setText(notes);
	    	root.findViewById(R.id.app_bc231_9_tv).setVisibility(View.VISIBLE);
		}
		else
		{
	    	root.findViewById(R.id.app_bc231_9_tv).setVisibility(View.GONE);
		}
	}
}
