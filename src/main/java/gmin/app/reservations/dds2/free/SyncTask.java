/*
 * Runs ScheduleGrid.renderSchedule on an AsyncTask worker thread, using arguments fixed in its
 * constructor. doInBackground hands off to runTask, which renders only for mode 3. onPostExecute
 * passes the status to onResult, which ignores it.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import app.absence.DatabaseHelper;
import app.absence.StorageManager;

import java.util.HashMap;

/**
 * Each task keeps its own activity, database, settings, handler and cache.
 */
class SyncTask extends AsyncTask<Void, Integer, Integer> {

	int mode;
	int year;
	int month;
	int day;
	long filterId;
	Activity activity;
	DatabaseHelper dataSource;
	StorageManager settings;
	Handler handler;
	HashMap cache;
	
	/**
	 * Background task
	 * @param modeCell
	 * @param targetActivity
	 * @param db
	 */
	public SyncTask(int modeCell, Activity targetActivity, DatabaseHelper db, StorageManager appSettings, Handler queueHandler, HashMap bgCache, int yearValue, int monthValue, int dayValue, long filterValue){
		// The constructor sets every field once, and the worker thread later only reads them.
		mode = modeCell;
		activity = targetActivity;
		settings = appSettings;
		dataSource = db;
		handler = queueHandler;
		cache = bgCache;
		year = yearValue;
		month = monthValue;
		day = dayValue;
		filterId = filterValue;
	}
	
	@Override
	protected void onPreExecute(){

	}
	

	protected Integer runTask(Void... params) {
		
		// Only mode 3 does work. The result is 1, or 0 when rendering threw.
		if(mode == 2){

		}else if(mode == 3){
			try{
				ScheduleGrid.renderSchedule(activity, dataSource, settings, handler, cache, year, month, day, filterId);
			}catch(Exception e){
				// Catching here keeps a failed render from escaping the worker: the trace is
				// printed and 0 is returned.
				e.printStackTrace();
				return 0;
			}
		}

		return 1;
	}
	
	protected void onResult(Integer status) {

		
	} 

	@Override
	protected Integer doInBackground(Void... params) {
		return runTask(params);
	}

	@Override
	protected void onPostExecute(Integer status) {
		onResult(status);
	}
	
}
