/*
 * An Android screen that searches reservations for one subject over a date range and lists them,
 * with an HTML export. The "m" intent extra fixes searchMode: 0 picks a service, 1 a person
 * record, 2 a contact. The subject picker, the date picker and the list controls all feed
 * selectedId, fromDate and toDate, and each change starts a SearchTask. The task waits briefly off
 * the UI thread, then asks ScheduleListBuilder to build the list for those values. onCreate must
 * finish its setup before any of these paths run, because they rely on dbHelper, prefs and the
 * dates it creates.
 */
package gmin.app.reservations.dds2.free;

import app.absence.AbsenceQuery;
import app.absence.AdRequestFactory;
import app.absence.ColorMapLoader;
import app.absence.ConfirmDialog;
import app.absence.ContactActions;
import app.absence.ContactPicker;
import app.absence.DatabaseHelper;
import app.absence.DateFormatter;
import absence.DateRangePicker;
import app.absence.NetworkChecker;
import app.absence.ServiceMap;
import app.absence.ServicePicker;
import app.absence.ServiceQuery;
import app.absence.StorageManager;
import app.absence.ThemeHelper;
import app.files.FileChooser;
import filter.FilterType;
import app.report.HtmlReportWriter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.Locale;

public class SearchResourceReservationAct extends Activity {
	/**
	 * Set only when the app is not ad-free, so each lifecycle method checks it for null first.
	 */
	private AdView adView;
	
	/**
	 * Created with the activity on the UI thread. SearchTask posts its button changes through it
	 * and passes it on to populateList.
	 */
	Handler handler = new Handler();
    /**
     * Holds the latest search. onSearchClick and onDestroy cancel a running one before they
     * replace or drop it.
     */
    SearchTask searchTask = null;
		
	StorageManager prefs = null;
	DatabaseHelper dbHelper = null;
	ContentValues settingValues = null;
	
	/**
	 * -1 means no subject is chosen. updateDisplay then shows "*" in mode 0 and "?" in modes 1 and
	 * 2, and a mode 2 export writes nothing.
	 */
	private long selectedId = -1;
	private ServiceMap resultMap = new ServiceMap();
	
	/**
	 * Both stay null until onCreate loads the saved days. The picker, the search task and every
	 * export share them.
	 */
	Calendar fromDate = null;
	Calendar toDate = null;
	Activity activity = this;
	
	int searchMode;
	/**
	 * Read from the "cid" extra. Only mode 2 uses it, to preselect a contact and search at once.
	 */
	long presetId;
	long pendingId;
	
	/**
	 * The subject pickers deliver the chosen id in msg.obj as a boxed long. A null or -1 returns
	 * false and changes nothing. Any other id updates the label and runs a search straight away.
	 */
	Handler.Callback pickCallback = new Handler.Callback(){
		public boolean handleMessage(Message msg){
			if(msg.obj == null)
				return false;
			
			selectedId = (long) msg.obj;
			if (selectedId == -1)
				return false;
			
			updateDisplay();
			onSearchClick(findViewById(R.id.searchButton));
			return true;
		}
	};
	
