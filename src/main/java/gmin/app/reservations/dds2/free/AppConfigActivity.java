/*
 * Runs the application settings screen. onCreate wires each control to a sub-screen, a popup or a
 * picker, and onStart loads stored values into the controls from the settings snapshot,
 * StorageManager lookups and SharedPreferences. Choices come back through onActivityResult or the
 * Handler.Callback fields, which update in-memory fields such as startHour, repeatDays,
 * periodUnit, intervalCode and the ringtone, and refresh the labels. saveSettings writes those
 * fields into the key/value settings table and finishes the activity. Some choices are stored at
 * once instead of on OK: the alarm icons, the label, the background interval, the volume and the
 * contact-pick box. Backup and restore run in BackupTask behind a progress view, and a successful
 * restore restarts the activity with an "rst" extra.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.services.drive.Drive;

import app.absence.AlarmOptions;
import app.absence.AppointmentQuery;
import app.absence.BackupConstants;
import app.absence.BackupRunner;
import app.absence.ButtonDialog;
import app.absence.ColorMapLoader;
import app.absence.ContactActions;
import app.absence.DatabaseHelper;
import app.absence.DateFormatter;
import app.absence.InputDialog;
import app.absence.LifecycleHelper;
import app.absence.MenuPopup;
import app.absence.NetworkChecker;
import app.absence.PermissionHelper;
import app.absence.PhoneIntents;
import app.absence.StorageManager;
import app.absence.SyncState;
import app.absence.ThemeHelper;
import app.absence.VolumePopup;
import app.files.FileChooser;
import app.json.JsonFactoryImpl;
import app.report.HtmlReportWriter;
import app.sms.reminder.SmsServiceHelper;
import app.ui.InfoBanner;
import popup.PopupBuilder;
import app.ui.ServicesChecker;
import app.ui.SupportDialog;

import gmin.app.reservations.dds2.free.sync.BTmainActivity;
import gmin.app.reservations.dds2.free.webcal.ActWebCal;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/** ekran ustawień aplikacji **/

public class AppConfigActivity extends ComponentActivity {

	/**
	 * Reads the whole settings table into a ContentValues snapshot through readSettings.
	 * saveSettings uses setValue on it to store the phone, voice and SMS permission flags.
	 */
	StorageManager settings = null;
	/**
	 * Opened in onCreate and closed in onDestroy. Every direct update of the settings table in
	 * this class goes through its writable database.
	 */
	DatabaseHelper database = null;
		/**
		 * Snapshot of the settings table, read by key names taken from string resources. It is
		 * re-read in onStart and updateVolume, so a write to the table only shows here after one
		 * of those reads.
		 */
		ContentValues settingsValues = null;
		private LinearLayout optionsLayout = null; 
		private AdView adView = null;
		
		/**
		 * Selects the branch taken in BackupTask.runTask and BackupTask.finishTask; TASK_RESTORE
		 * is the other value.
		 */
		private static int TASK_BACKUP = 1;
		private static int TASK_RESTORE = 2;
		
		/**
		 * Alias for this, so anonymous listeners and callbacks can pass the activity without
		 * writing AppConfigActivity.this.
		 */
		private final ComponentActivity activity = this;
		/**
		 * Static, so every instance shares one copy. onCreate resets both hours to -1 so that
		 * onStart reloads them from storage. The time picker result then overwrites them, and
		 * saveSettings clamps them before writing.
		 */
		static int startHour;
		static int endHour;
	
		Uri restoreUri = null; //uri pliku przekazywany do zadania importu danych z pliku
		Handler mainHandler = null;
		/**
		 * Taken from the settingsValname1 entry. A blank value falls back to the external storage
		 * root, and the folder is later passed to BackupRunner.runBackup.
		 */
		private String backupFolder = null; //sciezka katalogu kopii zapasowych
		/**
		 * Set by BackupTask after a backup and read by showFileBackupResultDlg. It is null or
		 * empty when the backup produced no file.
		 */
		String backupFilePath = null; //sciezka pliku ze spakowana kopia zapasowa
		
		/**
		 * Both are captured only on the first successful loadStartEndHours call. saveSettings
		 * compares the final hours against them to decide whether to record a sync.
		 */
		private Integer initialStartHour = null;
		private Integer initialEndHour = null;
		
		/**
		 * Request code for the BT screen. A RESULT_OK return on it makes onActivityResult restart
		 * this activity.
		 */
		final int btRequestCode = 119;
		/**
		 * Both stay null until onStart loads them from settingsValname4/settingsValname5 or the
		 * ringtone picker sets them. saveSettings writes them back, even when they are null.
		 */
		String ringtoneTitle = null;
		String ringtoneUri = null;
		/**
		 * -1 means no default category has been loaded yet. onStart then fills it, showReservation
		 * sets it, and saveSettings passes it to ColorMapLoader.setDefaultCategory.
		 */
		private long reservationId= -1;
		/**
		 * -1 means not loaded. repeatHandler sets it to 7, 14, 21 or 28, and onStart and
		 * saveSettings fall back to 14.
		 */
		private int repeatDays = -1;
		/**
		 * Holds one of "ALWAYS", "DAY", "WEEK", "MONTH" or "YEAR" once it is chosen or loaded.
		 * updatePeriodButton matches these exact strings.
		 */
		private String periodUnit="";
		/**
		 * -1 until onStart loads it from settingsValname13. intervalHandler sets it to one of the
		 * three integer resources hourlyRep, morningRep or eveningRep.
		 */
		private int intervalCode=-1;
		  
		/**
		 * Builds the screen and attaches the listeners; onStart does the loading of values. The
		 * theme is applied first so the inflated layout picks it up.
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			
			super.onCreate(savedInstanceState);
			ThemeHelper.applyTheme(activity);
			// requestWindowFeature must come before setContentView, because Android rejects a
			// feature request once content has been added.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.setContentView(R.layout.layout_application_settings);		  
			ThemeHelper.applyFrame(activity, R.id.ConfigLayout);
			
			 NetworkChecker.checkConnectivity(activity);

			// The snapshot and the database helper are created before any listener, because
			// several listeners read settingsValues or database when they fire.
			settings = new StorageManager(this.getApplicationContext());
			settingsValues = settings.readSettings(this.getApplicationContext());
			database = new DatabaseHelper(this.getApplicationContext());
			mainHandler = new Handler();
			// Resetting these to -1 makes onStart load the default category and the start and end
			// hours for this instance. The other fields keep their -1 guards across later onStart
			// calls, so choices made before opening a sub-screen survive the return.
			reservationId=-1;
			endHour = -1;
			startHour = -1;
			

			/** pomoc **/
			 ThemeHelper.styleButton(activity, (Button)findViewById(R.id.captionButton));	  
			 findViewById(R.id.captionButton).setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 ThemeHelper.openHelp(activity);
				 }
			 });
			 
			 /** pobranie adresu katalogu kopii zapasowej **/		  
			  backupFolder = settingsValues.getAsString(getResources().getString(R.string.settingsValname1));
			  // A blank stored folder falls back to the external storage root, so later File
			  // operations get a real path.
			  if (backupFolder.trim().equals("")==true)
			  backupFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
			  
			/**  hyperlinki ekranu **/
			 findViewById(R.id.backupButton).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				// handleBackupClick branches on the view id; for backupButton it asks FileChooser
				// for a backup folder. The message argument is not read.
				handleBackupClick(v,""); //pytaj o katalog		
				}
						  	
			  });

			/** główna akcja ekranu = zapisanie opcji aplikacji **/

			findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				// saveSettings writes every pending value and then finishes the activity.
				saveSettings(v);			
				}
						  	
			  });

			  findViewById(R.id.webcalButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						 Intent screenIntent = new Intent(getApplicationContext(), ActWebCal.class);
						 startActivityForResult(screenIntent,31045);			
					}
							  	
			  });

			// wyboru klienta z listy wizyt
				findViewById(R.id.contactNameButton).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
			        // ContactActions shows a menu of categories. The chosen id comes back as a
			        // Long in msg.obj to reservationHandler, which relabels the button.
			        ContactActions.showContactMenu(activity, v, database, reservationHandler);
			        
					}						  	
				});	

/** GRUPY USLUG ACTIVITY **/				 
				findViewById(R.id.groupsOfReservationsSett).setOnClickListener(new View.OnClickListener() {								
					@Override
					public void onClick(View v) {
						// Opens the position screen for the current default category. Without a
						// default category nothing opens.
						ContentValues cv = ColorMapLoader.getDefaultCategory(activity, database);
						if (cv==null) return;
						Intent groupIntent = new Intent(getApplicationContext(), SetGrpListPositionAct.class);
						groupIntent.putExtra("id", cv.getAsLong("_id"));
						startActivityForResult(groupIntent, 83930);
					}						  	
			  });
				
/** GRUPY USLUG ACTIVITY 2 **/				 
				findViewById(R.id.visitsGroupsButton).setOnClickListener(new View.OnClickListener() {								
					@Override
					public void onClick(View v) {
						Intent groupIntent = new Intent(getApplicationContext(), ActGroupMenuItems.class);		
						startActivityForResult(groupIntent, 83941);				
					}						  	
			  });
			
/** LISTA ZASOB (resource's) ACTIVITY **/				 
			findViewById(R.id.optionsResources).setOnClickListener(new View.OnClickListener() {								
				@Override
				public void onClick(View v) {
					Intent screenIntent = new Intent(getApplicationContext(), ResourcesListAct.class);
					// The request code comes from an integer resource, not from a literal.
					startActivityForResult(screenIntent, getResources().getInteger(R.integer.intentReqManageResources));			
				}						  	
			});

