package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import app.absence.DatabaseHelper;
import app.absence.StorageManager;

import java.util.HashMap;

/**
 * The static fields are shared, so every new task overwrites the activity, database, settings,
 * handler and cache seen by tasks already created.
 */
class SyncTask extends AsyncTask<Void, Integer, Integer> {

	int mode;
	int accountId;
	int serviceId;
	int groupId;
	long timestamp;
	static Activity activity;
	static DatabaseHelper dataSource;
	static StorageManager settings;
	static Handler handler;
	static HashMap cache;
	
	/**
	 * Background task
	 * @param modeCell
	 * @param targetActivity
	 * @param db
	 */
	public SyncTask(int modeCell, Activity targetActivity, DatabaseHelper db, StorageManager appSettings, Handler queueHandler, HashMap bgCache, int acId, int srvId, int grpId, long timeStamp){
		mode = modeCell;
		activity = targetActivity;
		settings = appSettings;
		dataSource = db;
		handler = queueHandler;
		cache = bgCache;
		accountId = acId;
		serviceId = srvId;
		groupId = grpId;
		timestamp = timeStamp;
	}
	
	@Override
	protected void onPreExecute(){

	}
	

	protected Integer runTask(Void... params) {
		
		// Only mode 3 does work. Exceptions from rendering are dropped, and the result is 1
		// whatever happens.
		if(mode == 2){

		}else if(mode == 3){
			try{
				ScheduleGrid.renderSchedule(activity, dataSource, settings, handler, cache, accountId, serviceId, groupId, timestamp);
			}catch(Exception e){
				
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