	/**
	 * Dispatches on msg.arg1. onActivityResult also calls it directly to replay an export after a
	 * folder has been chosen.
	 */
	final Handler.Callback actionCallback = new Handler.Callback(){
		public boolean handleMessage(Message msg) {
			switch (msg.arg1) {
			case R.id.optionsButton:

				// Only acts when the list already has rows, so on an empty list the button does
				// nothing.
				if (((LinearLayout)activity.findViewById(R.id.layoutList)).getChildCount() > 0 ){
					findViewById(R.id.searchButton).performClick();
					ScheduleListBuilder.toggleListVisibility(activity);
				}
				
				break;

			case R.id.exportButton:
				FileChooser chooser = new FileChooser();

				// With no folder chosen yet, a folder request starts instead, and the export is
				// retried from onActivityResult.
				if (!chooser.isFolderSelected(activity)){
					chooser.requestBackupFolder(activity);
				}
				else{
					String fileName = "";
					String subjectName = "";
					
					// File names follow subject-FROM-TO.html, where each date is formatted with
					// %tY%tm%td as a four-digit year and two-digit month and day. For example, a
					// subject label "Main hall" becomes "Main_hall-<from>-<to>.html".
					switch(searchMode){
					case 0:
						
						// Spaces become underscores before trim, so trailing spaces survive as
						// underscores. A "*" label means no service is selected and is replaced by
						// the all_unassigned text, whose spaces the next step converts.
						subjectName = ((Button) findViewById(R.id.subjectBox)).getText().toString().replace(" ", "_").trim();
						if (subjectName.equals("*")){
							subjectName = activity.getString(R.string.all_unassigned);
						}
						fileName = subjectName.replace(" ", "_").concat("-").concat(String.format(Locale.getDefault(), "%tY%tm%td", fromDate, fromDate, fromDate ))
								.concat("-").concat(String.format(Locale.getDefault(), "%tY%tm%td", toDate, toDate, toDate )).concat(".html");
						
						HtmlReportWriter.exportDateRangeReport(
								activity, dbHelper, selectedId, fromDate, toDate, settingValues.getAsString(getResources().getString(R.string.key_timeline_period)), fileName);
						
						break;
						
					case 1:
						// Name and surname are joined with no separator. A missing record ends the
						// export and returns false.
						ContentValues personRow = ColorMapLoader.getRecord(selectedId, activity, dbHelper);
					    if(personRow == null)
					    	return false;
					    
					    subjectName = (personRow.getAsString( activity.getString(R.string.key_name)) + personRow.getAsString(activity.getString(R.string.key_surname)));
						fileName = subjectName.replace(" ", "_").concat("-").concat(String.format(Locale.getDefault(), "%tY%tm%td", fromDate, fromDate, fromDate ))
								.concat("-").concat(String.format(Locale.getDefault(), "%tY%tm%td", toDate, toDate, toDate )).concat(".html");
						
						HtmlReportWriter.exportPersonReport(
								activity, dbHelper, selectedId, fromDate, toDate, settingValues.getAsString(getResources().getString(R.string.key_timeline_period)), fileName);
																
						break;
						
					case 2:
						// Mode 2 needs a chosen contact; with -1 no file is written.
						if (selectedId == -1)
							return false;
						
						subjectName = ((Button) findViewById(R.id.subjectBox)).getText().toString().replace(" ", "_").trim();
						if (subjectName == null)
							return false;
						
						fileName = subjectName.replace(" ", "_").concat("-").concat(String.format(Locale.getDefault(), "%tY%tm%td", fromDate, fromDate, fromDate ))
								.concat("-").concat(String.format(Locale.getDefault(), "%tY%tm%td", toDate, toDate, toDate )).concat(".html");
						
						HtmlReportWriter.exportResourceReport(
								activity, dbHelper, selectedId, fromDate, toDate, settingValues.getAsString(getResources().getString(R.string.key_timeline_period)), fileName);
						
						break;
					}
					
				}
				break;
			}
			
			return true;
		}
	};
	
	final Handler.Callback clearCallback = new Handler.Callback(){
		public boolean handleMessage(Message msg){
			// Only the OK confirmation acts. The checked items are processed first, then
			// the list is rebuilt by a new search.
			if (msg.arg1 != R.id.confirm_default_key)
				return false; 
			
			ScheduleListBuilder.countCheckedItems(activity, dbHelper, false);
			onSearchClick(findViewById(R.id.searchButton));
			
			return true;
		}
	};
	