/***** ETYKIETA archiwum/arkusza*****/
			findViewById(R.id.addressWebOption).setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
		// The dialog opens with the current label, and labelHandler stores whatever the user
		// confirms.
		String label = ((TextView)findViewById(R.id.addressWebOption)).getText().toString();
		if(label==null) label="";
		InputDialog.show(activity, v, getString(R.string.menu_label_hist),label, labelHandler );
		}
	});
									
			 findViewById(R.id.exportXMLButton).setOnClickListener(new View.OnClickListener() {
				 
				@Override
				public void onClick(View v) {
				// The export button goes through handleBackupClick: it starts a backup when a
				// folder is already selected, otherwise it opens the folder picker.
				handleBackupClick(v,"");
				}
						  	
			  });

			findViewById(R.id.backupButton3).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 // This backup button first checks permission request code 1 inside
					 // handleBackupClick. onRequestPermissionsResult resumes the same path after a
					 // grant.
					 handleBackupClick(v,"");
				}
						  	
			  });
			 
			 findViewById(R.id.setUpWiFiButton).setOnClickListener(new View.OnClickListener() {
					
				@Override
				public void onClick(View v) {
					// The BT screen is opened with ACTION_PICK. When it returns RESULT_OK,
					// onActivityResult restarts this activity.
					Intent subIntent = new Intent(activity,BTmainActivity.class);		 		
					subIntent.setAction(Intent.ACTION_PICK);			
					startActivityForResult(subIntent,btRequestCode);
					
				}
						  	
			  });
			 
			 findViewById(R.id.Repeat).setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						// ButtonDialog reports the chosen button's view id in msg.arg1.
						// repeatHandler, periodHandler and intervalHandler map those ids to
						// values.
						ButtonDialog.showButtonDialog(activity,v,activity.getString(R.string.labelKeepSent),ButtonDialog.typeSix,repeatHandler);
					}						  	
			  });
			 
			 findViewById(R.id.ConfigurationPeriod).setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						ButtonDialog.showButtonDialog(activity,v,activity.getString(R.string.openSettings),ButtonDialog.typeFour,periodHandler);		
					}
								  	
			  });
			 
			findViewById(R.id.ConfigurationInterval).setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					ButtonDialog.showButtonDialog(activity,v,activity.getString(R.string.title_check_interval),ButtonDialog.typeFive,intervalHandler);					
				}						  	
			  });
			 
			 findViewById(R.id.startHourButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {					
						// Both hour buttons share request code 12763. The "svi" extra carries the
						// pressed button's id so onActivityResult can tell which hour came back,
						// and "h" starts the picker at the current hour.
						Intent screenIntent = new Intent(getApplicationContext(), TimePickerDlgAct.class);			
						screenIntent.putExtra("h", startHour);
						screenIntent.putExtra("m", 0);
						screenIntent.putExtra("mg", 60);				
						screenIntent.putExtra("svi", R.id.startHourButton);
						screenIntent.putExtra("tt","");		
						startActivityForResult(screenIntent,12763);				
					}						  	
			  });
			  findViewById(R.id.endHourButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {						
						Intent screenIntent = new Intent(getApplicationContext(), TimePickerDlgAct.class);			
						screenIntent.putExtra("h", endHour);
						screenIntent.putExtra("m", 0);
						screenIntent.putExtra("mg", 60);				
						screenIntent.putExtra("svi", R.id.endHourButton);
						screenIntent.putExtra("tt","");				
						startActivityForResult(screenIntent,12763);
					}						  	
			  });
			  
			  // The SMS layouts are hidden when the device can neither send SMS nor place calls.
			  // saveSettings uses the same test before it saves the SMS option and subject.
			  boolean isPhoneInstalled = PhoneIntents.isSmsCapable(activity);
			  if (isPhoneInstalled==false) isPhoneInstalled = PhoneIntents.isVoiceCapable(activity);
			  if (isPhoneInstalled==false){
				  findViewById(R.id.smsSendingLayout).setVisibility(View.GONE);
				  findViewById(R.id.templateChoiceView).setVisibility(View.GONE);}
			  
			  //wybor dzwieku informacji
			  findViewById(R.id.ChooseSound).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				// Opens the system picker for notification sounds with no preselected sound. The
				// result comes back on request code 121.
				Intent in = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
	    	    in.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
	    	    in.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,activity.getString(R.string.prompt_ringtone_title));
	    	    in.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri)null );
	    	    startActivityForResult(in, 121);
					}
			  });
			  
			  findViewById(R.id.ConfigurationVolume).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {							
					// The popup receives the stored volume parsed from settingsValname6 and the
					// current ringtone URI. The new value comes back to volumeHandler, which
					// stores it at once.
					VolumePopup.show(activity,v, database, Integer.parseInt(settingsValues.getAsString(activity.getString(R.string.settingsValname6))), ringtoneUri,volumeHandler);				
					}						  	
			  });
			  
				findViewById(R.id.FreqOfBackgrJobs).setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						// Offers three intervals. timeoutHandler maps the chosen id to
						// milliseconds and stores it without waiting for OK.
						MenuPopup.showMenu(activity, timeoutHandler, R.layout.layout_popup_bckgr_timeout, 
			 	    	 	new int[]{R.id.m15seconds,R.id.m60seconds,R.id.m5minutes},
			 	    	 	activity.getString(R.string.menu_background_refresh),v);
					}						  	
			  });
				
				// SMS, PHONE option
				if(StorageManager.lookupValue(activity, activity.getString(R.string.settingsKey_allow_phone_access)).equals("1"))
				  ((CheckBox)findViewById(R.id.smsSending3)).setChecked(true);
				else
				 ((CheckBox)findViewById(R.id.smsSending3)).setChecked(false);

				if(StorageManager.lookupValue(activity, activity.getString(R.string.settingsKey_allow_voice_messages)).equals("1"))
					  ((CheckBox)findViewById(R.id.smsSending2)).setChecked(true);
					else
					 ((CheckBox)findViewById(R.id.smsSending2)).setChecked(false);
				
				if(StorageManager.lookupValue(activity, activity.getString(R.string.settingsKey_allow_sms)).equals("1"))
					  ((CheckBox)findViewById(R.id.smsSending)).setChecked(true);
					else
					 ((CheckBox)findViewById(R.id.smsSending)).setChecked(false);

				// Shared by the three phone, voice and SMS boxes. Checking any of them while
				// SmsServiceHelper reports the service unavailable clears all three after 120 ms
				// and opens the about link. Those clears arrive here with isChecked false and do
				// nothing, so the clearing does not repeat.
				CompoundButton.OnCheckedChangeListener onCheckedChange=
				new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked){
							SmsServiceHelper smsService1 = new SmsServiceHelper();
							if (false==smsService1.isServiceAvailable(activity)){
							//informacja, ze do wysylki potrzebne uslugi	
							
							mainHandler.postDelayed(new Runnable() {
									
									@Override
									public void run() {
						((CheckBox)findViewById(R.id.smsSending3)).setChecked(false);
					    ((CheckBox)findViewById(R.id.smsSending2)).setChecked(false);
					     ((CheckBox)findViewById(R.id.smsSending)).setChecked(false);						
						SmsServiceHelper.openAboutLink(activity);
									}
								}, 120);						
							}
						}
						
					}
				};
				
			  
			((CheckBox)findViewById(R.id.UsePhoneContactsPick)).setOnCheckedChangeListener(
						new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// The contact-pick choice is written straight to SharedPreferences
							// under settingsKey3, outside saveSettings. commit writes
							// synchronously.
							SharedPreferences prefs = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);			
							Editor prefEdit = prefs.edit();
							prefEdit.putBoolean(getString(R.string.settingsKey3),isChecked);			
							prefEdit.commit();			
						}
			 		  	
			  });
			
			((CheckBox)findViewById(R.id.smsSending3)).setOnCheckedChangeListener(onCheckedChange);
			((CheckBox)findViewById(R.id.smsSending2)).setOnCheckedChangeListener(onCheckedChange);
			((CheckBox)findViewById(R.id.smsSending)).setOnCheckedChangeListener(onCheckedChange);
			// template
			 findViewById(R.id.templateTopMorning).setOnClickListener(new View.OnClickListener() {
				 
					// The six template buttons differ only in the "md" value, 0 to 5, and all use
					// request code 31044. On return, refreshTemplateLabels reloads every template
					// label.
					@Override
					public void onClick(View v) {
						Intent screenIntent = new Intent(activity,EditMessageTemplatesAct.class);
						screenIntent.putExtra("md", new Integer(0));
						startActivityForResult(screenIntent, 31044);
					}
							  	
			  			});		
			 
			 findViewById(R.id.templateTopEvening).setOnClickListener(new View.OnClickListener() {
					 
					@Override
					public void onClick(View v) {
						Intent screenIntent = new Intent(activity,EditMessageTemplatesAct.class);
						screenIntent.putExtra("md", new Integer(1));
						startActivityForResult(screenIntent, 31044);
					}
							  	
			  			});	
			 
			 findViewById(R.id.templateReminder).setOnClickListener(new View.OnClickListener() {
					 
					@Override
					public void onClick(View v) {
						Intent screenIntent = new Intent(activity,EditMessageTemplatesAct.class);
						screenIntent.putExtra("md", new Integer(2));
						startActivityForResult(screenIntent, 31044);
					}
							  	
			  			});	
			 
			 findViewById(R.id.templateDaily).setOnClickListener(new View.OnClickListener() {
					 
					@Override
					public void onClick(View v) {
						Intent screenIntent = new Intent(activity,EditMessageTemplatesAct.class);
						screenIntent.putExtra("md", new Integer(3));
						startActivityForResult(screenIntent, 31044);
					}
							  	
			  			});	
			 
			 findViewById(R.id.templateWeekly).setOnClickListener(new View.OnClickListener() {
					 
					@Override
					public void onClick(View v) {
						Intent screenIntent = new Intent(activity,EditMessageTemplatesAct.class);
						screenIntent.putExtra("md", new Integer(4));
						startActivityForResult(screenIntent, 31044);
					}
							  	
			  			});	
			 
			 findViewById(R.id.templateMonthly).setOnClickListener(new View.OnClickListener() {
					 
					@Override
					public void onClick(View v) {
						Intent screenIntent = new Intent(activity,EditMessageTemplatesAct.class);
						screenIntent.putExtra("md", new Integer(5));
						startActivityForResult(screenIntent, 31044);
					}
							  	
			  			});	

				  findViewById(R.id.followUs).setOnClickListener(new View.OnClickListener() {
						 
					 	@Override
					 	public void onClick(View v) { 	 
					 	// Opens the URL from the followUsUrl string resource in whatever app
					 	// handles ACTION_VIEW.
					 	Intent browse = new Intent( Intent.ACTION_VIEW 
					 			, Uri.parse(getString(R.string.followUsUrl)) );
					 	startActivity( browse );
					 	}
					 			  		  	
					  	});
				  
