/*
 * Fills a screen with reservations and provides the helpers around that list. populateList loads
 * reservations for a filter mode and time range and filters them again in memory. For each kept
 * item it posts a checkbox row into layoutList and a detail row into layoutListCustom through one
 * Handler, so both columns fill in step. bindSelectAll and countCheckedItems later walk those
 * checkbox rows to check, count or delete reservations by id. Two preference files keep the range
 * start and end, and the static lastCheckedWidth carries the measured checkbox width from row
 * building to row sizing and column hiding.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import display.ScreenHelper;

import app.absence.AbsenceEntry;
import app.absence.AbsenceQuery;
import app.absence.AppointmentNotifier;
import app.absence.AppointmentQuery;
import app.absence.ColorMapLoader;
import app.absence.DateFormatter;
import app.absence.DatabaseHelper;
import app.absence.ServiceQuery;
import app.absence.ThemeHelper;

import filter.FilterType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public abstract class ScheduleListBuilder {

	
	/**
	 * Measured width of the most recently built reservation checkbox. populateList resets it to -1
	 * before building rows, so -1 after its loop means no row was built. Being static, it is
	 * shared by every call.
	 */
	private static int lastCheckedWidth = -1;
	
	/**
	 * Shortens text around the first case-insensitive match of query and, when asked, colors every
	 * match. With maxLength 35 the half length is 17. A first match at index 40 cuts the text to
	 * "..." plus the text from index 23, which puts the match at index 20. If the result is still
	 * longer than 35, it is cut to 35 characters and "..." is appended. No match (index -1), or a
	 * match within the first 17 characters, leaves the start alone.
	 */
	private static SpannableString highlightMatches(Context ctx, String text, String query, int maxLength, boolean highlight){
		
		// Newlines become spaces first, so match positions refer to the single line that is shown.
		text = text.replace("\n", " ");
		
		int matchIndex = text.toLowerCase().indexOf(query.toLowerCase());
		int halfLength = maxLength / 2;
		if(matchIndex > halfLength){
			int cutStart = text.toLowerCase().indexOf(query.toLowerCase()) - halfLength;
			text = "..." + text.substring(cutStart);
		}
		if(text.length() > maxLength){
			text=text.substring(0, maxLength)+"...";
		}
		
		SpannableString str = new SpannableString(text);
		
		// Shortening happens even when highlighting is off, so titles and notes keep the same
		// length limits in every mode.
		if(!highlight){
			return str;
		}

		// Queries shorter than two non-space characters are not colored, though the text was still
		// cut around their position.
		if(query.trim().length()<2){
			return str;
		}

		int highlightColor = ThemeHelper.resolveColor(ctx, R.attr.drawableScheduleNoconClear);		

		// Themes with index 4 or higher take the match color from a different attribute.
		if(ThemeHelper.getThemeIndex(ctx)>=4){
			highlightColor = ThemeHelper.resolveColor(ctx, R.attr.drawableScheduleEventsGoneTitleColor);
		}
		
		int searchFrom = 0;
		
		// Matches are searched in the shortened text, including any added "...", so only visible
		// matches get spans. Moving one character past each match also finds overlapping ones:
		// "aa" in "aaa" is colored at 0 and again at 1.
		while(searchFrom < text.length() ){
			
			matchIndex = text.toLowerCase().indexOf(query.toLowerCase(), searchFrom);
			if(matchIndex>=0){
				searchFrom = matchIndex+1;
				str.setSpan(new BackgroundColorSpan(0x33BBBBBB), matchIndex, matchIndex + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
				str.setSpan(new ForegroundColorSpan(highlightColor), matchIndex, matchIndex + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
			}else{
				// No further match, so the loop ends.
				searchFrom = str.length();
			}
			
		}	
		
		return str;
	}

		

	

	/**
	 * Reads the stored range start (isStart true) or range end; each preference file holds one
	 * long under a key equal to the file's own name. With no stored value, the start defaults to
	 * today at 00:00:00 and the end to the same day next month at 23:58:00. Milliseconds stay as
	 * the current clock has them. Any exception is swallowed, and whatever the calendar holds at
	 * that point is returned, at worst the current time.
	 */
	public static long getSavedDateMillis(Context ctx, boolean isStart){

		Calendar cal_start = Calendar.getInstance();
		try{
			// separate preference files for the start and the end date
			String sp = "spsft";
			if(!isStart){
				sp = "spstt";
			}
			
			SharedPreferences tempSettings = ctx.getSharedPreferences(sp, android.content.Context.MODE_PRIVATE);
			
			if (tempSettings.contains(sp)){
				cal_start.setTimeInMillis(tempSettings.getLong(sp, 0)); 
				
			}else{
				
				if(!isStart){
					cal_start.set(Calendar.SECOND, 0);
					cal_start.set(Calendar.HOUR_OF_DAY, 23);
					cal_start.set(Calendar.MINUTE, 58);
					cal_start.add(Calendar.MONTH, 1);	
				}else{
					cal_start.set(Calendar.SECOND, 0);
					cal_start.set(Calendar.HOUR_OF_DAY, 0);
					cal_start.set(Calendar.MINUTE, 0);
				}
				
			}
			
		}catch(Exception e){

		}

		return cal_start.getTimeInMillis();		
	}


	/**
	 * Makes the select-all box set every reservation checkbox in the checkbox column to its own
	 * state. Rows are the LinearLayout children of layoutList, as populateList adds them. Within
	 * each row only ReservationCheckBox children change; the spacer text view is skipped. Setting
	 * select-all in code, as populateList does while clearing, also fires this listener.
	 */
	static void bindSelectAll(final Activity activity){

		CheckBox selectAll = activity.findViewById(R.id.checkBoxSelectAll);
        
    	selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {   		
    		
    	    @Override
    	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    			if(activity == null){
    				return;
    			}
    	    		    		
    	    	LinearLayout fullListView = activity.findViewById(R.id.layoutList);
    	    	
    	    	LinearLayout listViewItem;
    	    	
    	    	for(int i=0;i<fullListView.getChildCount();i++){
    	    		
    	    		if(!(fullListView.getChildAt(i) instanceof LinearLayout)){
    	    			continue;
    	    		}
    	    		
    	    		listViewItem = (LinearLayout)fullListView.getChildAt(i);
    	    		
    	    		for(int j=0;j<fullListView.getChildCount();j++){
    	    			
    	    			if(!(listViewItem.getChildAt(j) instanceof ReservationCheckBox)){
    	    				continue;
    	    			}
    	    			
    	    			ReservationCheckBox cb = (ReservationCheckBox)listViewItem.getChildAt(j);
    	    			cb.setChecked(isChecked);
    	    		}

    	    	}    	    	
    	    	
    	    }
    	});			
	}
	
	/**
	 * Flips the checkbox column between shown and hidden, using the visibility of layoutListBox as
	 * the current state. The hidden state matches the one populateList sets when it builds no
	 * rows. In both branches the max and min buttons end up shown opposite each other.
	 */
	static void toggleListVisibility(Activity activity){
		
		if(activity.findViewById(R.id.layoutListBox).getVisibility() == View.VISIBLE){
			activity.findViewById(R.id.layoutListBox).setVisibility(View.GONE);
			activity.findViewById(R.id.layoutList).setVisibility(View.GONE);
			activity.findViewById(R.id.imageButtonMax).setVisibility(View.GONE);
			activity.findViewById(R.id.imageButtonMin).setVisibility(View.VISIBLE);
		}else{
			activity.findViewById(R.id.layoutListBox).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.layoutList).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.imageButtonMax).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.imageButtonMin).setVisibility(View.GONE);
		}
		
	}
	
	
	
	/**
	 * Stores the range start or end under the same file and key that getSavedDateMillis reads.
	 * commit writes synchronously, so a read right after it sees the new value. Exceptions are
	 * swallowed.
	 */
	public static void saveDateMillis(Context ctx, boolean isStart, long millis){
		try{
			
			String sp = "spsft";
			if(!isStart){
				sp = "spstt";
			}
			
			SharedPreferences tempSettings = ctx.getSharedPreferences(sp, android.content.Context.MODE_PRIVATE);;
			final SharedPreferences.Editor tempSettingsEditor = tempSettings.edit();
			tempSettingsEditor.putLong(sp, millis); 
			tempSettingsEditor.commit();   
		
		}catch(Exception e){

		}		
	}

	
	/**
	 * Rebuilds both list columns for one filter mode and the span rangeStart to rangeEnd. Views
	 * are created on the calling thread but attached only inside runnables posted to runQueue,
	 * which run in posting order: clearing first, then a checkbox row and a detail row per item,
	 * then possibly hiding the checkbox column. Depending on mode, filterId is matched against the
	 * item's user ids, its project column, its resource column or its service.
	 */
	public static void populateList(final long filterId, final FilterType mode, final Handler runQueue, final Activity activity, 
			final DatabaseHelper db, final ContentValues periodBoundariesData, 
			final Calendar rangeStart, Calendar rangeEnd, String boundaryText){
		 
		Calendar timeFrom;
		Calendar timeTo;
		
		// Title highlighting needs both highlightInItems and highlightInTitle, and notes
		// highlighting needs highlightInItems and highlightInNotes. Either applies only in text
		// mode, and each setting defaults to true when unset.
		SharedPreferences tempSettings = activity.getSharedPreferences(activity.getPackageName(), android.content.Context.MODE_PRIVATE);
		boolean highlightInItems = tempSettings.getBoolean(activity.getString(R.string.settHignlightSearchResults), true);
		boolean highlightInNotes = tempSettings.getBoolean(activity.getString(R.string.settHighlightedSearchInNotes), true);
		boolean highlightInTitle = tempSettings.getBoolean(activity.getString(R.string.settHighlightedSearchInItems), true);
				
		
		ThemeHelper.resolveColor(activity, R.attr.drawableScheduleBackground);
		
		// Theme colors are resolved once and reused for every row.
		int timeColor = ThemeHelper.resolveColor(activity, R.attr.drawableScheduleTimeColor);
		int serviceColor = ThemeHelper.resolveColor(activity, R.attr.drawableScheduleServiceColor);
		int employeeColor = ThemeHelper.resolveColor(activity, R.attr.drawableScheduleEmployeeColor);
		int groupColor = ThemeHelper.resolveColor(activity, R.attr.drawableScheduleGroupColor);
		int eventColor = ThemeHelper.resolveColor(activity, R.attr.drawableScheduleTextColor);
		int notesColor = ThemeHelper.resolveColor(activity, R.attr.drawableScheduleNotesAndLabelsColor);
		
		
		
		// Detail views get a left margin of twice one dimension. The checkbox gets a vertically
		// centered margin of 0.73 times the plus padding.
		LinearLayout.LayoutParams wrapParamsGroup	= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
		wrapParamsGroup.setMargins(activity.getResources().getDimensionPixelSize(2131165344)*2, 0, 0, 0);		

		LinearLayout.LayoutParams wrapParamsGroup2	= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		wrapParamsGroup2.gravity=Gravity.CENTER_VERTICAL;
		wrapParamsGroup2.setMargins((int)(activity.getResources().getDimensionPixelSize(R.dimen.schedulePluserPadding)*0.73f), 0, 0, 0);		
		
		// lparams (checkbox rows) and lparamsside (detail rows) read the same height dimension, so
		// rows in both columns have equal height.
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)(activity.getResources().getDimensionPixelSize(2131165359)*1f));
		lparams.setMargins(0, 0, 0, 0);		
		lparams.gravity=Gravity.CENTER_VERTICAL;		
		
		LinearLayout.LayoutParams lparamsside = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(activity.getResources().getDimensionPixelSize(2131165359)*1f));
		lparamsside.setMargins(0, 0, 0, 0);		
		lparamsside.gravity=Gravity.CENTER_VERTICAL;
		
		
		// One-pixel width shared by the spacer params and by the placeholder checkbox that opens
		// each detail row.
		int spacerWidth = 1;
		
		
		LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(spacerWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		spacerParams.setMargins(0, 0, 0, 0);   		
		spacerParams.gravity=Gravity.CENTER_VERTICAL;
		
		LinearLayout.LayoutParams colorBlockParams = new LinearLayout.LayoutParams(activity.getResources().getDimensionPixelSize(2131165380), activity.getResources().getDimensionPixelSize(2131165379));
		colorBlockParams.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.schedulePluserPadding), 0, 0, 0);   		
		colorBlockParams.gravity=Gravity.CENTER_VERTICAL;
		
				
		
		
		
		// Clearing is posted before any row, so on the Handler's queue it runs first and never
		// removes the new rows.
		runQueue.post(new Runnable() {
		     public void run() {
			   	LinearLayout fullListView = activity.findViewById(R.id.layoutList);
			   	fullListView.removeAllViews();
			   	fullListView = activity.findViewById(R.id.layoutListCustom);
			   	fullListView.removeAllViews();
			   	((CheckBox)activity.findViewById(R.id.checkBoxSelectAll)).setChecked(false);
		   }
		});
		

		ArrayList<AbsenceEntry> items = null;
		
		// Only service mode narrows the query by filterId. User, group and employee modes load
		// every item in the range, with -9999 in both id arguments, and the loop filters them.
		// Every mode asks for the unlimited item count from resources.
		if(mode == FilterType.BY_USER){
			items = AppointmentQuery.queryAppointments(true, -9999, -9999, activity, db, rangeStart.getTimeInMillis(), rangeEnd.getTimeInMillis(), activity.getResources().getInteger(R.integer.valUnlimitedItems));

		}else if(mode == FilterType.BY_SERVICE){
			items = AppointmentQuery.queryAppointments(true, -9999, filterId, activity, db, rangeStart.getTimeInMillis(), rangeEnd.getTimeInMillis(), activity.getResources().getInteger(R.integer.valUnlimitedItems));
		}else if(mode == FilterType.BY_GROUP){
			items = AppointmentQuery.queryAppointments(true, -9999, -9999,               activity, db, rangeStart.getTimeInMillis(), rangeEnd.getTimeInMillis(), activity.getResources().getInteger(R.integer.valUnlimitedItems));
			
		}else if(mode == FilterType.BY_EMPLOYEE){
			items = AppointmentQuery.queryAppointments(true, -9999, -9999,               activity, db, rangeStart.getTimeInMillis(), rangeEnd.getTimeInMillis(), activity.getResources().getInteger(R.integer.valUnlimitedItems));
		}else if(mode == FilterType.BY_TEXT){

			// An empty search returns before loading anything, leaving the columns that the posted
			// runnable has already cleared.
			if(boundaryText == null || boundaryText.isEmpty()){
				return;
			}
			// escape the LIKE wildcards; highlighting keeps the raw text
			String escapedText = boundaryText.replace("%", "\\%").replace("_", "\\_");
			items = AppointmentQuery.searchAppointments(true, activity, db, rangeStart.getTimeInMillis(), rangeEnd.getTimeInMillis(), escapedText);
		}
		
		// A mode not handled above leaves items null and returns the same way.
		if(items == null){
			return;
		}
		
		
		timeFrom = Calendar.getInstance();
		timeTo = Calendar.getInstance();

		
		SpannableString strTitle;
		SpannableString strNotes;
		
		View colorBlock;
		

		// Id-to-name maps and the project-to-background map are loaded once per call; each row
		// looks up its values by the item's column ids.
		HashMap employeesMap = AbsenceQuery.getNameMap(activity, db);
		HashMap serviceMap = ServiceQuery.getNameMap(activity, db);
		HashMap groupColorCodes = ColorMapLoader.getBackgroundMap(activity, db);
		
		int groupBackground;
		
		int checkboxDrawable = ThemeHelper.resolveResourceId(activity, R.attr.customCheckbox);

		lastCheckedWidth = -1;		
		
		// The label lets the user-filter block jump straight to the next item from inside its
		// inner loop.
		nextItem:
		for (AbsenceEntry item : items) {

					// An item spans from its start to its start plus its duration. Items that end
					// before rangeStart or begin after rangeEnd are skipped, so any overlap is
					// enough. With a 10:00 to 12:00 range, an item at 9:00 lasting 30 minutes ends
					// at 9:30 and is dropped, while one at 11:30 lasting two hours is kept.
					timeFrom.setTimeInMillis(item.getValues().getAsLong(activity.getString(R.string.colEvAbsenceDate_dbhelper)));
					timeTo.setTimeInMillis(item.getValues().getAsLong(activity.getString(R.string.colEvAbsenceDate_dbhelper))+item.getValues().getAsLong(activity.getString(R.string.colEvAbsenceDuration_dbhelper)));

					if(timeTo.getTimeInMillis() < rangeStart.getTimeInMillis() || timeFrom.getTimeInMillis() > rangeEnd.getTimeInMillis()){
						continue;
					}

					final long reservationId = item.getId();
										
					final String userIdsText = item.getValues().getAsString(activity.getString(R.string.colEvAbsenceUserId_dbhelper));

					// The loading calls above receive filterId only in service mode, so the user,
					// group and employee filters run here on the loaded items.
					if(mode == FilterType.BY_USER){
						
						// skip the item unless the selected user is among its users
						userFound:
						{
							// The Long is unboxed for == against filterId, so values are compared,
							// not references.
							for(Long userId:AppointmentQuery.parseIds(userIdsText)){
								if(userId == filterId){
									break userFound;
								}
							}
							// Reached only when no id matched, because a match breaks out of the
							// block past this line.
							continue nextItem;
						}
						
					}else if(mode == FilterType.BY_GROUP){
						
						// The stored project id is unboxed and compared by value with filterId; an
						// item from another group is skipped.
						if(filterId != item.getValues().getAsLong(activity.getString(R.string.colEvAbsenceProjectId_dbhelper))){
							continue;
						}
								
												
					}else if(mode == FilterType.BY_EMPLOYEE){
						
						// The same by-value check against the item's resource column.
						if(filterId != item.getValues().getAsLong(activity.getString(R.string.colEvAbsenceResourceId_dbhelper))){
							continue;							
						}
						
					}				
					
					// These values are final so the click listener created later in this iteration
					// can capture them.
					final String timeText = "" + DateFormatter.formatTime(activity, timeFrom);
					final String durationText = DateFormatter.formatDuration(activity, item.getValues().getAsLong(activity.getString(R.string.colEvAbsenceDuration_dbhelper)));
					String serviceName = "";

					// Year, zero-based Calendar month and day of the month of the item's start;
					// the click handler sends them as y, m and d.
					final int year = timeFrom.get(Calendar.YEAR);
					final int month = timeFrom.get(Calendar.MONTH);
					final int day = timeFrom.get(Calendar.DATE);							
					
					final String notesText = item.getValues().getAsString(activity.getString(R.string.colAbsencNotes_dbhelper)).toString().replace("\n", " ");
					String personsName = "";
					
					// Builds "( First Last, First Last )" from the item's user ids and skips ids
					// without a customer record; an empty first name gives just the surname. Once
					// the text passes 100 characters it is cut to 100, "..." is added and no more
					// names are read, so the closing " )" follows the dots.
					if(userIdsText != null && !userIdsText.isEmpty()){

						for(Long uid:AppointmentQuery.parseIds(userIdsText)){
							
							ContentValues employeeValues = AppointmentNotifier.getCustomer(uid, activity, db);
							
							if(employeeValues == null){
								continue;
							}
							
							String fullname = employeeValues.getAsString(activity.getString(R.string.dbUserName));		
							if(!fullname.isEmpty()){
								fullname = fullname + " ";
							}
							fullname += employeeValues.getAsString(activity.getString(R.string.dbUserSurName));
							
							
							if(!personsName.isEmpty()){ 
								personsName+=", ";
							}else{
								personsName+="( ";
							}
							personsName+=fullname;
							if(personsName.length() > 100){
								personsName=personsName.substring(0,100)+"...";
								break;
							}
						}
						if(!personsName.isEmpty()){
							personsName+=" )";
						}
						
					}

					
					// In these modes a row needs a service name, and items without one are
					// dropped. serviceView below is built and added under this same condition. The two
					// must stay matched, or a null view gets added.
					if(mode == FilterType.BY_USER || mode == FilterType.BY_EMPLOYEE || mode == FilterType.BY_GROUP || filterId == -1){
						serviceName = (String)serviceMap.get(item.getValues().getAsLong(activity.getString(R.string.colEvAbsenceSK_dbhelper)));
						
						if(serviceName == null || serviceName.isEmpty()){
							continue;
						}

					}					
					
					
					final String employeeName = (String)employeesMap.get(item.getValues().getAsLong(activity.getString(R.string.colEvAbsenceResourceId_dbhelper)));
					
					
					// Except in employee mode, rows without an employee name are dropped. employeeView is
					// null exactly in employee mode and is added only outside it.
					if(mode != FilterType.BY_EMPLOYEE){
						if(employeeName == null || employeeName.isEmpty()){
							continue;
						}
					}
					

				

					// Start time, right-aligned in its view; like the other text views it is
					// single-line and ellipsized at the end.
					final TextView timeView;
					timeView = new TextView(activity.getApplicationContext());								
					timeView.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.scheduleTextPadding), 0, 0, 0);					

					ThemeHelper.applyTextStyle(activity, timeView, R.style.labelsRegular);					
					
					strTitle = new SpannableString(timeText);
					timeView.setText(strTitle);						
					timeView.setTextColor(timeColor);
					timeView.setSingleLine(true);
					timeView.setEllipsize(TextUtils.TruncateAt.END);
					timeView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

					final TextView durationView;								
					durationView = new TextView(activity.getApplicationContext());								
					durationView.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.scheduleTextPadding), 0, 0, 0);

					ThemeHelper.applyTextStyle(activity, durationView, R.style.labelsRegular);					
					
					
					strTitle = new SpannableString(durationText);
					durationView.setText(strTitle);						
					durationView.setTextColor(serviceColor);
					durationView.setSingleLine(true);
					durationView.setEllipsize(TextUtils.TruncateAt.END);
					durationView.setGravity(Gravity.CENTER_VERTICAL);
					
					

					// Built only outside employee mode, under the same test that decides further
					// down whether it is added.
					final TextView employeeView;
					
					if(mode != FilterType.BY_EMPLOYEE){
						employeeView = new TextView(activity.getApplicationContext());								
						employeeView.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.scheduleTextPadding), 0, 0, 0);

						ThemeHelper.applyTextStyle(activity, employeeView, R.style.labelsRegular);				
						
						
						strTitle = new SpannableString(employeeName);
						employeeView.setText(strTitle);						
						employeeView.setTextColor(employeeColor);
						employeeView.setSingleLine(true);
						employeeView.setEllipsize(TextUtils.TruncateAt.END);
						employeeView.setGravity(Gravity.CENTER_VERTICAL);
					}else{
						employeeView=null;
					}
					
					final TextView serviceView;
					
					
					if(mode == FilterType.BY_USER || mode == FilterType.BY_EMPLOYEE || mode == FilterType.BY_GROUP 
							||  filterId == -1){
						serviceView = new TextView(activity.getApplicationContext());								
						serviceView.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.scheduleTextPadding), 0, 0, 0);

						ThemeHelper.applyTextStyle(activity, serviceView, R.style.labelsRegular);				
						
						
						strTitle = new SpannableString(serviceName);
						serviceView.setText(strTitle);						
						serviceView.setTextColor(groupColor);
						serviceView.setSingleLine(true);
						serviceView.setEllipsize(TextUtils.TruncateAt.END);
						serviceView.setGravity(Gravity.CENTER_VERTICAL);
					}else{
						serviceView = null;
					}
					
					
					colorBlock = new View(activity);
					colorBlock.setClickable(false);
					
					
					// The project id selects a background drawable resource from the color map.
					// The value is unboxed, so the map needs an entry for every project that
					// reaches this line.
					groupBackground = (Integer)groupColorCodes.get(item.getValues().getAsLong(activity.getString(R.string.colEvAbsenceProjectId_dbhelper)));								
					colorBlock.setBackgroundResource(groupBackground);					

					final TextView tv;
					
					
					
					tv = new TextView(activity);	
					tv.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.scheduleTextPadding), 0, activity.getResources().getDimensionPixelSize(R.dimen.scheduleTextPadding), 0);
					tv.setGravity(Gravity.CENTER_VERTICAL);
					
					ThemeHelper.applyTextStyle(activity, tv, R.style.labelsRegular);
					
					tv.setTextColor(eventColor);					
					
					
					String title;
					
					title = item.getValues().getAsString(activity.getString(R.string.colEvAbsenceTitle_dbhelper));
					// The title is cut to 35 characters around the search match. It is colored
					// only in text mode with item and title highlighting both on.
					strTitle = highlightMatches(activity, title == null ? "" : title, boundaryText, 35, mode == FilterType.BY_TEXT && highlightInTitle && highlightInItems);
					
					tv.setText(strTitle);
					tv.setTypeface(Typeface.DEFAULT, android.graphics.Typeface.BOLD);
					tv.setSingleLine(true);
					tv.setEllipsize(TextUtils.TruncateAt.END);			
	
					final TextView personsView;
					personsView = new TextView(activity.getApplicationContext());						
					
					strNotes = new SpannableString(personsName);
					// Styled only when names exist; the same test decides below whether the view
					// is added.
					if(personsName != null && !personsName.isEmpty()){
						personsView.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.scheduleTextPadding), 0, activity.getResources().getDimensionPixelSize(R.dimen.scheduleTextPadding), 0);
						personsView.setGravity(Gravity.CENTER_VERTICAL);			
						
						ThemeHelper.applyTextStyle(activity, personsView, R.style.labelsRegular);
						
						personsView.setText(strNotes);
						personsView.setTextColor(eventColor);
						personsView.setTypeface(Typeface.DEFAULT, android.graphics.Typeface.NORMAL);
						personsView.setSingleLine(true);
						personsView.setEllipsize(TextUtils.TruncateAt.END);	
					}
	

					final TextView notesView;
					notesView = new TextView(activity.getApplicationContext());							
					notesView.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.scheduleTextPadding), 0, activity.getResources().getDimensionPixelSize(R.dimen.scheduleTextPadding), 0);
					notesView.setGravity(Gravity.CENTER_VERTICAL);					
					
					ThemeHelper.applyTextStyle(activity, notesView, R.style.labelsRegular);
					
					notesView.setTextColor(notesColor);
					
					// Notes get the longer 50-character limit and their own highlight setting.
					strNotes = highlightMatches(activity, notesText, boundaryText, 50, mode == FilterType.BY_TEXT && highlightInNotes && highlightInItems);
					notesView.setText(strNotes);
					
					notesView.setTypeface(Typeface.DEFAULT, android.graphics.Typeface.ITALIC);

					notesView.setSingleLine(true);
					notesView.setEllipsize(TextUtils.TruncateAt.END);


					
					final ReservationCheckBox reservationBox;
					
					// The box carries the reservation id that countCheckedItems uses to delete.
					reservationBox = new ReservationCheckBox(activity, reservationId);	
					
					reservationBox.setButtonDrawable(checkboxDrawable);
					
					
					// Measured before it is attached, so its width can size the detail row below.
					// The width left after the last row also tells the end of the method whether
					// any row was built.
					reservationBox.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					lastCheckedWidth = reservationBox.getMeasuredWidth(); 

					
					final TextView spacerView;
					spacerView = new TextView(activity.getApplicationContext());
					spacerView.setPadding(0, 0, 0, 0);
					
					ThemeHelper.applyTextStyle(activity, spacerView, R.style.labelsRegular);					
					spacerView.setText("");
					
					
					
					// one-pixel-wide checkbox used as a spacer at the start of the row
					final CheckBox altTogglePlaceholder = new CheckBox(activity);
					altTogglePlaceholder.setButtonDrawable(checkboxDrawable);
					altTogglePlaceholder.setWidth(spacerWidth);
					altTogglePlaceholder.setBackgroundColor(0x112233);
					
					
					// The checkbox-column row: the reservation box followed by an empty spacer
					// text view.
					final LinearLayout checkRow = new LinearLayout(activity);	
					checkRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					checkRow.setOrientation(LinearLayout.HORIZONTAL);
					checkRow.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.scheduleTextPadding2), 0, activity.getResources().getDimensionPixelSize(R.dimen.scheduleTextPadding2), 0);

					
					
					checkRow.addView(reservationBox, wrapParamsGroup2);
					checkRow.addView(spacerView, wrapParamsGroup);
					
					
					
					// Posted before the matching detail row, so both columns receive each item's
					// rows in the same order.
					runQueue.post(new Runnable(){
						public void run(){
							((LinearLayout)activity.findViewById(R.id.layoutList)).addView(checkRow, lparams);										
						}
					});
					
				
					final LinearLayout contentRow;
					
					contentRow = new LinearLayout(activity);
					
					contentRow.setOrientation(LinearLayout.HORIZONTAL);
					
					// The detail row gets a minimum width of the screen width minus room for the
					// checkbox column. That room is 1.5 times the checkbox width when the column
					// is shown, otherwise twice the row padding. With a 1080-pixel screen and a
					// 60-pixel box the minimum is 1080 - 90 = 990. A box width or result of 10 or
					// less leaves the row without a minimum.
					if(lastCheckedWidth > 10){
						
						int rowWidth = ScreenHelper.getScreenWidth(activity);
						
						if(activity.findViewById(R.id.layoutList).getVisibility()==View.VISIBLE){
							rowWidth = rowWidth - (int)(lastCheckedWidth*1.5f);
						}else{
							rowWidth = rowWidth - (activity.getResources().getDimensionPixelSize(R.dimen.scheduleTextPadding2)*2);
						}
						
						if(rowWidth > 10){
							contentRow.setMinimumWidth(rowWidth);
						}
						
						
					}
					
					
					// Child order sets the order on screen: placeholder, color block, service when
					// built, time, duration, employee when built, title, persons, notes.
					contentRow.addView(altTogglePlaceholder, spacerParams);
					
					contentRow.addView(colorBlock, colorBlockParams);
					
					
					if(mode == FilterType.BY_USER || mode == FilterType.BY_EMPLOYEE || mode == FilterType.BY_GROUP || filterId == -1){
						contentRow.addView(serviceView, wrapParamsGroup);
					}
					
					contentRow.addView(timeView, wrapParamsGroup);
					contentRow.addView(durationView, wrapParamsGroup);
					
					
					if(mode != FilterType.BY_EMPLOYEE){
						contentRow.addView(employeeView, wrapParamsGroup);
					}
					
					
					// The title view is added only for a non-empty stored title, though it is
					// built for every item.
					if(item.getValues().getAsString(activity.getString(R.string.colEvAbsenceTitle_dbhelper)) != null && !item.getValues().getAsString(activity.getString(R.string.colEvAbsenceTitle_dbhelper)).isEmpty()){
						contentRow.addView(tv,  wrapParamsGroup);
					}
					
					if(personsName != null && !personsName.isEmpty()){
						contentRow.addView(personsView, wrapParamsGroup);
					}
					
					contentRow.addView(notesView, wrapParamsGroup);
					
					
					contentRow.setBackgroundResource(ThemeHelper.resolveResourceId(activity, R.attr.buttonBackground));
					contentRow.setPadding(0,0,0,0);		
					// In user or employee mode, when the starting intent has a "cid" extra, a
					// click opens CsAppMl22Activity at the item's date. Otherwise the date goes
					// back as an OK result and this activity finishes.
					contentRow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							if((mode == FilterType.BY_USER || mode == FilterType.BY_EMPLOYEE) && activity.getIntent() != null && activity.getIntent().hasExtra("cid")){
								Intent intent = new Intent(activity, CsAppMl22Activity.class);	
								intent.putExtra("y", year);
								intent.putExtra("m", month);
								intent.putExtra("d", day);
								activity.startActivity(intent);
							}else{							
								Intent intent=new Intent();		
								intent.putExtra("y", year);
								intent.putExtra("m", month);
								intent.putExtra("d", day);
								activity.setResult(Activity.RESULT_OK, intent);					
								activity.finish();					
							}
						}
					});
					
					
					
					// The detail row is posted right after its checkbox row.
					runQueue.post(new Runnable() {
						public void run() {
							((LinearLayout)activity.findViewById(R.id.layoutListCustom)).addView(contentRow, lparamsside);						   
						} 
					});						
									
				}
				
				// Still -1 means the loop built no row, so the checkbox column is hidden the same
				// way toggleListVisibility hides it.
				if(lastCheckedWidth == -1){
					
					

					runQueue.post(new Runnable() {
						public void run() {
			    		    activity.findViewById(R.id.layoutListBox).setVisibility(View.GONE);
			    		    activity.findViewById(R.id.layoutList).setVisibility(View.GONE);
			    		    activity.findViewById(R.id.imageButtonMax).setVisibility(View.GONE);
			    		    activity.findViewById(R.id.imageButtonMin).setVisibility(View.VISIBLE);
						} 
					});						
			    		

				}
			
	}

	
	/**
	 * Counts checked reservation checkboxes in the checkbox column. When onlyCount is false and
	 * db is given, each checked reservation is also deleted. The count is returned either way.
	 */
	static int countCheckedItems(Activity activity, DatabaseHelper db, boolean onlyCount){

		int cnt=0;
		LinearLayout fullViewList = activity.findViewById(R.id.layoutList);
	    LinearLayout listViewSingle;
	    			    	    	
		// Walks the same structure bindSelectAll does: LinearLayout rows of layoutList and the
		// ReservationCheckBox children inside them.
		for(int i=0;i<fullViewList.getChildCount();i++){
			
			if(!(fullViewList.getChildAt(i) instanceof LinearLayout)){
				continue;
			}
			
			listViewSingle = (LinearLayout)fullViewList.getChildAt(i);
			
			for(int j=0;j<fullViewList.getChildCount();j++){
				
				if(!(listViewSingle.getChildAt(j) instanceof ReservationCheckBox)){
					continue;
				}
				
				ReservationCheckBox cb = (ReservationCheckBox)listViewSingle.getChildAt(j);
				
				if(!cb.isChecked()){
					continue;
				}
				
				cnt++;
				
				// A null db makes this a pure count even when onlyCount is false. Deleting leaves
				// the row views in place.
				if(!onlyCount && db != null){
					AppointmentQuery.deleteAppointment(cb.getReservationId(), activity, db);
				}				

			}	    	    	
		}
		
		return cnt;
		
	}
	
	
}
