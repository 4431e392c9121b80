/*
 * Shows log text read by LogFileReader in a scrolling view and scrolls to its end. The text is
 * re-read in every onStart, using the settings store and database helper created in onCreate. The
 * helper is closed in onDestroy, and the cancel button simply finishes the screen.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import app.absence.DatabaseHelper;
import app.absence.LogFileReader;
import app.absence.StorageManager;

public class LogViewActivity extends Activity {

	private StorageManager settings = null;
	private DatabaseHelper dbHelper = null;
	Activity activity = this;
	long selectedId = -1;

	private void showLog() {
        ((TextView) findViewById(R.id.txtAddress)).setText( activity.getString(R.string.RsvPrint_list_Log) );
		String log;
		// Needs settings and dbHelper, which onCreate sets before onStart runs.
		log = LogFileReader.readLogFile(activity, settings, dbHelper);
		((TextView) findViewById(R.id.txtView_Log)).setText(log);
		findViewById(R.id.txtView_Log).invalidate();
		// A Handler made on the UI thread posts to that thread's queue, so the scroll runs after
		// the current layout work.
		Handler handler = new Handler();
		// scroll to the end once the text has been laid out
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				((ScrollView) findViewById(R.id.scrlView_LogView)).scrollTo(0, ((ScrollView) findViewById(R.id.scrlView_LogView)).getChildAt(0).getHeight());
			}
		};
        handler.post(r);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert_description);

		settings = new StorageManager(activity);
		dbHelper = new DatabaseHelper(getApplicationContext());

		Button cancelBtn = (Button) findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dbHelper != null)
			dbHelper.close();
	}

	@Override
	protected void onStart() {
		super.onStart();
		showLog();
	}

}