/** no-ads button **/
				 findViewById(R.id.noAdsButton).setOnClickListener(new View.OnClickListener() {
				  	@Override
				  	public void onClick(View v) {
				  	Intent creditsPanel = new Intent(activity, PurchaseProdAct.class);
					startActivity(creditsPanel );
				  	}
				  	});

			// Any exception while filling the banner is swallowed. The info text and button then
			// stay as the layout defines them.
			try {
				final InfoBanner infoBanner = new InfoBanner();
				infoBanner.fillLabel(getApplicationContext(), (TextView)findViewById(R.id.infoText));
				findViewById(R.id.infoButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						infoBanner.show(activity, "", false);
					}
				});
			} catch (Exception ex) {}

			// The label is kept in SharedPreferences under settingsKey2, with an empty default.
			// labelHandler writes the same key.
			SharedPreferences prefs = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
			((TextView)findViewById(R.id.addressWebOption)).setText(prefs.getString(getString(R.string.settingsKey2), ""));		

			findViewById(R.id.firstIconSett).setOnClickListener(new View.OnClickListener() {								
				@Override
				public void onClick(View v) {
				  // Offers eleven alarm choices. firstIconHandler stores the chosen code under
				  // settingsKey6 at once.
				  AlarmOptions.showOptionMenu(activity, v, activity.getString(R.string.sms_defaults_option_top)
						  , R.layout.layout_popup_alarm_options,
		 	    	 	new int[]{R.id.apbtnNoAlarm,R.id.apbtn5min,R.id.apbtn15min,R.id.apbtn30min,R.id.apbtn1hour,R.id.apbtn2hours,
		 	    	 			R.id.apbtn4hours,R.id.apbtn1day8,R.id.apbtn1day11,R.id.apbtn1day16,R.id.apbtn1day19}, firstIconHandler);
				}						  	
			});

			findViewById(R.id.alarmIconSett2).setOnClickListener(new View.OnClickListener() {								
				@Override
				public void onClick(View v) {
					// Nothing opens on a device that cannot send SMS. When the SMS service is
					// unavailable, the about link is posted instead. Otherwise ten choices are
					// offered, which leave out the 5-minute option of the first menu.
					if(PhoneIntents.isSmsCapable(activity)==false) return;
					SmsServiceHelper smsService = new SmsServiceHelper();
					   if(smsService.isServiceAvailable(activity)==false){
						   //informacja, ze do wysylki potrzebne uslugi	
						   new Handler().post(new Runnable() {								
								@Override
								public void run() {
									SmsServiceHelper.openAboutLink(activity);
								}
							}); 
						   
					  }
					   else
						   AlarmOptions.showOptionMenu(activity, v, activity.getString(R.string.sms_defaults_option_top2)
								 , R.layout.layout_popup_alarm_options_sms,
				 	    	 	new int[]{R.id.apbtnNoAlarm,R.id.apbtn15min,R.id.apbtn30min,R.id.apbtn1hour,R.id.apbtn2hours,
				 	    	 			R.id.apbtn4hours,R.id.apbtn1day8,R.id.apbtn1day11,R.id.apbtn1day16,R.id.apbtn1day19}, secondIconHandler);
					   
					}
			});
	} //onCreate-end

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	// Reapplies the frame layout to ConfigLayout for the new configuration after the base class
	// has handled it.
	ThemeHelper.applyFrame(activity, R.id.ConfigLayout);

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		int restoreFlag = 0;
		try{
		// The "rst" extra is set to 1 when this activity restarts itself after a restore or a BT
		// return. Removing it means later onStart calls on the same intent skip the message.
		restoreFlag = getIntent().getIntExtra("rst", 0); 
		getIntent().removeExtra("rst"); 
		}catch(Exception ex){}
		if (1 == restoreFlag){			
		// The restore notice appears only when appointments exist and SupportDialog has not yet
		// been marked as shown. Its callback marks it, so it appears once.
		if (true == AppointmentQuery.hasAppointments(activity, database)){
		 final SupportDialog dlg = new SupportDialog(); 
		if ( dlg.isShown(activity)==false )
			ThemeHelper.showMessage(activity,activity.getString(R.string.sys_restore_info), null, new Handler.Callback() {			
			 @Override
			public boolean handleMessage(Message msg) {
				 dlg.markShown(activity);					
				return false;
			}
		});
		}
		}
		
		// Re-reads the snapshot so that values written by sub-screens, a restore or updateVolume
		// show in the controls below.
		settingsValues = settings.readSettings(this.getApplicationContext());  
		if (backupFolder.trim().equals("")==true)
			  backupFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
			  String shownFolder = backupFolder.replace("/mnt", "");
			  if(shownFolder.length() > 12){
				  shownFolder.substring(0,7);
			  }	

		// Rebinding on each onStart keeps the notification box in line with the "ntbcp"
		// preference.
		setupNotificationSettings();
			  
			  // The code stays -1 when the stored value is missing or not numeric, and
			  // describeOption and optionColor then receive -1.
			  firstIconCode = -1;
				try{
				firstIconCode = Integer.parseInt(StorageManager.lookupValue(activity, getString(R.string.settingsKey6)));
				}catch(Exception ex){}
				((TextView)findViewById(R.id.firstIconText)).setText(AlarmOptions.describeOption(activity, firstIconCode));
				updateFirstIcon();
				
				secondIconCode = -1;
				try{
					secondIconCode = Integer.parseInt(StorageManager.lookupValue(activity, getString(R.string.settingsKey7)));
				}catch(Exception ex){}
				((TextView)findViewById(R.id.alarmIconText2)).setText(AlarmOptions.describeOption(activity, secondIconCode));
				updateSecondIcon();
	
	    DisplayMetrics metrics = getResources().getDisplayMetrics();
		@SuppressWarnings("unused")
		int width1 = metrics.widthPixels;
		@SuppressWarnings("unused")
		int height1 = getResources().getDimensionPixelSize(R.dimen.font_default_text);
		Calendar.getInstance();

		// Hours are loaded only while startHour is -1, so an hour picked in the time picker is not
		// overwritten when onStart runs again after the picker closes.
		if (startHour==-1 ) loadStartEndHours();
				
		if (repeatDays == -1){
			// Any parse failure, a null value included, falls back to 14 days.
			try { repeatDays = Integer.parseInt(settingsValues.getAsString( activity.getResources().getString(R.string.settingsValname11) )); }
			 catch (Exception e) {repeatDays=14;}
					}
		
		   updateRepeatButton();
	   
			
		// The button text is the columnn_debt value followed by the column_total value of the
		// default category. Any exception, such as a missing category, leaves reservationId at -1
		// so the next onStart tries again.
		if (reservationId == -1){  
		   try{
	        ContentValues cv = ColorMapLoader.getDefaultCategory(activity, database);
	        reservationId = cv.getAsLong("_id");		      
	         showReservation(reservationId,cv.getAsInteger(getResources().getString(R.string.column_resource_id)),
	        		 cv.getAsString(getResources().getString(R.string.columnn_debt))+cv.getAsString(getResources().getString(R.string.column_total)) );
		   }
		   catch(Exception ex) {}	 
		     
		
	}
		    
		// periodUnit and intervalCode are loaded only when unset, so popup choices survive a
		// return from a sub-screen. The buttons are refreshed either way.
		if(periodUnit==null || periodUnit.isEmpty() == true)
		   periodUnit =  settingsValues.getAsString( activity.getResources().getString(R.string.settingsValname8) );
		   updatePeriodButton();
		
		if (intervalCode == -1)
			 intervalCode = settingsValues.getAsInteger (getResources().getString(R.string.settingsValname13) );
			 updateIntervalButton();
		
		SharedPreferences prefs = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);	   
		   // The contact-pick box defaults to checked when the preference was never written.
		   if(prefs.getBoolean(getString(R.string.settingsKey3), true)==true)
			((CheckBox)findViewById(R.id.UsePhoneContactsPick)).setChecked(true);
		   else
	       ((CheckBox)findViewById(R.id.UsePhoneContactsPick)).setChecked(false);
		   
		   //sms,voice		
			boolean isPhoneInstalled = PhoneIntents.isSmsCapable(activity);
			if (isPhoneInstalled==false) isPhoneInstalled= PhoneIntents.isVoiceCapable(activity);
			// The SMS option box is checked only for a stored "Y" after trimming. The template
			// labels are loaded only on phone-capable devices, matching the layouts hidden in
			// onCreate.
			if (isPhoneInstalled==true){
				String settingsValname12 = getResources().getString(R.string.settingsValname12);
				if(settingsValues.getAsString(settingsValname12).trim().equals("Y")==true)
				 ((CheckBox)findViewById(R.id.smsSendingOption)).setChecked(true);
			else
	       ((CheckBox)findViewById(R.id.smsSendingOption)).setChecked(false);
		//template buttons				
		refreshTemplateLabels();
			}		
		// The backup folder is created when it is not a directory, and any failure is ignored.
		File backupDir = new File(backupFolder);
		if(backupDir.isDirectory()==false){
			try{backupDir.mkdirs();	  }
			catch(Exception ex){}
		}
		
		if (ringtoneTitle == null)
			ringtoneTitle = this.settingsValues.getAsString( this.getApplicationContext().getResources().getString(R.string.settingsValname4));
		if (ringtoneUri == null)
			ringtoneUri = this.settingsValues.getAsString( this.getApplicationContext().getResources().getString(R.string.settingsValname5));
		
		// A missing or empty ringtone title is shown as "?".
		if (ringtoneTitle==null) ringtoneTitle="?";	
		if (ringtoneTitle.isEmpty()) ringtoneTitle="?";
		 ((Button)findViewById(R.id.ChooseSound)).setText(ringtoneTitle);
		
		// The percentage is the stored volume times 100, divided by the maximum music stream
		// volume in integer arithmetic. For example, a stored 10 with a maximum of 15 gives
		// 1000/15 = 66, shown as "66 %".
		int volPercentage = Integer.parseInt( settingsValues.getAsString(this.getApplicationContext().getResources().getString(R.string.settingsValname6)) );
         AudioManager am = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
         ((Button)findViewById(R.id.ConfigurationVolume)).setText( (volPercentage*100)/am.getStreamMaxVolume( AudioManager.STREAM_MUSIC )+" %");		
         // A missing or non-numeric stored interval falls back to 10000 ms, which intervalLabelRes
         // maps to itv10_seconds.
         int interval = 10000;
    	   try {interval = Integer.parseInt(StorageManager.lookupValue(activity, 
								activity.getString(R.string.settingsValname16)));}
         catch (Exception e) {
		}
       ((Button)findViewById(R.id.FreqOfBackgrJobs)).setText(activity.getString(intervalLabelRes(interval)));
			
       // The notes field is filled from storage only while it is empty, so text typed before
       // leaving for a sub-screen is kept.
       if(((EditText)findViewById(R.id.notesFromConfigView)).getText().toString()==null ||
    		   ((EditText)findViewById(R.id.notesFromConfigView)).getText().toString().isEmpty() == true )
		((EditText)findViewById(R.id.notesFromConfigView)).setText(this.settingsValues.getAsString( activity.getString(R.string.settingsValname9) ));   
		
       highlightFirstWord();
        
       // The stored value is epoch milliseconds as text, and values of three characters or fewer
       // are ignored. The format gives day of month, abbreviated month name, four-digit year, then
       // 24-hour hours and minutes.
       String lastSyncDate = this.settingsValues.getAsString( this.getApplicationContext().getResources().getString(R.string.settingsValname22));
        if(lastSyncDate!=null && lastSyncDate.trim().length() > 3){	 
	 	long dateMillis = Long.parseLong(lastSyncDate);
		Calendar syncCal = Calendar.getInstance();
		syncCal.setTimeInMillis(dateMillis);
		String syncText = String.format(Locale.getDefault(), "%te-%tb-%tY %tR", syncCal, syncCal, syncCal, syncCal);
		((TextView)findViewById(R.id.backupData2)).setText(syncText);
		}
	}

	/**
	 * Splits the trimmed text on commas and spaces and colours the first token with
	 * activeItemColor. For example, "Clinic, Main St" colours the 6 characters of "Clinic". Empty
	 * text, or text that starts with a comma, gives an empty first token and leaves the field
	 * unchanged.
	 */
	private void highlightFirstWord(){		
		String textFromView = ((EditText)findViewById(R.id.notesFromConfigView)).getText().toString();
		if (textFromView!=null)
			textFromView = textFromView.trim();
		String words[] = textFromView.split("[, ]");
		String firstWord = words[0];
		if ((firstWord==null) || (firstWord.isEmpty()) )
		return;
       // mamy pierwsze słowo
		Spannable highlighted = new SpannableString(textFromView);
		int activeColor = ThemeHelper.resolveColor(activity, R.attr.activeItemColor);
		int txtLen = firstWord.length();
		highlighted.setSpan(new ForegroundColorSpan(activeColor), 0, txtLen , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		((EditText)findViewById(R.id.notesFromConfigView)).setText(highlighted);
	}
	
	
	/**
	 * Unchecking the box fires its listener with false, which stores "ntbcp" as false before the
	 * toast appears.
	 */
	private void onSignInFailure(Exception e) {
		((CheckBox)findViewById(R.id.enableNotifCheckBox)).setChecked(false);
		ThemeHelper.showToast(activity, getString(R.string.notification_google_login_failed) );
	}
	
	
	/**
	 * intervalCode is compared against the three integer resources. A code matching none of them
	 * returns early and leaves the button text as it was.
	 */
	private void updateIntervalButton() {
		String label = null;
		int resId = -1;

		if (this.intervalCode == this.getResources().getInteger(R.integer.eveningRep))
			resId = R.string.choiceEvening;	  
		else
 		if (this.intervalCode == this.getResources().getInteger(R.integer.morningRep))
 		   resId = R.string.choiceMorning;
			else 
			  if (this.intervalCode == this.getResources().getInteger(R.integer.hourlyRep))
				    resId = R.string.choiceHourly;
			  else
				  return;
		
		if ( resId == -1)
			 return;
		label = activity.getString(resId);
		
		((Button)activity.findViewById(R.id.ConfigurationInterval)).setText(label);
	}
	
	private void updateSecondIcon() {
		((ImageView)findViewById(R.id.alarmIcon2)).setImageResource(AlarmOptions.optionColor(activity, secondIconCode));		
	}
	
	/**
	 * The button background comes from ColorMapLoader for the category's resource id, and the text
	 * is white. The id is stored as the category saveSettings will make the default.
	 */
	private void showReservation(long id, int resource, String contactData) {
		activity.findViewById(R.id.contactNameButton).setBackgroundResource(
				ColorMapLoader.getBackgroundResource(activity, resource));
		((Button)activity.findViewById(R.id.contactNameButton)).setTextColor(Color.WHITE);
		((Button)activity.findViewById(R.id.contactNameButton)).setText(contactData);
		reservationId = id;
	}
	
	/**
	 * Maps an interval in milliseconds to its label resource. For example, 60000 gives itv_minute
	 * and 300000 gives itv5_minutes. Any value outside the seven listed ones yields -1.
	 */
	private int intervalLabelRes (int intervalValue){
		switch (intervalValue){
		case 3000: return R.string.itv3_seconds ;
		case 5000: return R.string.itv5_seconds ;
		case 10000: return R.string.itv10_seconds;	
		case 15000: return R.string.itv15_seconds;	
		case 30000: return R.string.itv30_seconds;
		case 60000: return R.string.itv_minute ;
		case 300000: return R.string.itv5_minutes ;
	}
		return -1;
	}
	
	/**
	 * Parses both hours from StorageManager and shows each with minutes and seconds set to zero.
	 * Any exception stops the remaining steps, so a bad end value can leave startHour set while
	 * endHour stays -1.
	 */
	private void loadStartEndHours(){
		try{
	 startHour = Integer.parseInt(StorageManager.lookupValue(activity,
    		 activity.getString(R.string.start_hour_key)));
 	
	 endHour = Integer.parseInt(StorageManager.lookupValue(activity, 
			 		activity.getString(R.string.end_hour_key)));
	
	 if (initialStartHour == null) initialStartHour = new Integer(startHour);
	 if (initialEndHour == null) initialEndHour = new Integer(endHour);
	  Calendar cal = Calendar.getInstance();
	  cal.set(Calendar.MINUTE, 0);
	  cal.set(Calendar.SECOND, 0);
	  
	cal.set(Calendar.HOUR_OF_DAY, startHour);
	((Button)findViewById(R.id.startHourButton)).setText( 
	DateFormatter.formatTime(activity, cal)
						);
	cal.set(Calendar.HOUR_OF_DAY, endHour);
	((Button)findViewById(R.id.endHourButton)).setText(
			 DateFormatter.formatTime(activity, cal)
						);
	}catch(Exception e){}
	}
	
	private void refreshTemplateLabels(){
		((EditText)findViewById(R.id.templateAlarmSubject)).setText(
				StorageManager.lookupValue(activity, activity.getString(R.string.settingsKeySmsSubject)));		
		((Button)findViewById(R.id.templateTopMorning)).setText(
				StorageManager.lookupValue(activity, activity.getString(R.string.settingsKeySms1)));		
		((Button)findViewById(R.id.templateTopEvening)).setText(
				StorageManager.lookupValue(activity, activity.getString(R.string.settingsKeySms2)));	
		((Button)findViewById(R.id.templateReminder)).setText(
				StorageManager.lookupValue(activity, activity.getString(R.string.settingsKeySmsRmind)));		
		 // Newlines in the daily, weekly and monthly templates are replaced by spaces so that each
		 // shows on one line of its button.
		 String templateText = StorageManager.lookupValue(activity, activity.getString(R.string.settingsKeySms3)).
				 replace("\n"," ");			
		((Button)findViewById(R.id.templateDaily)).setText(templateText);				
		 templateText = StorageManager.lookupValue(activity, activity.getString(R.string.settingsKeySms4)).
				 replace("\n"," ");			
		((Button)findViewById(R.id.templateWeekly)).setText(templateText);			
		 templateText = StorageManager.lookupValue(activity, activity.getString(R.string.settingsKeySms5)).
				 replace("\n"," ");			
		((Button)findViewById(R.id.templateMonthly)).setText(templateText);				
	}
	
	private void startSignIn() {		
		String fileScope = "https://www.googleapis.com/auth/drive.file";    	
		// Sign-in asks for the email and the Drive file-only scope. The result comes back on
		// request code 31047 to handleSignInResult.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestScopes( new Scope(fileScope) )
				 .build();
			
		Intent signInIntent = GoogleSignIn.getClient(activity, gso).getSignInIntent();
		startActivityForResult(signInIntent, 31047);		
	}
	
	/**
	 * The box's listener is removed before the stored "ntbcp" state is restored, so loading the
	 * value does not start the sign-in flow. The listener is then attached again.
	 */
	private void setupNotificationSettings(){
		  final SharedPreferences prefs = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
		    boolean ntbcp = prefs.getBoolean("ntbcp", false);    
		  ((CheckBox)findViewById(R.id.enableNotifCheckBox)).setOnCheckedChangeListener(null);
		  ((CheckBox)findViewById(R.id.enableNotifCheckBox)).setChecked(ntbcp);
		  ((CheckBox)findViewById(R.id.enableNotifCheckBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Unchecking stores false and stops there. Checking passes through a network check, a
			// permission request on Android 13 and newer, a notification-enabled check and a Play
			// services check, in that order. Only after all of them does sign-in start, and
			// "ntbcp" becomes true only in connectDrive.
			if (isChecked == false){			
			Editor prefEdit = prefs.edit();
			prefEdit.putBoolean("ntbcp", false);			
			prefEdit.commit();
			
			return;
			}
			
			if(NetworkChecker.isOnline(activity) == false){
				buttonView.setChecked(false);
				ThemeHelper.showMessage(activity,getString(R.string.warn_no_network) ,
						null, new Handler.Callback() {										 
				 @Override 
				public boolean handleMessage(Message msg) {
				 return false; 
				} }
				 );  
				 
				 return;				
			}
			
			// When PermissionHelper starts a permission request, the flow stops with the box still
			// checked and "ntbcp" unchanged.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
	        if ( true == PermissionHelper.requestPermission(activity, mainHandler, 6) )
	        	 return;
			boolean isNotificationEnabled = NotificationManagerCompat.from(activity).areNotificationsEnabled();
		    if (isNotificationEnabled == false){
			// Disabled notifications send the user to this app's notification settings page, with
			// the package name passed in the extra.
			Intent intent = new Intent();
			intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
			intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName() );			
			startActivityForResult(intent, 9999);

			return;	
		    } 			
			int servicesStatus = ServicesChecker.getServicesStatus(activity);
			// A status of 0 from ServicesChecker unchecks the box, because the Drive sign-in needs
			// those services.
			if (servicesStatus == 0){
				ThemeHelper.showToast(activity, getString(R.string.error_google_services));		
			    buttonView.setChecked(false);
				return;
			}
			startSignIn();							
		}
	});
		findViewById(R.id.linkToHelpNotif).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ThemeHelper.showMessage(activity,getString(R.string.title_notification) ,
							getString(R.string.notification_description) , new Handler.Callback() {										 
					 @Override 
					public boolean handleMessage(Message msg) {
					 return false; 
					} }
					 );
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(null != adView) adView.destroy();
		
		// The helper opened in onCreate is closed here, after the base class has been destroyed.
		if (null != database)
			database.close();
				
			}
	
	@Override
	protected void onPause() {
		if (null != adView) adView.pause();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (null != adView) adView.resume();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		    // On Android 13 and newer, request 3894 opens this app's notification settings
		    // whatever the grant result was.
		    if (requestCode == 3894) {
		       if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
		    	Intent intent = new Intent();
				intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
				intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName() );			
				startActivityForResult(intent, 9999);
				}
		       
		   return;
			}
		
		// For request code 1, a 0 from PermissionHelper.handleResult re-enters handleBackupClick
		// with backupButton3, so the folder selection continues.
		if( requestCode == 1)
			if (PermissionHelper.handleResult(this, new Handler(), 
					requestCode, permissions, grantResults)==0){
				 handleBackupClick(findViewById(R.id.backupButton3),"");
			}
		 
		}
	
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent intent) {
		super.onActivityResult(reqCode, resultCode, intent);	  
	     
		// Sign-in is handled before the RESULT_OK guard below, so a cancelled sign-in still
		// unchecks the box and shows the failure toast.
		if(reqCode == 31047 ){
			if(resultCode == Activity.RESULT_OK && intent != null)
				handleSignInResult(intent);
			else{
			 ((CheckBox)findViewById(R.id.enableNotifCheckBox)).setChecked(false);
		     ThemeHelper.showToast(activity, getString(R.string.notification_google_login_failed) );	
			}
				return;
		}
		
		if(resultCode != Activity.RESULT_OK) return; 
		  
		// Stores the picked folder and refreshes the storage path. A pick that leaves no folder
		// selected changes nothing.
		if(reqCode == 17032){
		FileChooser pickTool = new FileChooser();
		pickTool.storeSelection(activity, intent);
		if(pickTool.isFolderSelected(activity)==false) return;		
		StorageManager.refreshStoragePath(activity);		
		return;
		}

		// Same as request 17032, but once a folder is stored it also starts the backup task.
		if(reqCode == 17033){
		FileChooser pickTool = new FileChooser();
 		pickTool.storeSelection(activity, intent);
    	if(pickTool.isFolderSelected(activity)==false) return;		
    	StorageManager.refreshStoragePath(activity);	 	
	 	new BackupTask(TASK_BACKUP, getResources().getString(R.string.prompt_backuping)).execute(new Void[0]);		   	
		}
		else {
		if(reqCode == 17034){
		// The picked file's URI becomes restoreUri, and its permission is persisted before the
		// restore task reads it. Any exception from starting the task is swallowed.
		FileChooser restTool = new FileChooser(); 
		restoreUri = restTool.getUriFromIntent(activity, intent);		
		restTool.persistPermission(getApplicationContext(), restoreUri );
		try{ new BackupTask(TASK_RESTORE, getResources().getString(R.string.prompt_backuping_progress)).execute(new Void[0]); } 
		catch(Exception ex){}	
		return;
		}

		// The folder path from the backup folder picker replaces backupFolder and is written
		// straight to the settings table under the settingsValname1 key.
		if( reqCode != 31043 && reqCode == getResources().getInteger(R.integer.intentReqBackupFolderPicker) ){
			backupFolder = intent.getStringExtra(getResources().getString(R.string.settingsValname1));
			  String shownFolder = backupFolder.replace("/mnt", "");
			  if(shownFolder.length() > 12){
				  shownFolder.substring(0,7);
			  }	
			 
		  	    Context context = getApplicationContext(); 
	  		    String dbName = context.getResources().getString(R.string.main_table);
			 ContentValues values = new ContentValues();
	  		    values.put(getResources().getString(R.string.column_value), this.backupFolder);
	  		    String whereCondition = context.getResources().getString(R.string.column_key) + " = ?";
	  		    String[] whereArgs = { getResources().getString(R.string.settingsValname1) };
	  		   
	  		    database.getWritableDatabase().update(dbName, values, whereCondition, whereArgs);		  
		}
		}
		
		if(reqCode==83928){
			if(intent.hasExtra(getResources().getString(R.string.settingsValname1)) == false) return;			
			 // Restores from a plain file path carried in the settingsValname1 extra. A result
			 // without that extra is ignored.
			 restoreUri = Uri.fromFile(new File(intent.getStringExtra(getResources().getString(R.string.settingsValname1))));
			 new BackupTask(TASK_RESTORE, getResources().getString(R.string.prompt_backuping_progress)).execute(new Void[0]);
		}
		
		if(reqCode==121){
			// kliknięty przycisk "ok" z listy wyboru dźwięku powiadomienia
			Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			String uriType = (String) (Object) intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_TYPE);
			// czytamy tytuł dźwięku
			ringtoneTitle = uriType;
			// The shown title comes from the Ringtone object for the picked URI. A null URI stores
			// a null ringtoneUri, and a null title shows as "-".
			Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
			ringtoneTitle = ringtone.getTitle(getApplicationContext());						  	
			if(uri!=null)
			 ringtoneUri = uri.toString();
			else ringtoneUri=null;
		
			if(ringtoneTitle!=null)
			((Button)findViewById(R.id.ChooseSound)).setText(ringtoneTitle);
			else
			((Button)findViewById(R.id.ChooseSound)).setText("-");
		return;
		}
		
		
		if(reqCode==12763){
			// Results without "svi" or with "h" or "m" equal to -1 are ignored. "svi" picks which
			// hour to set, and the minutes are always shown as zero. For example, h=9 with
			// startHourButton sets startHour to 9 and shows that hour at minute zero.
			if (intent.hasExtra("svi")==false) return;
			if (intent.getIntExtra("h", -1)==-1 || intent.getIntExtra("m", -1)==-1) return;
			if(intent.getIntExtra("svi", -1) == R.id.startHourButton){
			Calendar cal = Calendar.getInstance();
			startHour = intent.getIntExtra("h", 0);
			
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.HOUR_OF_DAY, startHour );
			cal.set(Calendar.MINUTE, 0);
			((Button)findViewById(R.id.startHourButton)).setText( 
			DateFormatter.formatTime(this.getApplicationContext(), cal)
					);
		}else if (intent.getIntExtra("svi", -1) == R.id.endHourButton){
			Calendar cal = Calendar.getInstance();
			endHour = intent.getIntExtra("h", 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.HOUR_OF_DAY, endHour );
			cal.set(Calendar.MINUTE, 0);
			((Button)findViewById(R.id.endHourButton)).setText( 
					DateFormatter.formatTime(this.getApplicationContext(), cal)
							);
		
		}}
		
		// A template editor closed, so every template label is reloaded from storage.
		if (reqCode==31044){
			refreshTemplateLabels();
		}
		
		// After 400 ms the activity finishes and starts a new instance of itself with "rst" set to
		// 1 and a fade transition. The new instance's onStart then reads that extra.
		if(reqCode == btRequestCode){
			// zwrot z ekranu konfiguracji BT
			new Handler().postDelayed(new Runnable() {
				 @Override
				public void run() {
					 activity.setResult(Activity.RESULT_OK);
					 activity.finish();
					 Intent starterIntent = new Intent(activity, activity.getClass()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					 starterIntent.putExtra("rst", 1);
					 activity.startActivity(starterIntent);
					 activity.overridePendingTransition(android.R.anim.fade_in,  android.R.anim.fade_out);
				}
			},400);
		}
	}
	
	/**
	 * The account is resolved asynchronously. Success goes to connectDrive and failure to
	 * onSignInFailure.
	 */
	private void handleSignInResult(Intent result) {
		GoogleSignIn.getSignedInAccountFromIntent(result)
		.addOnSuccessListener(account -> connectDrive(account))
		.addOnFailureListener(error -> onSignInFailure(error))  ;

	}
	
	/**
	 * Builds a credential for the Drive file scope bound to the signed-in account and a Drive
	 * client; the built client is not kept. It then stores "ntbcp" as true and rebinds the box, so
	 * it shows checked without triggering its listener.
	 */
	private void connectDrive(GoogleSignInAccount account){
	GoogleAccountCredential googleCredential;
	String driveScope = "https://www.googleapis.com/auth/drive.file";
	
	googleCredential = 
	GoogleAccountCredential.usingOAuth2(this, Collections.singleton( driveScope));

	googleCredential.setSelectedAccount( account.getAccount() );
     new Drive.Builder(new NetHttpTransport(),
    		 new JsonFactoryImpl(), googleCredential)
       .setApplicationName(getString(R.string.app_name)).build();
    
    SharedPreferences prefs = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);			
	Editor prefEdit = prefs.edit();
	prefEdit.putBoolean("ntbcp", true);			
	prefEdit.commit();
	setupNotificationSettings();
	}
	
	/**
	 * Branches on the clicked view's id: backupButton asks for a backup folder and returns false.
	 * exportXMLButton starts a backup when a folder is already selected, otherwise it opens the
	 * folder picker. backupButton3 first checks permission request code 1, then opens folder
	 * selection at the stored folder or with no starting folder. Any other id does nothing and
	 * returns true.
	 */
	public boolean handleBackupClick(View v, String message) {
		if (v.getId()==R.id.backupButton)
			{
			FileChooser pickTool = new FileChooser();
			pickTool.requestBackupFolder(activity);
				return false;
			}
		else if (v.getId()==R.id.exportXMLButton){			 
		 FileChooser pickTool = new FileChooser();
		  if(pickTool.isFolderSelected(activity)==true){	
	    new BackupTask(TASK_BACKUP, getResources().getString(R.string.prompt_backuping)).execute(new Void[0]);
		  }
		  else{  
			 pickTool.openFolderPicker(activity);
		  }			
		}else if (v.getId()==R.id.backupButton3){
			 
	      // Returning here while the permission request is pending leaves the rest to
	      // onRequestPermissionsResult.
	      if(true == PermissionHelper.requestPermission(this, new Handler(), 1))
	      return true;
				
		this.getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE); 
	
		 FileChooser pickTool = new FileChooser();				
		  if(pickTool.isFolderSelected(activity)==false){
		   pickTool.selectFolder(activity, null);			
		  }
		  else{
			  pickTool.selectFolder(activity, pickTool.getFolderUri(activity));
		  }
		  
		}		
	return true;	
	}

	/**
	 * The file name is the part of backupFilePath after the last separator, so "/a/b/x.zip"
	 * becomes "x.zip". That name is then looked up in the chosen tree folder, and nothing is shown
	 * if the folder or the file is missing. A failed backup has no name and always shows the failure.
	 */
	public void showFileBackupResultDlg(View v) {
		String backupFolderPath="";
		String backupFileName = "";
		
		if (backupFilePath != null)
			if (backupFilePath.contains(File.separator) == true){
				int idx = backupFilePath.lastIndexOf(File.separator);
				backupFileName =  backupFilePath.substring(idx+1);					
			}
		
		Uri uri;
	    FileChooser pickTool = new FileChooser();
	    uri = pickTool.getFolderUri(activity);// Tree URI				    
	    // A named backup with no selected tree folder, or with no matching file in it, shows no
	    // popup. A failed backup has an empty name and continues so that it can show the failure.
	    if  (uri==null && !backupFileName.isEmpty()) return;			    		    
	    DocumentFile fileDoc = uri==null ? null :
	    DocumentFile.fromTreeUri(activity, uri).findFile(backupFileName);
	    if (fileDoc==null && !backupFileName.isEmpty()) return;
	    if (fileDoc!=null) uri = fileDoc.getUri();		        
	    String uriPath = uri==null ? "" : uri.getPath();
	    // The shown name is what follows the last colon of the URI path, with a separator added in
	    // front. For example, "/tree/v:F/document/v:F/x.zip" gives "/F/x.zip". The title is chosen
	    // by whether the text before the first colon contains the storage_local string.
	    if (uriPath.contains(":")==true){
	    int idx =uriPath.lastIndexOf(":");
	    backupFileName = uriPath.substring(idx+1);
	    backupFileName = File.separator+backupFileName;
	    uriPath = uri.getPath();	   
	    if(uriPath.substring(0,uriPath.indexOf(":")).contains(getString(R.string.storage_local)) == true)
	        	backupFolderPath = getString(R.string.backup_lcl_storage_path);
        else
	        backupFolderPath = getString(R.string.backup_path);
	    }
	    else{
	      backupFolderPath = getString(R.string.backup_lcl_storage_path);
	    }
		
		final Uri fileUri = uri;
		PopupBuilder popupBuilder = new PopupBuilder();
		popupBuilder.inflate(activity, R.layout.layout_popup_information);
		final View popupContentView = popupBuilder.getView();
		final PopupWindow popup = popupBuilder.getPopupWindow();
		// A failed backup gets a " !" title, a status in delColor and a different OK icon, and the
		// share button is hidden.
		if(backupFilePath==null || backupFilePath.isEmpty()==true)
		  {
			popupBuilder.setTitle(" !");
			((TextView)popupContentView.findViewById(R.id.status)).setTextColor(ThemeHelper.resolveColor(activity, R.attr.delColor));
			((TextView)popupContentView.findViewById(R.id.status)).setText(getString(R.string.backup_operation_failed));
			((ImageButton)popupContentView.findViewById(R.id.okButton)).setImageResource(R.drawable.arrow_bottom_drawable);			
			popupContentView.findViewById(R.id.brouseBackup).setVisibility(View.GONE);			
		  }
		else{
			popupBuilder.setTitle(backupFolderPath);
			((TextView)popupContentView.findViewById(R.id.status)).setMaxLines(6);
			((TextView)popupContentView.findViewById(R.id.status)).setText(backupFileName);
		}
		popupContentView.findViewById(R.id.brouseBackup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();  
			    // Shares the backup file through ACTION_SEND with read permission granted to the
			    // receiving app. The subject joins the app name, the report name and the current
			    // date and time.
			    Intent intent = new Intent(Intent.ACTION_SEND);
			    intent.setDataAndType(fileUri, "application/x-binary");
			    intent.putExtra(Intent.EXTRA_STREAM, fileUri);
			    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);			
			    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)+" - "+
			    getString(R.string.proposition_reportname)+"  "+
			    DateFormatter.formatDateTime(getApplicationContext(), Calendar.getInstance()) );
			 	startActivity(Intent.createChooser(intent, getResources().getText(R.string.send_to)));  					

			}
					  	
				});		
		
		popupContentView.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();							
			}						  	
		});		
			
