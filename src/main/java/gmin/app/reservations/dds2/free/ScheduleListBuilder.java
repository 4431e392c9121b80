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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

	
	private static int lastCheckedWidth = -1;
	
	/**
	 * Flattens newlines, trims the text to a window around the first match and, when highlight is
	 * set, marks every match. Example: maxLength 35 and first match at 40 gives half 17, so the
	 * text restarts at 23 with "..." in front, then is cut to 35 chars plus "...".
	 */
	private static SpannableString highlightMatches(Context ctx, String text, String query, int maxLength, boolean highlight){
		
		text = text.replace("\n", " ");
		
		int index_f = text.toLowerCase().indexOf(query.toLowerCase());
		int halfLength = maxLength / 2;
		if(index_f > halfLength){
			int left_limit = text.toLowerCase().indexOf(query.toLowerCase()) - halfLength;
			text = "..." + text.substring(left_limit);
		}
		if(text.length() > maxLength){
			text=text.substring(0, maxLength)+"...";
		}
		
		SpannableString str = new SpannableString(text);
		
		if(!highlight){
			return str;
		}

		// Queries with fewer than two non-blank characters are never marked.
		if(query.trim().length()<2){
			return str;
		}

		int bls = ThemeHelper.resolveColor(ctx, R.attr.drawableScheduleNoconClear);		

		if(ThemeHelper.getThemeIndex(ctx)>=4){
			bls = ThemeHelper.resolveColor(ctx, R.attr.drawableScheduleEventsGoneTitleColor);
		}
		
		int start_ = 0;
		
		// Each search restarts one past the last hit, so overlapping matches are marked too. A
		// miss ends the loop.
		while(start_ < text.length() ){
			
			index_f = text.toLowerCase().indexOf(query.toLowerCase(), start_);
			if(index_f>=0){
				start_ = index_f+1;
				str.setSpan(new BackgroundColorSpan(0x33BBBBBB), index_f, index_f + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
				str.setSpan(new ForegroundColorSpan(bls), index_f, index_f + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
			}else{
				start_ = str.length();
			}
			
		}	
		
		return str;
	}

		

	

	/**
	 * The preference file and its key share one name, which differs for start and end. With
	 * nothing saved, start is today at 00:00:00 and end is one month ahead at 23:58:00. On an
	 * exception the calendar is returned as it stood.
	 */
	public static long getSavedDateMillis(Context ctx, boolean is_start){

		Calendar cal_start = Calendar.getInstance();
		try{
			// separate preference files for the start and the end date
			String sp = "spsft";
			if(!is_start){
				sp = "spstt";
			}
			
			SharedPreferences tempSettings = ctx.getSharedPreferences(sp, android.content.Context.MODE_PRIVATE);
			
			if (tempSettings.contains(sp)){
				cal_start.setTimeInMillis(tempSettings.getLong(sp, 0)); 
				
			}else{
				
				if(!is_start){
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
	 * Ticking select-all gives every reservation checkbox in the rows of the checkbox column the
	 * same state.
	 */
	static void bindSelectAll(final Activity activity){

		CheckBox selectAll = (CheckBox)activity.findViewById(R.id.checkBoxSelectAll);
        
    	selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {   		
    		
    	    @Override
    	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    			if(activity == null){
    				return;
    			}
    	    		    		
    	    	LinearLayout fullListView = (LinearLayout)activity.findViewById(R.id.layoutList);
    	    	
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
	 * Flips the list panel. The Max and Min buttons always end with opposite visibility.
	 */
	static void toggleListVisibility(Activity activity){
		
		if(((RelativeLayout)activity.findViewById(R.id.layoutListBox)).getVisibility() == View.VISIBLE){
			((RelativeLayout)activity.findViewById(R.id.layoutListBox)).setVisibility(View.GONE);
			((LinearLayout)activity.findViewById(R.id.layoutList)).setVisibility(View.GONE);
			((ImageButton)activity.findViewById(R.id.imageButtonMax)).setVisibility(View.GONE);
			((ImageButton)activity.findViewById(R.id.imageButtonMin)).setVisibility(View.VISIBLE);
		}else{
			((RelativeLayout)activity.findViewById(R.id.layoutListBox)).setVisibility(View.VISIBLE);
			((LinearLayout)activity.findViewById(R.id.layoutList)).setVisibility(View.VISIBLE);
			((ImageButton)activity.findViewById(R.id.imageButtonMax)).setVisibility(View.VISIBLE);
			((ImageButton)activity.findViewById(R.id.imageButtonMin)).setVisibility(View.GONE);
		}
		
	}
	
	
	
	/**
	 * Writes under the same file and key that getSavedDateMillis reads. commit writes
	 * synchronously, and errors are dropped.
	 */
	public static void saveDateMillis(Context ctx, boolean is_start, long millis){
		try{
			
			String sp = "spsft";
			if(!is_start){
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
	 * Views are built here and added only through runQueue. A Handler runs its posts in order, so
	 * the clearing post runs before any row is added. Each kept item posts one checkbox row to
	 * layoutList and one content row to layoutListCustom in the same order, so the n-th child of
	 * each belongs to the same reservation.
	 */
	public static void populateList(final long data_id, final FilterType mode, final Handler runQueue, final Activity activity, 
			final DatabaseHelper db, final ContentValues periodBoundariesData, 
			final Calendar cal_si, Calendar cal_so, String boundaryText){
		 
		Calendar timeFrom;
		Calendar timeTo;
		
		SharedPreferences tempSettings = activity.getSharedPreferences(activity.getPackageName(), android.content.Context.MODE_PRIVATE);
		boolean highlightInItems = tempSettings.getBoolean(activity.getString(R.string.settHignlightSearchResults), true);
		boolean highlightInNotes = tempSettings.getBoolean(activity.getString(R.string.settHighlightedSearchInNotes), true);
		boolean highlightInTitle = tempSettings.getBoolean(activity.getString(R.string.settHighlightedSearchInItems), true);
				
		
		ThemeHelper.resolveColor(activity, R.attr.drawableScheduleBackground);
		
		int timeColor = ThemeHelper.resolveColor(activity, R.attr.drawableScheduleTimeColor);
		int serviceColor = ThemeHelper.resolveColor(activity, R.attr.drawableScheduleServiceColor);
		int employeeColor = ThemeHelper.resolveColor(activity, R.attr.drawableScheduleEmployeeColor);
		int groupColor = ThemeHelper.resolveColor(activity, R.attr.drawableScheduleGroupColor);
		int eventColor = ThemeHelper.resolveColor(activity, R.attr.drawableScheduleTextColor);
		int notesColor = ThemeHelper.resolveColor(activity, R.attr.drawableScheduleNotesAndLabelsColor);
		
		
		
		LinearLayout.LayoutParams wrapParamsGroup	= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
		wrapParamsGroup.setMargins((int)activity.getResources().getDimensionPixelSize(2131165344)*2, 0, 0, 0);		

		LinearLayout.LayoutParams wrapParamsGroup2	= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		wrapParamsGroup2.gravity=Gravity.CENTER_VERTICAL;
		wrapParamsGroup2.setMargins((int)(activity.getResources().getDimensionPixelSize(R.dimen.schedulePluserPadding)*0.73f), 0, 0, 0);		
		
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)(activity.getResources().getDimensionPixelSize(2131165359)*1f));
		lparams.setMargins(0, 0, 0, 0);		
		lparams.gravity=Gravity.CENTER_VERTICAL;		
		
		LinearLayout.LayoutParams lparamsside = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(activity.getResources().getDimensionPixelSize(2131165359)*1f));
		lparamsside.setMargins(0, 0, 0, 0);		
		lparamsside.gravity=Gravity.CENTER_VERTICAL;
		
		
		int wdth__ = 1;
		
		
		LinearLayout.LayoutParams lparamsCheckAll_2 = new LinearLayout.LayoutParams(wdth__, ViewGroup.LayoutParams.WRAP_CONTENT);
		lparamsCheckAll_2.setMargins(0, 0, 0, 0);   		
		lparamsCheckAll_2.gravity=Gravity.CENTER_VERTICAL;
		
		LinearLayout.LayoutParams lparamsCheckAll_3 = new LinearLayout.LayoutParams(activity.getResources().getDimensionPixelSize(2131165380), activity.getResources().getDimensionPixelSize(2131165379));
		lparamsCheckAll_3.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.schedulePluserPadding), 0, 0, 0);   		
		lparamsCheckAll_3.gravity=Gravity.CENTER_VERTICAL;
		
				
		
		
		
		// Clears both columns and unticks select-all. This must be posted before any row.
		runQueue.post(new Runnable() {
		     public void run() {
			   	LinearLayout fullListView = (LinearLayout)activity.findViewById(R.id.layoutList);
			   	fullListView.removeAllViews();
			   	fullListView = (LinearLayout)activity.findViewById(R.id.layoutListCustom);
			   	fullListView.removeAllViews();
			   	((CheckBox)activity.findViewById(R.id.checkBoxSelectAll)).setChecked(false);
		   }
		});
		

		ArrayList<AbsenceEntry> items = null;
		
		if(mode == FilterType.BY_USER){
			items = AppointmentQuery.queryAppointments(true, -9999, -9999, activity, db, cal_si.getTimeInMillis(), cal_so.getTimeInMillis(), activity.getResources().getInteger(R.integer.valUnlimitedItems));

		}else if(mode == FilterType.BY_SERVICE){
			items = AppointmentQuery.queryAppointments(true, -9999, data_id, activity, db, cal_si.getTimeInMillis(), cal_so.getTimeInMillis(), activity.getResources().getInteger(R.integer.valUnlimitedItems));
		}else if(mode == FilterType.BY_GROUP){
			items = AppointmentQuery.queryAppointments(true, -9999, -9999,               activity, db, cal_si.getTimeInMillis(), cal_so.getTimeInMillis(), activity.getResources().getInteger(R.integer.valUnlimitedItems));
			
		}else if(mode == FilterType.BY_EMPLOYEE){
			items = AppointmentQuery.queryAppointments(true, -9999, -9999,               activity, db, cal_si.getTimeInMillis(), cal_so.getTimeInMillis(), activity.getResources().getInteger(R.integer.valUnlimitedItems));
		}else if(mode == FilterType.BY_TEXT){

			// Empty search text returns after the clearing post, so the lists stay empty.
			if(boundaryText == null || boundaryText.isEmpty()){
				return;
			}
			// escape the LIKE wildcards; highlighting keeps the raw text
			String escapedText = boundaryText.replace("%", "\\%").replace("_", "\\_");
			items = AppointmentQuery.searchAppointments(true, activity, db, cal_si.getTimeInMillis(), cal_so.getTimeInMillis(), escapedText);
		}
		
		// A mode matched by no branch leaves items null and the lists empty.
		if(items == null){
			return;
		}
		
		
		timeFrom = Calendar.getInstance();
		timeTo = Calendar.getInstance();

		
		SpannableString strTitle;
		SpannableString strNotes;
		
		View blAllItem;
		

		HashMap employeesMap = AbsenceQuery.getNameMap(activity, db);
		HashMap serviceMap = ServiceQuery.getNameMap(activity, db);
		HashMap groupColorCodes = ColorMapLoader.getBackgroundMap(activity, db);
		
		int groupBackColor;
		
		int it = ThemeHelper.resolveResourceId(activity, R.attr.customCheckbox);

		// Stays -1 unless a row is built. After the loop this hides the panel when nothing is
		// shown.
		lastCheckedWidth = -1;		
		
		FOR_2_labl0:
		for (AbsenceEntry itss : items) {

					timeFrom.setTimeInMillis(itss.getValues().getAsLong(activity.getString(R.string.colEvAbsenceDate_dbhelper)));
					timeTo.setTimeInMillis(itss.getValues().getAsLong(activity.getString(R.string.colEvAbsenceDate_dbhelper))+itss.getValues().getAsLong(activity.getString(R.string.colEvAbsenceDuration_dbhelper)));

					// Keeps every item that overlaps the range. An item ending exactly at the
					// range start, or starting exactly at its end, still counts.
					if(timeTo.getTimeInMillis() < cal_si.getTimeInMillis() || timeFrom.getTimeInMillis() > cal_so.getTimeInMillis()){
						continue;
					}

					final long reservationId = itss.getId();
										
					final String users_selected_text = itss.getValues().getAsString(activity.getString(R.string.colEvAbsenceUserId_dbhelper));

					// The loading calls above receive data_id only in service mode, so the user,
					// group and employee filters run here on the loaded items.
					if(mode == FilterType.BY_USER){
						
						// skip the item unless the selected user is among its users
						ForL_06:
						{
							// The Long is unboxed for == against data_id, so values are compared,
							// not references.
							for(Long ii:(ArrayList<Long>)AppointmentQuery.parseIds(users_selected_text)){
								if(ii == data_id){
									break ForL_06;
								}
							}
							continue FOR_2_labl0;
						}
						
					}else if(mode == FilterType.BY_GROUP){
						
						if(data_id != itss.getValues().getAsLong(activity.getString(R.string.colEvAbsenceProjectId_dbhelper))){
							continue;
						}
								
												
					}else if(mode == FilterType.BY_EMPLOYEE){
						
						if(data_id != itss.getValues().getAsLong(activity.getString(R.string.colEvAbsenceResourceId_dbhelper))){
							continue;							
						}
						
					}				
					
					final String schedule_item_time = "" + DateFormatter.formatTime(activity, timeFrom);
					final String schedule_item_duration = DateFormatter.formatDuration(activity, itss.getValues().getAsLong(activity.getString(R.string.colEvAbsenceDuration_dbhelper)));
					String additionalComment = "";

					final int year_ = timeFrom.get(Calendar.YEAR);
					final int month_ = timeFrom.get(Calendar.MONTH);
					final int day_ = timeFrom.get(Calendar.DATE);							
					
					final String notesText = itss.getValues().getAsString(activity.getString(R.string.colAbsencNotes_dbhelper)).toString().replace("\n", " ");
					String personsName = "";
					
					// Builds text like "( Ann Lee, Bo Kim )". Users that fail to load are skipped.
					// Past 100 characters the text is cut and given "...", the loop stops, and "
					// )" is still appended.
					if(users_selected_text != null && !users_selected_text.isEmpty()){

						for(Long uid:(ArrayList<Long>)AppointmentQuery.parseIds(users_selected_text)){
							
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
					// dropped. tv13 below is built and added under this same condition. The two
					// must stay matched, or a null view gets added.
					if(mode == FilterType.BY_USER || mode == FilterType.BY_EMPLOYEE || mode == FilterType.BY_GROUP || data_id == -1){
						additionalComment = (String)serviceMap.get(itss.getValues().getAsLong(activity.getString(R.string.colEvAbsenceSK_dbhelper)));
						
						if(additionalComment == null || additionalComment.isEmpty()){
							continue;
						}

					}					
					
					
					final String employeeName = (String)employeesMap.get(itss.getValues().getAsLong(activity.getString(R.string.colEvAbsenceResourceId_dbhelper)));
					
					
					// Except in employee mode, rows without an employee name are dropped. tv11 is
					// null exactly in employee mode and is added only outside it.
					if(mode != FilterType.BY_EMPLOYEE){
						if(employeeName == null || employeeName.isEmpty()){
							continue;
						}
					}
					
					final int finaly = year_;
					final int finalm = month_;
					final int finald = day_;

				

					final TextView tv2;
					tv2 = new TextView(activity.getApplicationContext());								
					tv2.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.scheduleTextPadding), 0, 0, 0);					

					ThemeHelper.applyTextStyle(activity, tv2, R.style.labelsRegular);					
					
					strTitle = new SpannableString(schedule_item_time);
					tv2.setText(strTitle);						
					tv2.setTextColor(timeColor);
					tv2.setSingleLine(true);
					tv2.setEllipsize(TextUtils.TruncateAt.END);
					tv2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

					final TextView tv10;								
					tv10 = new TextView(activity.getApplicationContext());								
					tv10.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.scheduleTextPadding), 0, 0, 0);

					ThemeHelper.applyTextStyle(activity, tv10, R.style.labelsRegular);					
					
					
					strTitle = new SpannableString(schedule_item_duration);
					tv10.setText(strTitle);						
					tv10.setTextColor(serviceColor);
					tv10.setSingleLine(true);
					tv10.setEllipsize(TextUtils.TruncateAt.END);
					tv10.setGravity(Gravity.CENTER_VERTICAL);
					
					

					final TextView tv11;
					
					if(mode != FilterType.BY_EMPLOYEE){
						tv11 = new TextView(activity.getApplicationContext());								
						tv11.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.scheduleTextPadding), 0, 0, 0);

						ThemeHelper.applyTextStyle(activity, tv11, R.style.labelsRegular);				
						
						
						strTitle = new SpannableString(employeeName);
						tv11.setText(strTitle);						
						tv11.setTextColor(employeeColor);
						tv11.setSingleLine(true);
						tv11.setEllipsize(TextUtils.TruncateAt.END);
						tv11.setGravity(Gravity.CENTER_VERTICAL);
					}else{
						tv11=null;
					}
					
					final TextView tv13;
					
					
					if(mode == FilterType.BY_USER || mode == FilterType.BY_EMPLOYEE || mode == FilterType.BY_GROUP 
							||  data_id == -1){
						tv13 = new TextView(activity.getApplicationContext());								
						tv13.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.scheduleTextPadding), 0, 0, 0);

						ThemeHelper.applyTextStyle(activity, tv13, R.style.labelsRegular);				
						
						
						strTitle = new SpannableString(additionalComment);
						tv13.setText(strTitle);						
						tv13.setTextColor(groupColor);
						tv13.setSingleLine(true);
						tv13.setEllipsize(TextUtils.TruncateAt.END);
						tv13.setGravity(Gravity.CENTER_VERTICAL);
					}else{
						tv13 = null;
					}
					
					
					blAllItem = new View(activity);
					blAllItem.setClickable(false);
					
					
					// The looked-up value is used as a background resource id for the colour
					// block.
					groupBackColor = (Integer)groupColorCodes.get(itss.getValues().getAsLong(activity.getString(R.string.colEvAbsenceProjectId_dbhelper)));								
					blAllItem.setBackgroundResource(groupBackColor);					

					final TextView tv;
					
					
					
					tv = new TextView(activity);	
					tv.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.scheduleTextPadding), 0, activity.getResources().getDimensionPixelSize(R.dimen.scheduleTextPadding), 0);
					tv.setGravity(Gravity.CENTER_VERTICAL);
					
					ThemeHelper.applyTextStyle(activity, tv, R.style.labelsRegular);
					
					tv.setTextColor(eventColor);					
					
					
					String titl;
					
					titl = itss.getValues().getAsString(activity.getString(R.string.colEvAbsenceTitle_dbhelper));
					// Marking happens only in text-search mode and when the settings allow it. The
					// title window is 35 chars and the notes window is 50.
					strTitle = highlightMatches(activity, titl == null ? "" : titl, boundaryText, 35, mode == FilterType.BY_TEXT && highlightInTitle && highlightInItems);
					
					tv.setText(strTitle);
					tv.setTypeface(Typeface.DEFAULT, android.graphics.Typeface.BOLD);
					tv.setSingleLine(true);
					tv.setEllipsize(TextUtils.TruncateAt.END);			
	
					final TextView tv5;
					tv5 = new TextView(activity.getApplicationContext());						
					
					strNotes = new SpannableString(personsName);
					if(personsName != null && !personsName.isEmpty()){
						tv5.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.scheduleTextPadding), 0, activity.getResources().getDimensionPixelSize(R.dimen.scheduleTextPadding), 0);
						tv5.setGravity(Gravity.CENTER_VERTICAL);			
						
						ThemeHelper.applyTextStyle(activity, tv5, R.style.labelsRegular);
						
						tv5.setText(strNotes);
						tv5.setTextColor(eventColor);
						tv5.setTypeface(Typeface.DEFAULT, android.graphics.Typeface.NORMAL);
						tv5.setSingleLine(true);
						tv5.setEllipsize(TextUtils.TruncateAt.END);	
					}
	

					final TextView tv4;
					tv4 = new TextView(activity.getApplicationContext());							
					tv4.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.scheduleTextPadding), 0, activity.getResources().getDimensionPixelSize(R.dimen.scheduleTextPadding), 0);
					tv4.setGravity(Gravity.CENTER_VERTICAL);					
					
					ThemeHelper.applyTextStyle(activity, tv4, R.style.labelsRegular);
					
					tv4.setTextColor(notesColor);
					
					strNotes = highlightMatches(activity, notesText, boundaryText, 50, mode == FilterType.BY_TEXT && highlightInNotes && highlightInItems);
					tv4.setText(strNotes);
					
					tv4.setTypeface(Typeface.DEFAULT, android.graphics.Typeface.ITALIC);

					tv4.setSingleLine(true);
					tv4.setEllipsize(TextUtils.TruncateAt.END);


					
					final CheckBox rt;
					final ReservationCheckBox rtt;
					
					rtt = new ReservationCheckBox(activity, reservationId);	
					rt = (CheckBox)rtt;
					
					rt.setButtonDrawable(it);
					
					
					// The measured width feeds the minimum row width below. It also marks that at
					// least one row was built.
					rt.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					lastCheckedWidth = rt.getMeasuredWidth(); 

					
					final TextView spc;
					spc = new TextView(activity.getApplicationContext());
					spc.setPadding(0, 0, 0, 0);
					
					ThemeHelper.applyTextStyle(activity, spc, R.style.labelsRegular);					
					spc.setText("");
					
					
					
					// one-pixel-wide checkbox used as a spacer at the start of the row
					final CheckBox altTogglePlaceholder = new CheckBox(activity);
					altTogglePlaceholder.setButtonDrawable(it);
					altTogglePlaceholder.setWidth(wdth__);
					altTogglePlaceholder.setBackgroundColor(0x112233);
					
					
					final LinearLayout tv3 = new LinearLayout(activity);	
					tv3.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					tv3.setOrientation(LinearLayout.HORIZONTAL);
					tv3.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.scheduleTextPadding2), 0, activity.getResources().getDimensionPixelSize(R.dimen.scheduleTextPadding2), 0);

					
					
					// Within the checkbox column, only the ReservationCheckBox is looked for by
					// select-all and countCheckedItems.
					tv3.addView(rtt, wrapParamsGroup2);
					tv3.addView(spc, wrapParamsGroup);
					
					final LinearLayout.LayoutParams fff = lparams;
					
					
					runQueue.post(new Runnable(){
						public void run(){
							((LinearLayout)activity.findViewById(R.id.layoutList)).addView(tv3, fff);										
						}
					});
					
				
					final LinearLayout ll2;
					
					ll2 = new LinearLayout(activity);
					
					ll2.setOrientation(LinearLayout.HORIZONTAL);
					
					// Widths of 10 px or less are treated as unmeasured. Example: a 1080 px screen
					// and a 60 px checkbox with the checkbox column visible give a minimum row
					// width of 1080 - 90 = 990.
					if(lastCheckedWidth > 10){
						
						int avWIdth = ScreenHelper.getScreenWidth(activity);
						
						if(activity.findViewById(R.id.layoutList).getVisibility()==View.VISIBLE){
							avWIdth = avWIdth - (int)(lastCheckedWidth*1.5f);
						}else{
							avWIdth = avWIdth - (activity.getResources().getDimensionPixelSize(R.dimen.scheduleTextPadding2)*2);
						}
						
						if(avWIdth > 10){
							ll2.setMinimumWidth(avWIdth);
						}
						
						
					}
					
					
					ll2.addView(altTogglePlaceholder, lparamsCheckAll_2);
					
					ll2.addView(blAllItem, lparamsCheckAll_3);
					
					
					// Child order sets the column order: spacer, colour block, service, time,
					// duration, employee, title, persons, notes.
					if(mode == FilterType.BY_USER || mode == FilterType.BY_EMPLOYEE || mode == FilterType.BY_GROUP || data_id == -1){
						ll2.addView(tv13, wrapParamsGroup);
					}
					
					ll2.addView(tv2, wrapParamsGroup);
					ll2.addView(tv10, wrapParamsGroup);
					
					
					if(mode != FilterType.BY_EMPLOYEE){
						ll2.addView(tv11, wrapParamsGroup);
					}
					
					
					if(itss.getValues().getAsString(activity.getString(R.string.colEvAbsenceTitle_dbhelper)) != null && !itss.getValues().getAsString(activity.getString(R.string.colEvAbsenceTitle_dbhelper)).isEmpty()){
						ll2.addView(tv,  wrapParamsGroup);
					}
					
					if(personsName != null && !personsName.isEmpty()){
						ll2.addView(tv5, wrapParamsGroup);
					}
					
					ll2.addView(tv4, wrapParamsGroup);
					
					
					ll2.setBackgroundResource(ThemeHelper.resolveResourceId(activity, R.attr.buttonBackground));
					ll2.setPadding(0,0,0,0);		
					ll2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							// Calendar.MONTH is zero-based, so "m" carries 0 for January. In user
							// or employee mode with a "cid" extra, the day screen opens. Otherwise
							// the date goes back as the result and this activity finishes.
							if((mode == FilterType.BY_USER || mode == FilterType.BY_EMPLOYEE) && activity.getIntent() != null && activity.getIntent().hasExtra("cid")){
								Intent intent = new Intent(activity, CsAppMl22Activity.class);	
								intent.putExtra("y", ((int)finaly));
								intent.putExtra("m", ((int)finalm));
								intent.putExtra("d", ((int)finald));
								activity.startActivity(intent);
							}else{							
								Intent intent=new Intent();		
								intent.putExtra("y", ((int)finaly));
								intent.putExtra("m", ((int)finalm));
								intent.putExtra("d", ((int)finald));
								activity.setResult(Activity.RESULT_OK, intent);					
								activity.finish();					
							}
						}
					});
					
					
					final LinearLayout.LayoutParams fr44 = lparamsside;
					
					runQueue.post(new Runnable() {
						public void run() {
							((LinearLayout)activity.findViewById(R.id.layoutListCustom)).addView(ll2, fr44);						   
						} 
					});						
									
				}
				
				// No row was built, so the list panel collapses the same way toggleListVisibility
				// hides it.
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
	 * Counts checked reservation checkboxes in the checkbox column. When only_count is false and
	 * db is given, each checked reservation is also deleted. The count is returned either way.
	 */
	static int countCheckedItems(Activity activity, DatabaseHelper db, boolean only_count){

		int cnt=0;
		LinearLayout fullViewList = (LinearLayout)activity.findViewById(R.id.layoutList);
	    LinearLayout listViewSingle;
	    			    	    	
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
				
				if(!only_count && db != null){
					AppointmentQuery.deleteAppointment(cb.getReservationId(), activity, db);
				}				

			}	    	    	
		}
		
		return cnt;
		
	}
	
	
}
