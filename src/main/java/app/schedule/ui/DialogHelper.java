/*
 * Provides two static UI helpers. sendViewId posts a message whose arg1 is a view's id to a
 * Handler.Callback. showSettingsDialog builds a popup with three checkboxes bound to boolean
 * settings and writes each change to preferences as it happens. On close, it reports the close
 * button's id through sendViewId and then dismisses the popup.
 */
package app.schedule.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.absence.ThemeHelper;

import gmin.app.reservations.dds2.free.R;

import popup.PopupBuilder;

public abstract class DialogHelper
{
	/**
	 * Makes a new Handler on the calling thread's Looper for each call, so it needs a thread that
	 * has a Looper. The message is delivered later, not during this call, and the method always
	 * returns true.
	 */
	public static boolean sendViewId(View view, Handler.Callback callback)
	{
		Handler uiHandler = new Handler(callback);
		
		Message message = new Message();
		message.arg1 = view.getId();
		
		uiHandler.sendMessage(message);
		
		return true;
	}

	public static void showSettingsDialog(Activity activity, Handler.Callback callback, String title, View anchor) 
	{
		final PopupBuilder popup = new PopupBuilder();
		popup.inflate(activity, R.layout.popup_settings);
		View contentView = popup.getView();
		popup.getPopupWindow();
		
		// An empty title is shown as "?".
		if( title.isEmpty() == true )
		{
			popup.setTitle("?");
		}
		else
		{
			popup.setTitle(title);
		}

	    // Reads the file named by settings_file_name, not the package-named file that bindDetails
	    // reads, and each section defaults to true when unset.
	    SharedPreferences settings = activity.getSharedPreferences(activity.getString(R.string.settings_file_name), Context.MODE_PRIVATE);
	    boolean section1 = settings.getBoolean(activity.getString(R.string.settings_section_1), true);
	    boolean section2 = settings.getBoolean(activity.getString(R.string.settings_section_2), true);
	    boolean section3 = settings.getBoolean(activity.getString(R.string.settings_section_3), true);
	    
		((CheckBox)contentView.findViewById(R.id.cb_section1)).setChecked(section1);
		((CheckBox)contentView.findViewById(R.id.cb_section2)).setChecked(section2);
		((CheckBox)contentView.findViewById(R.id.cb_section3)).setChecked(section3);

		((CheckBox)contentView.findViewById(R.id.cb_section1)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		    {
			    // Each toggle writes its own key at once with commit, which saves synchronously,
			    // so closing needs no separate save step.
			    SharedPreferences settings = activity.getSharedPreferences(activity.getString(R.string.settings_file_name), Context.MODE_PRIVATE);
			    SharedPreferences.Editor editor = settings.edit();
			    editor.putBoolean(activity.getString(R.string.settings_section_1), isChecked);
			    editor.commit();
		    }
		});
		((CheckBox)contentView.findViewById(R.id.cb_section2)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		    {
			    SharedPreferences settings = activity.getSharedPreferences(activity.getString(R.string.settings_file_name), Context.MODE_PRIVATE);
			    SharedPreferences.Editor editor = settings.edit();
			    editor.putBoolean(activity.getString(R.string.settings_section_2), isChecked);
			    editor.commit();
		    }
		});
		((CheckBox)contentView.findViewById(R.id.cb_section3)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		    {
			    SharedPreferences settings = activity.getSharedPreferences(activity.getString(R.string.settings_file_name), Context.MODE_PRIVATE);
			    SharedPreferences.Editor editor = settings.edit();
			    editor.putBoolean(activity.getString(R.string.settings_section_3), isChecked);
			    editor.commit();
		    }
		});
		
		contentView.findViewById(R.id.close_imgbtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The callback gets the close button's id before the popup is dismissed.
				DialogHelper.sendViewId(v, callback);
				popup.getPopupWindow().dismiss();
			}
		});
		// The popup is shown at anchor using the current theme index.
		popup.show(activity, anchor, ThemeHelper.getThemeIndex(activity));
	}
}