// The popup is anchored at the given view and styled with the current theme index.
popupBuilder.show(activity, v, ThemeHelper.getThemeIndex(activity));

	}

	/** klik przycisku zapisującego ustawienia aplikacji */
	public boolean saveSettings(View v) {
		  // Every write below updates an existing row of the key/value table by key, and a key
		  // without a row is not created. The whole block runs only for okButton, while the finish
		  // at the end runs for any view.
		  AutoCompleteTextView eForm = (AutoCompleteTextView)findViewById(R.id.replyText);
		  if (v.getId()==R.id.okButton){
			    // Sets the version, the locale and locking on the writable database before the
			    // updates.
			    database.getWritableDatabase().setVersion(1);
		        database.getWritableDatabase().setLocale(Locale.getDefault());
		        database.getWritableDatabase().setLockingEnabled(true);
				Context context = getApplicationContext();
				String strRes;
		        ContentValues values = new ContentValues();
		    String dbName = context.getResources().getString(R.string.main_table);
		    String whereCondition; 				  		    
		    whereCondition = getApplicationContext().getResources().getString(R.string.column_key) + " = ?";
		    String[] whereArgs = {getApplicationContext().getResources().getString(R.string.start_hour_key)};		
		    strRes = (((Button)findViewById(R.id.startHourButton)).getText().toString().trim());
		    String strResult=strRes;
		    strRes = (((Button)findViewById(R.id.endHourButton)).getText().toString().trim());
		    strResult +=strRes;
		    
		    // A start hour outside 0..23 becomes 8. An hour that was never loaded, -1, therefore
		    // saves as 8.
		    if (AppConfigActivity.startHour < 0 || AppConfigActivity.startHour > 23)
		    	 AppConfigActivity.startHour = 8; // awaryjnie
		    values.clear();
		    values.put(activity.getString(R.string.column_value), AppConfigActivity.startHour+"");
		    database.getWritableDatabase().update(dbName, values, whereCondition, whereArgs);
                      
		    whereArgs[0] = getApplicationContext().getResources().getString(R.string.end_hour_key);		   
		    // The end hour must fall within 0..24 and come after the start hour, otherwise it
		    // becomes start plus ten, at most 24. For example, start 9 with end 7 saves end 19.
		    if ( AppConfigActivity.endHour < 0 || AppConfigActivity.endHour > 24 || AppConfigActivity.endHour <= AppConfigActivity.startHour)
		    	 AppConfigActivity.endHour = Math.min(AppConfigActivity.startHour+10, 24);
		    
		    values.clear();
		    values.put(activity.getString(R.string.column_value), AppConfigActivity.endHour+"");
		    database.getWritableDatabase().update(dbName, values, whereCondition, whereArgs);	    
		    values.clear();	
		    
			  // A repeat period that was never loaded saves as 14 days.
			  if (repeatDays==-1)
		    	   repeatDays=14;
		    	  
			  values.clear();		  
			  values.put(getApplicationContext().getResources().getString(R.string.column_value), repeatDays);		  
			  whereCondition = getApplicationContext().getResources().getString(R.string.column_key) + " = ?";
			  String[] whereArgsx = {getApplicationContext().getResources().getString(R.string.settingsValname11)};           
			  database.getWritableDatabase().update(dbName, values, whereCondition, whereArgsx);	 
			  
			  // Stores the selected category as the default, even when reservationId is still -1
			  // because none was loaded.
			  ColorMapLoader.setDefaultCategory(activity, database, reservationId);
			  values.clear();	
	          values.put(getApplicationContext().getResources().getString(R.string.column_value), periodUnit);		  
	          whereCondition = getApplicationContext().getResources().getString(R.string.column_key) + " = ?";	
	          whereArgs[0] = getApplicationContext().getResources().getString(R.string.settingsValname8);        
	          database.getWritableDatabase().update(dbName, values, whereCondition, whereArgs);	
		    
	          //częstotliwość sprawdzania alarmów
			  values.clear();	
	          // intervalCode is stored as an Integer, while the other keys here are written as
	          // strings.
	          values.put(getApplicationContext().getResources().getString(R.string.column_value), Integer.valueOf(intervalCode)  );		  
	          whereCondition = getApplicationContext().getResources().getString(R.string.column_key) + " = ?";	
	          whereArgs[0] = getApplicationContext().getResources().getString(R.string.settingsValname13);        
	          database.getWritableDatabase().update(dbName, values, whereCondition, whereArgs);	
	          boolean isPhoneInstalled = PhoneIntents.isSmsCapable(activity);
			  if (isPhoneInstalled == false) isPhoneInstalled = PhoneIntents.isVoiceCapable(activity);
			  // The SMS option and subject are saved only when the device can send SMS or make
			  // calls. This matches the layout hidden in onCreate on other devices.
			  if (isPhoneInstalled == true){
			  values.clear();
			  if(((CheckBox)findViewById(R.id.smsSendingOption)).isChecked()==true)
			   values.put(getResources().getString(R.string.column_value), "Y");
			  else
			   values.put(getResources().getString(R.string.column_value), "N");
			
			  whereCondition = getResources().getString(R.string.column_key) + " = ?";	
	          whereArgs[0] = getResources().getString(R.string.settingsValname12);        
	          database.getWritableDatabase().update(dbName, values, whereCondition, whereArgs);
	          
              values.clear();
			  values.put(getResources().getString(R.string.column_value), 
					     ((EditText)findViewById(R.id.templateAlarmSubject)).getText().toString().trim());					  
			  whereCondition = getResources().getString(R.string.column_key) + " = ?";	
	          whereArgs[0] = getResources().getString(R.string.settingsKeySmsSubject);        
	          database.getWritableDatabase().update(dbName, values, whereCondition, whereArgs);
			  }

			  // The three permission flags go through StorageManager.setValue as "1" for checked
			  // and "0" otherwise, on every device.
			  if(((CheckBox)findViewById(R.id.smsSending3)).isChecked())
				  settings.setValue(activity.getString(R.string.settingsKey_allow_phone_access), "1");
			  else
				  settings.setValue(activity.getString(R.string.settingsKey_allow_phone_access), "0");
			  if(((CheckBox)findViewById(R.id.smsSending2)).isChecked())
				  settings.setValue(activity.getString(R.string.settingsKey_allow_voice_messages), "1");
			  else
				  settings.setValue(activity.getString(R.string.settingsKey_allow_voice_messages), "0");
			  if(((CheckBox)findViewById(R.id.smsSending)).isChecked())
				  settings.setValue(activity.getString(R.string.settingsKey_allow_sms), "1");
			  else
				  settings.setValue(activity.getString(R.string.settingsKey_allow_sms), "0");
	      
	         //dzwiek dla powiadomień
	         values.clear();
			  // The ringtone title and URI are written as they are, so a null in memory replaces
			  // the stored value with null.
			  values.put(getResources().getString(R.string.column_value), ringtoneTitle);		  
			  whereCondition = getApplicationContext().getResources().getString(R.string.column_key) + " = ?";	
	          whereArgs[0] = getResources().getString(R.string.settingsValname4);       
	          database.getWritableDatabase().update(dbName, values, whereCondition, whereArgs);
	          
	          values.clear();
			  values.put(getResources().getString(R.string.column_value), ringtoneUri);		  
			  whereCondition = getApplicationContext().getResources().getString(R.string.column_key) + " = ?";	
	          whereArgs[0] = getResources().getString(R.string.settingsValname5);       
	          database.getWritableDatabase().update(dbName, values, whereCondition, whereArgs);
	          
	          // Notes are saved only when the field is not empty, so clearing the field keeps the
	          // old stored notes.
	          if(((EditText)findViewById(R.id.notesFromConfigView)).getText().toString()!=null &&
	        		  ((EditText)findViewById(R.id.notesFromConfigView)).getText().toString().isEmpty()==false){
	          values.clear();
			  values.put(getResources().getString(R.string.column_value), 
					     ((EditText)findViewById(R.id.notesFromConfigView)).getText().toString().trim());					  
			  whereCondition = getApplicationContext().getResources().getString(R.string.column_key) + " = ?";	
	          whereArgs[0] = getResources().getString(R.string.settingsValname9);       
	          database.getWritableDatabase().update(dbName, values, whereCondition, whereArgs);
	          }
		  }
		  // A sync is recorded only when a start or end hour, after the clamping above, differs
		  // from the value first loaded on this screen.
		  if (v.getId()==R.id.okButton){
		 	if ((initialStartHour != null && startHour != initialStartHour.intValue())
		 			|| (initialEndHour != null && endHour != initialEndHour.intValue()))
				new SyncState().recordSync(activity, System.currentTimeMillis(), 1);	
									  	
		  }
		  
		 // okButton returns RESULT_OK and cancelConfig returns RESULT_CANCELED. The activity
		 // finishes in every case.
		 if (v.getId()==R.id.okButton)
			  setResult(Activity.RESULT_OK);
		 else
		  if (v.getId()==R.id.cancelConfig)
			  setResult(Activity.RESULT_CANCELED);
		  
		 finish();
		 return false;
	}
	
	private void updateFirstIcon(){
		((ImageView)findViewById(R.id.firstIconImg)).setImageResource(AlarmOptions.optionColor(activity, firstIconCode));		
	}
	
	/**
	 * -2 only until onStart sets it to -1 or to the stored code.
	 */
	int firstIconCode = -2;
	/**
	 * A null msg.obj means no choice was made. Otherwise msg.arg1 is the code and msg.obj its
	 * label, and the code is stored under settingsKey6 at once.
	 */
	Handler.Callback firstIconHandler = new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			if(msg.obj==null) return true;
			firstIconCode = msg.arg1;			
			((TextView)findViewById(R.id.firstIconText)).setText((String)msg.obj);			
			updateFirstIcon();
			StorageManager.updateValue(activity, getString(R.string.settingsKey6), firstIconCode+"" );
			return true;
		}		
	};
	
	int secondIconCode = -2;
	/**
	 * Same as firstIconHandler, but stored under settingsKey7 and shown in the second icon row.
	 */
	Handler.Callback secondIconHandler = new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			if(msg.obj==null) return true;
			secondIconCode = msg.arg1;			
			((TextView)findViewById(R.id.alarmIconText2)).setText((String)msg.obj);			
			updateSecondIcon();
			StorageManager.updateValue(activity, getString(R.string.settingsKey7), secondIconCode+"" );
			return true;
		}		
	};
	
	Handler.Callback labelHandler = new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
		 // A message whose obj is not a String is rejected with false. Otherwise the value is
		 // stored under settingsKey2 in SharedPreferences at once and shown on the label button.
		 Object data = msg.obj;
		 String value = "";
		 if(data instanceof String == false ) return false; else value = (String)data;		
		 if(value==null) value="";
		 // A label longer than 32 characters is cut to its first 32 characters. A label of 32
		 // characters or fewer is kept whole.
		 if(value.isEmpty()==false)
			if(value.length() > 32) value = value.substring(0, 32);
		 SharedPreferences prefs = 
				 activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
		 Editor prefEdit = prefs.edit();
		 prefEdit.putString(activity.getString(R.string.settingsKey2), value);
		 prefEdit.commit();
		 ((TextView)findViewById(R.id.addressWebOption)).setText(value);
		 return true;
		}		
	};
	
	Handler.Callback volumeHandler = new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			// The popup reports the new volume in msg.arg1, and updateVolume stores it at once.
			int volume = msg.arg1;		
		 updateVolume(volume);					
			return true;
		}		
	};

	/**
	 * Writes the volume to the settingsValname6 row and re-reads the snapshot, so the next
	 * VolumePopup opens with it. The label is volume times 100 divided by the maximum music
	 * volume. For example, 7 of 15 gives 700/15 = 46, shown as "46 %".
	 */
	public void updateVolume(int volume) {		
	    String dbName = activity.getString( R.string.main_table );
	    ContentValues values = new ContentValues();	       
	    values.clear();
	    values.put(activity.getString(R.string.column_value), ""+volume);
	    String whereclause = activity.getString(R.string.column_key)+" = ?";    
	    String whereParams[] = { activity.getString(R.string.settingsValname6) };
	    database.getWritableDatabase().update(dbName, values, whereclause, whereParams);  
	  	settingsValues = settings.readSettings(activity.getApplicationContext()); 	  	
	  	AudioManager am = (AudioManager)activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
	    ((Button)findViewById(R.id.ConfigurationVolume)).setText(
	    (volume*100)/am.getStreamMaxVolume( AudioManager.STREAM_MUSIC )+" %" );
	}
	
	/**
	 * Only 7, 14, 21 and 28 days have labels. Any other value leaves the button text unchanged.
	 */
	private void updateRepeatButton(){

   if(repeatDays == -1)
		return;
   int rsrcStringId =-1;
   if (repeatDays == 7) rsrcStringId = R.string.every_week;
   else 
	   if (repeatDays == 14) rsrcStringId = R.string.every_two_weeks;
	   else
		   if (repeatDays == 21) rsrcStringId = R.string.every_three_weeks;
	   else
		   if (repeatDays == 28) rsrcStringId = R.string.every_four_weeks;
if(rsrcStringId == -1) return;
	
String label = activity.getString(rsrcStringId);
((Button)activity.findViewById(R.id.Repeat)).setText(label);
}	
	