	/**
	 * The menu key opens the date range picker instead. Returning false keeps Android from showing
	 * a menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		DateRangePicker datePicker = new DateRangePicker();
		datePicker.show(activity, actionCallback, fromDate, toDate, false);
		return false;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The theme and the no-title feature must both be applied before setContentView. Android
		// rejects requestWindowFeature once content has been set.
		ThemeHelper.applyTheme(activity);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.search_resource_reservation);
		
		if(!NetworkChecker.isAdFree(activity)) {
			AdRequestFactory adFactory = new AdRequestFactory();
			adView = findViewById(R.id.adView);
			adView.loadAd(adFactory.createRequest(activity));
			findViewById(R.id.adView).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.adView).setVisibility(View.GONE);
		}
		
		// Without the "m" extra the screen stays bare. prefs, dbHelper and the dates remain null,
		// and the subject, search, clear and close listeners are never attached.
		if (!getIntent().hasExtra("m")){
			return;
		}
		
		searchMode = getIntent().getIntExtra("m", -1);
		presetId = getIntent().getLongExtra("cid", -1);
		
		// The helper created here is closed in onDestroy.
		prefs = new StorageManager(getApplicationContext());
		settingValues=StorageManager.readSettings(getApplicationContext());
		dbHelper = new DatabaseHelper(getApplicationContext());
		
		selectedId = -1;
		pendingId = -1;
		
		// Opens the picker that matches searchMode. All three report their choice to pickCallback.
		findViewById(R.id.subjectBox).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(searchMode){
				case 0:
					ServicePicker.showServicePicker(activity, v, dbHelper, pickCallback);
					break;
				case 1:
					ContactActions.showContactMenu(activity, v, dbHelper, pickCallback);
					break;
				case 2:
					ContactPicker.show(activity, dbHelper, v, activity.getString(R.string.empty), false, pickCallback);
					break;
				}
			}
		});
		
		findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchClick(v);
			}
		});
		
		// The result list stays hidden until a search fills it and ScheduleListBuilder toggles it.
		findViewById(R.id.layoutListBox).setVisibility(View.GONE);
		findViewById(R.id.layoutList).setVisibility(View.GONE);

		ScheduleListBuilder.bindSelectAll(activity);
		findViewById(R.id.clearButton).setOnClickListener(new View.OnClickListener() {		  
			@Override
			public void onClick(View v) {			 
				// Called with true here only to count the checked items. The confirmation dialog
				// appears only when at least one item is checked.
				if (ScheduleListBuilder.countCheckedItems(activity, dbHelper, true) > 0){
					ConfirmDialog.showDialog(v, "?", "", clearCallback, false);
				}

			}
		});
		
		findViewById(R.id.clearButton).setVisibility(View.GONE);
		findViewById(R.id.closeButton).setVisibility(View.VISIBLE);
		findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {		  
			@Override
			public void onClick(View v) {
				onCancelClick(v);
			}
		});
		
		// Dates are set only when null. The start gets the timeline start hour at :00:00 and the
		// end gets the end hour at :59:00. For example, settings "8" and "18" give 08:00:00 to
		// 18:59:00 on the saved days. A non-numeric setting makes parseInt throw.
		if(fromDate == null) {
			fromDate = Calendar.getInstance();
			fromDate.setTimeInMillis(ScheduleListBuilder.getSavedDateMillis(getApplicationContext(), true));
		}
		fromDate.set(Calendar.HOUR_OF_DAY, Integer.parseInt(prefs.getValue(activity.getString(R.string.key_timeline_start))));
		fromDate.set(Calendar.MINUTE, 0);
		fromDate.set(Calendar.SECOND, 0);
		
		if(toDate == null) {
			toDate = Calendar.getInstance();
			toDate.setTimeInMillis(ScheduleListBuilder.getSavedDateMillis(getApplicationContext(), false));
		}
		toDate.set(Calendar.HOUR_OF_DAY, Integer.parseInt(prefs.getValue(activity.getString(R.string.key_timeline_end))));
		toDate.set(Calendar.MINUTE, 59);
		toDate.set(Calendar.SECOND, 0);
		
		((TextView) findViewById(R.id.dateText)).setText(DateFormatter.formatDate(activity, fromDate)
			+ "  -  " + DateFormatter.formatDate(activity, toDate));
		
		findViewById(R.id.dateBox).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DateRangePicker datePicker = new DateRangePicker();
				datePicker.show(activity, actionCallback, fromDate, toDate, false);
			}
		});
		
		// Runs after the pickers and dates are ready. At this point selectedId is still -1, so the
		// label shows the no-selection state.
		loadResults();
		updateDisplay();
		
		String[] data = new String[resultMap.size()];
		    resultMap.values().toArray(data);
		    
		// A preset contact in mode 2 is shown and searched immediately, so the list opens without
		// a tap.
		if(searchMode == 2 && presetId != -1) {
			selectedId = presetId;
			showSelection(presetId);
			onSearchClick(findViewById(R.id.searchButton));
		}
	}
	
	/**
	 * Reads every person row and maps _id to "name surname". An empty table leaves the map as it
	 * was. The cursor is closed whether or not rows were found.
	 */
	private boolean loadResults(){
		new ServiceMap();
		
		String table = getApplicationContext().getResources().getString(R.string.table_persons);
		String[] columns = {"_id", getApplicationContext().getResources().getString(R.string.key_surname), getApplicationContext().getResources().getString(R.string.key_name),
	  			getApplicationContext().getResources().getString(R.string.key_phone), getApplicationContext().getResources().getString(R.string.key_color_id), 
	  			getApplicationContext().getResources().getString(R.string.key_color_stamp)};
	
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		 Cursor inputCursor = db.query(table, columns, null, null, null, null, null, null);
		    if (inputCursor != null && inputCursor.moveToFirst()) {
		      
		    	Long id = new Long(0);
		    	
		      do {
		        id = inputCursor.getLong(inputCursor.getColumnIndex("_id"));
		            resultMap.put(
		            		id, 
		            		inputCursor.getString(inputCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.key_name))) + " " + 
		            		inputCursor.getString(inputCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.key_surname))));
		            
		      } while (inputCursor.moveToNext());
		    }

		    if(inputCursor != null)
		    	inputCursor.close();
		    
		return true;
	}
	
	
	/**
	 * Uses the company name when present. Otherwise it joins the contact name and surname, adding
	 * the space only when the name is non-empty. For example, name "A" and surname "B" give "A B",
	 * and an empty name gives "B". A missing row returns early and leaves selectedId unchanged.
	 */
	private void showSelection(long id){
		ContentValues row = AbsenceQuery.getEmployee(id, activity, dbHelper);
		if (row == null)
			return;
	
		String selectedName = row.getAsString(activity.getString(R.string.key_company_name));
		if (selectedName.isEmpty()){
			selectedName = row.getAsString(activity.getString(R.string.key_contact_name));
			if (!selectedName.isEmpty()){
				selectedName += " ";
			}
			selectedName += row.getAsString(activity.getString(R.string.key_contact_surname));
		}
		
		Button button = findViewById(R.id.subjectBox);
		button.setBackgroundResource(ThemeHelper.resolveResourceId(activity, R.attr.item_selector));
		
		// Text is white under themes whose index is below 4 and black otherwise.
		if (ThemeHelper.getThemeIndex(activity) < 4)
			button.setTextColor(Color.WHITE);
		else
			button.setTextColor(Color.BLACK);
		button.setText(selectedName);
		
		selectedId = id;
		
	}
	
	/**
	 * Sets the subject label for the current mode. Modes 0 and 1 end in the shared step that
	 * applies the background and text; mode 2 returns early.
	 */
	private void updateDisplay(){
		String selectedName = "?";
		int selectedBackgroundRes = -1;
		
		switch(searchMode){
		case 0:
			if (selectedId == -1){
				selectedName = "*";
				selectedBackgroundRes = R.drawable.edittext;
				((TextView) findViewById(R.id.subjectBox)).setTextColor(Color.WHITE);
			}
			else{
				ContentValues row = ServiceQuery.getService(selectedId, activity, dbHelper);
				if (row == null)
					return;
				
				selectedName = row.getAsString( 
						activity.getString(R.string.key_service));
				
				int selectedBackgroundColor = row.getAsInteger( 
						getString(R.string.key_service_color_id));
				int serviceTextColor = row.getAsInteger( 
						getString(R.string.key_service_text_color));
				int selectedTextColor = Color.WHITE;
				// A service colour of -1 means none is set: the default service drawable is used
				// with white text. Otherwise the stored background and text colours apply.
				if (selectedBackgroundColor == -1){
					findViewById(R.id.subjectBox).setBackgroundResource(R.drawable.edittext_service);
				} 
				else{
					findViewById(R.id.subjectBox).setBackgroundColor(selectedBackgroundColor);
					selectedTextColor = serviceTextColor;
				}
				
				((TextView) findViewById(R.id.subjectBox)).setTextColor(selectedTextColor);
			}
			
			break;
			
		case 1:
			if (selectedId == -1){
				selectedName = "?";
				// Keeping -1 leaves the current background, because the shared step below skips
				// it.
				selectedBackgroundRes = -1;
			}
			else{
				ContentValues personRow = ColorMapLoader.getRecord(selectedId, activity, dbHelper);
			    if(personRow == null)
			    	return;
			    
			    selectedName = personRow.getAsString( activity.getString(R.string.key_name)) 
			    		+   personRow.getAsString( activity.getString(R.string.key_surname));
			    // The stored colour stamp is turned into a drawable resource by ColorMapLoader.
			    int selectedItemColor = ColorMapLoader.getBackgroundResource(activity, 
			    		personRow.getAsInteger( activity.getString(R.string.key_color_stamp)));
			    ((TextView) findViewById(R.id.subjectBox)).setTextColor(Color.WHITE);
			    
			    selectedBackgroundRes = selectedItemColor;
			}
			
			break;
			
		case 2:
			if (selectedId == -1){
				findViewById(R.id.subjectBox).setBackgroundResource(ThemeHelper.resolveResourceId(this.activity, R.attr.item_selector));
				((Button) findViewById(R.id.subjectBox)).setTextColor(ThemeHelper.resolveColor(activity, R.attr.substitute_text_color));
				((Button) findViewById(R.id.subjectBox)).setText("?");
				
				// This theme-based colour replaces the substitute_text_color set just above, so
				// only white or black is ever shown.
				if (ThemeHelper.getThemeIndex(this.activity) < 4)
					((Button) findViewById(R.id.subjectBox)).setTextColor(Color.WHITE);
				else 
					((Button) findViewById(R.id.subjectBox)).setTextColor(Color.BLACK);
				
				return;
			}
			
			// showSelection sets the text and selectedId itself, so the shared tail is skipped.
			showSelection(selectedId);
			return;
		}
		
		// -1 keeps whatever background the button already has.
		if (selectedBackgroundRes != -1)
			findViewById(R.id.subjectBox).setBackgroundResource(selectedBackgroundRes);
		((Button) findViewById(R.id.subjectBox)).setText(selectedName);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {				
		// Only RESULT_OK is handled; a cancelled chooser leaves everything unchanged.
		if(resultCode != RESULT_OK)
        	return;   
		
		switch(requestCode) {
		
		  case 17032:
			  
				  FileChooser fileChooser = new FileChooser();
		    	  fileChooser.storeSelection(activity, data);

		    	  // Once a folder is valid, the storage path is refreshed and the export is
		    	  // replayed through actionCallback, so the user need not tap export again.
		    	  if (fileChooser.isFolderSelected(getApplicationContext())){
		    		  StorageManager.refreshStoragePath(getApplicationContext());
		    		Message message = new Message();
			    	message.arg1 = R.id.exportButton;
			    	actionCallback.handleMessage(message);
		    	  }
		
	}

}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

		// Back with the list visible re-runs the search and toggles the list. Otherwise the
		// activity finishes with RESULT_OK. Other keys get default handling.
		case KeyEvent.KEYCODE_BACK:

			View listContainer = activity.findViewById(R.id.layoutList);

			if (listContainer.getVisibility() == View.VISIBLE){
				findViewById(R.id.searchButton).performClick();
				ScheduleListBuilder.toggleListVisibility(activity);
				return true;
			}
			else{
				setResult(RESULT_OK);
				SearchResourceReservationAct.this.finish();
				return true;
			}

		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Runs each time the screen becomes visible. It empties both list layouts and hides the list
	 * box, so no earlier results show until the next search.
	 */
	@Override
	protected void onStart() {
	    super.onStart();
	    
		activity.findViewById(R.id.layoutListBox).setVisibility(View.GONE);
		((LinearLayout) activity.findViewById(R.id.layoutList)).removeAllViews();
		((LinearLayout) activity.findViewById(R.id.layoutListCustom)).removeAllViews();		
	}

	@Override
	protected void onPause() {
		if(adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(adView != null) {
			adView.resume();
		}
	}

	@Override
	protected void onDestroy() {
		
		if(adView != null) {
			adView.destroy();
		}
		
		// A running search is cancelled before the database helper it uses is closed.
		if (searchTask != null && !searchTask.isCancelled()){
	    	  searchTask.cancel(true);
	    }
	    searchTask = null;
	    
		if (dbHelper != null)
			dbHelper.close();
		
		// Reports the same -1 and empty extras as the close button.
		Intent resultIntent = new Intent();
		resultIntent.putExtra("to_year", -1);
 		resultIntent.putExtra("to_month", -1);
 		resultIntent.putExtra("to_day", -1);
 		resultIntent.putExtra("to_time", "");
		setResult(RESULT_OK, resultIntent);
		
		super.onDestroy();
	}
	
	/**
	 * Reached only when Android hands the change to the activity instead of recreating it. The
	 * search is re-run to rebuild the list for the new layout.
	 */
	@Override 
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		
		findViewById(R.id.searchButton).performClick();
	}
	
	/**
	 * populateList reads the activity's selectedId at the moment the task runs, not the value
	 * given to the constructor.
	 */
	class SearchTask extends AsyncTask<Void, Void, Integer> {
	      private long selectedId; 
	      FilterType mode;
	      private Handler handler;

 
	      public SearchTask(Handler handler, long selectedId, FilterType mode) {
	    	  this.selectedId = selectedId;
	    	  this.handler = handler;
	    	  this.mode = mode;
	      }

	      // Runs off the UI thread
	      @Override
	      protected Integer doInBackground(Void... notUsed) {
	          return searchInBackground();
	      }

	      /**
	       * Always returns 0. With no handler it skips building the list.
	       */
	      protected Integer searchInBackground() {
	    	  
	    	  if (handler == null)
	    		  return 0;
	    	  
	    	  // Pauses 200 ms before building the list. An interrupt from cancel(true) ends the
	    	  // task there, so a search cancelled while it waits leaves the list alone.
	    	  try{Thread.sleep(200);} catch(Exception ex){ return 0; }
	    	  
	    	  ScheduleListBuilder.populateList(SearchResourceReservationAct.this.selectedId, this.mode, this.handler, activity, dbHelper,
	    			  settingValues, fromDate, toDate, "");
	    	  	    	  
	          return 0;
	      }

	      @Override
	      protected void onPostExecute(Integer param) {
	          finishSearch(param);
	      }

	      /**
	       * A cancelled AsyncTask gets no onPostExecute. The buttons are therefore re-enabled by
	       * the search that replaced it.
	       */
	      protected void finishSearch(Integer param) {
	    	  
	    	  if (handler == null)
	    		  return;
	    	  
	    	  handler.post(new Runnable() {

					@Override
					public void run() {
						
						activity.findViewById(R.id.searchButton).setEnabled(true);
				  	    activity.findViewById(R.id.closeButton).setEnabled(true);		
					}
	    	  });
	      }

	      /**
	       * Disables search and close until this task completes, which blocks overlapping taps.
	       */
	      @Override
	      protected void onPreExecute() {
	    	  
	    	  if (handler == null)
	    		  return;
	    	  
	    	  handler.post(new Runnable() {

					@Override
					public void run() {
						
						activity.findViewById(R.id.searchButton).setEnabled(false);
				  	    activity.findViewById(R.id.closeButton).setEnabled(false);		
					}
	    	  });
	      }
	}
	
	/**
	 * Acts only when called with the search button. Modes 0, 1 and 2 map to BY_SERVICE, BY_GROUP
	 * and BY_EMPLOYEE, and any earlier task is cancelled first. It returns true in every case.
	 */
	public boolean onSearchClick(View view) {
		if(view.getId()==R.id.searchButton){
	
	    if (searchTask != null && !searchTask.isCancelled()){
	    	  searchTask.cancel(true);
	    }
	    
		switch(searchMode){
		case 0:
	    
	    searchTask = new SearchTask(
	    		handler,
	    		selectedId,
	    		FilterType.BY_SERVICE);
	    
		break;
		case 1:
	    searchTask = new SearchTask(
	    		handler,
	    		selectedId,
	    		FilterType.BY_GROUP);
		break;
		case 2:
	    searchTask = new SearchTask(
	    		handler,
	    		selectedId,
	    		FilterType.BY_EMPLOYEE);
		break;
		}
		    
	      searchTask.execute();
		}
		
		return true;
	}
	
	/**
	 * Acts only for the close button. It sets -1 date extras and an empty time, then finishes.
	 */
	public boolean onCancelClick(View view){
		if(view.getId()==R.id.closeButton){
			
			Intent resultIntent = new Intent();
			resultIntent.putExtra("to_year", -1);
			resultIntent.putExtra("to_month", -1);
			resultIntent.putExtra("to_day", -1);
			resultIntent.putExtra("to_time", "");
			setResult(RESULT_OK, resultIntent);
			SearchResourceReservationAct.this.finish();
			
		}
		
		return true;
	}
	
}