/**
 * msg.obj carries the chosen category id as a Long. An unknown id returns false and keeps the
 * previous choice. Otherwise the label is the columnn_debt value followed by the column_total
 * value, as in onStart.
 */
Handler.Callback reservationHandler = new Handler.Callback(){
	@Override
	public boolean handleMessage(android.os.Message msg) {		
		long resId = (Long)msg.obj;		
		ContentValues categoryValues = ColorMapLoader.getRecord(resId, activity, database);			 	
	    if(categoryValues == null) return false;		   	    
	    String contactData = categoryValues.getAsString( getResources().getString(R.string.columnn_debt) );
	    contactData += categoryValues.getAsString( getResources().getString(R.string.column_total) );
	      int category = categoryValues.getAsInteger( getResources().getString(R.string.column_resource_id));
	      showReservation(resId, category, contactData );				
		return true;
	}
};

Handler.Callback repeatHandler=new Handler.Callback(){
	@Override
	public boolean handleMessage(android.os.Message msg) {				
		// An id outside the four buttons keeps the current repeatDays and leaves the label as it
		// is.
		switch(msg.arg1){					
		case R.id.since7days: repeatDays=7; break;
		case R.id.since14days: repeatDays=14; break;
		case R.id.since21days: repeatDays=21; break;
		case R.id.since28days: repeatDays=28; break;		
		default:
			return true;				
		}
		AppConfigActivity.this.updateRepeatButton();
		return true;					
	}				
};

/** popup obsługa wyboru okresu aktualności przypomnienia **/
Handler.Callback periodHandler=new Handler.Callback(){
	@Override
	public boolean handleMessage(android.os.Message msg) {				
		// The stored strings must match the ones updatePeriodButton compares against. An unknown
		// id keeps the current periodUnit.
		switch(msg.arg1){					
		case R.id.menuItemAlways: periodUnit="ALWAYS"; break;
		case R.id.menuItemDay: periodUnit="DAY"; break;
		case R.id.menuItemWeek: periodUnit="WEEK"; break;
		case R.id.menuItemMonth: periodUnit="MONTH"; break;
		case R.id.menuItemYear: periodUnit="YEAR"; break;
		default:
			return true;				
		}
		AppConfigActivity.this.updatePeriodButton();
		return true;					
	}				
};

/** popup obsługa wyboru parametru częstotliwości cyklicznego klienta sprawdzającego **/
Handler.Callback intervalHandler=new Handler.Callback(){
	@Override
	public boolean handleMessage(android.os.Message msg) {				
		// Codes come from integer resources, so updateIntervalButton and the stored setting
		// compare against the same values. An unknown id changes nothing.
		switch(msg.arg1){					
		case R.id.intervalHourly: intervalCode= getResources().getInteger(R.integer.hourlyRep); break;
		case R.id.intervalMorning: intervalCode= getResources().getInteger(R.integer.morningRep); break;
		case R.id.intervalEvening: intervalCode= getResources().getInteger(R.integer.eveningRep); break;		
		default:
			return true;				
		}
		AppConfigActivity.this.updateIntervalButton();
		return true;					
	}				
};
	
	/**
	 * Matches periodUnit against the five known strings. An unknown or empty value leaves the
	 * button text unchanged.
	 */
	private void updatePeriodButton(){
		
		if (periodUnit == null || periodUnit.isEmpty()==true) return;		
	   int rsrcStringId =-1;
	   if (this.periodUnit.equals( "ALWAYS" ) ) rsrcStringId = R.string.show_always;
	   else 
		   if (this.periodUnit.equals( "DAY" ) ) rsrcStringId = R.string.show_day;
		   else
			   if (this.periodUnit.equals( "WEEK" ) ) rsrcStringId = R.string.show_week;
		   else
			   if (this.periodUnit.equals( "MONTH" ) ) rsrcStringId = R.string.show_month;
		   else
			   if (this.periodUnit.equals( "YEAR" ) ) rsrcStringId = R.string.show_year;
		 
	if(rsrcStringId == -1) return;
		
	String label = activity.getString(rsrcStringId);
	((Button)activity.findViewById(R.id.ConfigurationPeriod)).setText(label);
	}
	
	/** popup obsługa wyboru częstotliwości cyklicznego klienta **/
	Handler.Callback timeoutHandler=new Handler.Callback(){
		@Override
		public boolean handleMessage(android.os.Message msg) {
			int interval;
			// Maps the chosen id to milliseconds: 15000, 60000 or 300000, and any other id to 0.
			// The label and the stored settingsValname16 value are updated at once.
			switch(msg.arg1){				
			case R.id.m15seconds: interval = 15000; break;
			case R.id.m60seconds: interval = 60000; break;
			case R.id.m5minutes: interval = 5*60000; break;
			default:
			interval = 0;	
			}
			((Button)findViewById(R.id.FreqOfBackgrJobs)).setText(activity.getString(intervalLabelRes(interval)));
			StorageManager.updateValue(activity, activity.getString(R.string.settingsValname16), interval+"");			
			return true;					
		}				
	};	
	
	
	/**
	 * A raw AsyncTask: doInBackground passes to runTask off the main thread, and onPostExecute
	 * passes to finishTask on the main thread. succeeded is set only by a restore, and taskType
	 * selects the branch in both methods.
	 */
	class BackupTask extends AsyncTask {

		boolean succeeded = false;		
		int taskType = 0;		
		String message;
			
	public BackupTask(int typ, String message) {		
		this.message = message;
		this.taskType = typ;	   
	} 
		
	 /**
	  * A backup stores the path returned by runBackup in backupFilePath for the result popup. It
	  * also writes an HTML day report when "ntbcp" is false, ignoring any failure. Every path
	  * returns 1.
	  */
	 protected Integer runTask(Void... args) {
		 if (taskType == TASK_BACKUP ){			 
			 backupFilePath = BackupRunner.runBackup(backupFolder, activity, database, true);
			 SharedPreferences prefs = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);		    			
				boolean ntbcp = prefs.getBoolean("ntbcp", false);	
				 if (ntbcp == false){
					 try{ HtmlReportWriter.generateDayReport(activity, database, -1L, false); }
					 catch(Exception ex){} 
				 }
		 }
		 else if(taskType == TASK_RESTORE){
			 // A restore reads from restoreUri, which is set from the request 17034 or 83928 result.
			 succeeded = BackupRunner.runRestore(false, BackupConstants.RESTORE_TYPE, restoreUri, activity, database);
		 }
		
		return 1;
	 }
	
		/**
		 * Runs on the main thread before the background work: attaches LifecycleHelper and shows
		 * the progress view with this task's message.
		 */
		@Override
		protected void onPreExecute() {
			//pasek postępu  
			LifecycleHelper.attach(activity);
	    	((TextView)findViewById(R.id.backupProgrMessage)).setText(message);			 	    	
	    	findViewById(R.id.backupProgressView).setVisibility(View.VISIBLE);	
	    
		}
		
		/**
		 * A successful restore shows the success text and, after 400 ms, restarts the activity
		 * with "rst" set to 1, as the BT return does. A failed restore shows a toast. A backup
		 * opens the result popup anchored at exportXMLButton.
		 */
		protected void finishTask(Integer result) {			
		if( activity==null ) return;	
			
		findViewById(R.id.backupProgressView).setVisibility(View.GONE);
			if(taskType == TASK_RESTORE) {
				if (succeeded){			      
				 ((TextView)findViewById(R.id.backupProgrMessage)).setText(
			       	getResources().getString(R.string.prompt_backuping_success));				
				 new Handler().postDelayed(new Runnable() {
					 @Override
					public void run() {
						 activity.setResult(Activity.RESULT_OK);
						 activity.finish();
						 Intent starterIntent = new Intent(activity, activity.getClass()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						 starterIntent.putExtra("rst", 1);
						 activity.startActivity(starterIntent);
						 activity.overridePendingTransition(android.R.anim.fade_in,  android.R.anim.fade_out);
					}
				},400);
			}else{
					// komunikat o bledzie
					ThemeHelper.showToast(activity, activity.getString(R.string.backup_operation_failed));								
				}
			}
			else if (taskType == TASK_BACKUP ){
				findViewById(R.id.backupProgressView).setVisibility(View.GONE);			
			 showFileBackupResultDlg(findViewById(R.id.exportXMLButton));
			}
		}	
		
		@Override
		protected Object doInBackground(Object[] params) {
			return runTask((Void[])params);
		}		 
		
		@Override
		protected void onPostExecute(Object result) {
			finishTask((Integer)result);
		}
}
}
