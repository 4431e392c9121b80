/*
 * Shows the employees stored in the database as tappable rows and lets the user act on one through
 * a popup menu: edit it, call, text or e-mail it, open a contact dialog, or search its schedule.
 * Tapping a row stores that employee's id in selectedId before the menu is built, and every menu
 * action reads that id. The list is rebuilt in onStart and again when a launched screen returns
 * RESULT_OK. The database helper is created in onCreate and closed in onDestroy, so
 * reloadEmployees and the menu rely on it existing in between. Both the back button and the back
 * key finish with RESULT_OK.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.srch2.SearchRsv_v2;

import app.absence.ContactDialogs;
import app.absence.AdBanner;
import app.absence.DatabaseHelper;
import app.absence.AbsenceQuery;
import app.absence.StorageManager;
import app.absence.PhoneIntents;
import app.absence.ThemeHelper;
import app.absence.AbsenceEntry;
import popup.PopupBuilder;


public class EmployeesListAct extends Activity {

	DatabaseHelper dbHelper;
	private AdBanner adBanner;
	Activity activity = this;
	/**
	 * Request code for the edit screen. onActivityResult never compares request codes, so an OK
	 * result from the calendar screen also triggers a reload.
	 */
	private final int editRequestCode = 23091;
	/**
	 * Holds the id of the last row tapped. showActionMenu and onActionClick use it instead of
	 * taking the id as a parameter, so it must be set before the menu opens.
	 */
	private long selectedId = 0;

	private void reloadEmployees() {
		final StorageManager messageTemplate = new StorageManager(activity);

        LinearLayout listContainer = ((LinearLayout) activity.findViewById(R.id.list_employees));
        // Clears the old rows first, so calling this from both onStart and onActivityResult
        // replaces the list rather than appending duplicates.
        listContainer.removeAllViews();
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Rows follow the order AbsenceQuery.getEmployees returns; nothing here sorts them.
        for (final AbsenceEntry empl : AbsenceQuery.getEmployees(activity, dbHelper)) {
            // The row label is the last-name column. If that is empty, the label is built as title
            // plus a space plus first name, for example "Dr" and "Ann" give "Dr Ann", and an empty
            // title gives just "Ann".
            String name = empl.getValues().getAsString(getString(R.string.col_names_last));
            if (name.isEmpty()) {
                String title = empl.getValues().getAsString(getString(R.string.col_names_title));
                name = title + (title.isEmpty() ? "" : " ");
                name += empl.getValues().getAsString(getString(R.string.col_names_first));
            }
            // A phone value that is not blank after trimming is appended after "  /  ", for
            // example "Smith  /  12345".
            if (!empl.getValues().getAsString(getString(R.string.col_names_phone)).trim().isEmpty()) name += "  /  " + empl.getValues().getAsString(getString(R.string.col_names_phone)).trim();
			final LinearLayout row = new LinearLayout(activity);
            row.setBackgroundResource(R.drawable.dd_selector);
            row.setOnClickListener(new View.OnClickListener() {
								@Override
                public void onClick(View v) {
					// The id must be stored before showActionMenu runs, because the menu title and
					// contact flags are looked up from selectedId.
					selectedId = empl.getId();
					showActionMenu(row, v);
				}
			});
			TextView nameText = new TextView(activity);
			ThemeHelper.applyTextStyle(activity, nameText, R.style.TextAppearance_ListRow);
			nameText.setTextColor(ThemeHelper.resolveColor(activity, R.attr.textColorPrimary));
			nameText.setSingleLine();
			nameText.setEllipsize(TextUtils.TruncateAt.END);
            nameText.setPadding(getResources().getDimensionPixelSize(R.dimen.row_padding_sides),
                    getResources().getDimensionPixelSize(R.dimen.row_padding_topbottom),
                    getResources().getDimensionPixelSize(R.dimen.row_padding_sides),
                    getResources().getDimensionPixelSize(R.dimen.row_padding_topbottom)
			);
			// Theme indexes below 4 get the dark employee icon, and all others get the plain one.
			if ( ThemeHelper.getThemeIndex(activity) < 4 )
				nameText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_employee_dark,0,0,0);
			else
				nameText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_employee,0,0,0);
			// The gap between icon and text equals the text size in pixels.
			nameText.setCompoundDrawablePadding((int)(nameText.getTextSize()));
			nameText.setText(name);
            row.addView(nameText, nameParams);
            listContainer.addView(row, rowParams);
        }
        listContainer.invalidate();
	}

	/**
	 * Dismisses the popup first, then dispatches on the clicked view's id. Each branch re-reads
	 * the employee for selectedId. An id that matches no case does nothing, and the method returns
	 * true in every case.
	 */
	public boolean onActionClick(final View v, PopupWindow popupWindow) {

        popupWindow.dismiss();
		StorageManager messageTemplate = new StorageManager(activity);

		switch (v.getId()) {
			case R.id.action_edit: {
				Intent  intent = new Intent(activity, EditEmployeeAct_dds2.class);
				intent.putExtra("e", selectedId);
				startActivityForResult(intent, editRequestCode);
			} break;

			case R.id.action_call:
			case R.id.action_email:
			case R.id.action_vibersend: {
				ContentValues employee = AbsenceQuery.getEmployee(selectedId, activity, dbHelper);
				// A missing record (null) ends the action silently.
				if ( employee == null ) break;
				String phoneNumber = employee.getAsString( getApplicationContext().getResources().getString( R.string.col_names_phone) ).trim();
				// Builds the outgoing text from the stored template under msg_sms. The destination
				// placeholder is replaced with field 0 of the employee, the name placeholder with
				// field 1, and the link placeholder with the stored slectcontent value. The text
				// is built for the call action too, although dialing does not use it.
				String phoneMessage = messageTemplate.getValue(activity.getString(R.string.msg_sms))
						.replace(activity.getString(R.string.msg_destination), AbsenceQuery.getField(activity, dbHelper, selectedId, 0) )
						.replace(activity.getString(R.string.msg_name), AbsenceQuery.getField(activity, dbHelper, selectedId, 1) )
						.replace(activity.getString(R.string.msg_link), messageTemplate.getValue(activity.getString(R.string.slectcontent)) );
				if (v.getId() == R.id.action_email) {
						final String emailAddress = employee.getAsString( activity.getString(R.string.col_names_mail) ).trim();
						// Addresses shorter than 4 characters after trimming are ignored, so no
						// chooser appears.
						if (emailAddress.length() < 4) break;
						final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
						emailIntent.putExtra(Intent.EXTRA_TEXT, phoneMessage);
						// The message/rfc822 type narrows the chooser to apps that handle e-mail.
						emailIntent.setType("message/rfc822");
						startActivity(Intent.createChooser(emailIntent, getResources().getString(
							R.string.mailto_text)));
				}
				else if ( v.getId() == R.id.action_vibersend ) {
						// The vibersend action sends an SMS through PhoneIntents.sendSms. Like
						// dialing, it needs a trimmed phone value of at least 4 characters.
						if (phoneNumber.length() < 4) break;
						PhoneIntents.sendSms(EmployeesListAct.this, phoneNumber, phoneMessage);
				}
				else {
						if (phoneNumber.length() < 4) break;
						PhoneIntents.dialNumber(EmployeesListAct.this, phoneNumber);
				}
			} break;

            // Both map ids open the same contact dialog, given the trimmed phone and the name
            // looked up for selectedId.
            case R.id.action_map_addr:
            case R.id.action_map_full: {
					ContentValues employee = AbsenceQuery.getEmployee(selectedId, activity, dbHelper);
					if ( employee == null ) break;
					String phoneNumber = employee.getAsString( getApplicationContext().getResources().getString( R.string.col_names_phone) ).trim();
					String employeeName = AbsenceQuery.getName(selectedId, activity, dbHelper);
					ContactDialogs.showContactDialog(activity, phoneNumber, employeeName);
				} 
				break;

			case R.id.action_schedule : {
				Intent  intent = new Intent(getApplicationContext(), SearchRsv_v2.class);
				intent.putExtra("cid", selectedId);
				startActivity(intent);
			} break;
		}

        return true;
    }

    /**
     * Builds the per-employee popup from context_menu_base_empl. Rows are hidden according to the
     * phone-mode setting, device capability and the employee's contact flags, then the popup is
     * anchored at the tapped row.
     */
    public void showActionMenu(View rowView, View v) {

		PopupBuilder builder = new PopupBuilder();
		builder.inflate(activity, R.layout.context_menu_base_empl);
		View popupView = builder.getView();
		final PopupWindow popupWindow = builder.getPopupWindow();
        builder.setTitle( AbsenceQuery.getName(selectedId, activity, dbHelper) );

		// The delete row is always hidden in this list.
		popupView.findViewById(R.id.row_delete).setVisibility(View.GONE);
		popupView.findViewById(R.id.action_edit).setOnClickListener(new View.OnClickListener() {@Override
            public void onClick(View v) {
				onActionClick( v, popupWindow);
			}});
		// Sets its own listener on action_schedule, which opens SearchResourceReservationAct with
		// m=2 and the employee id under "cid", rather than calling onActionClick.
		popupView.findViewById(R.id.action_schedule).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				Intent  intent = new Intent(activity, SearchResourceReservationAct.class);
				intent.putExtra("m", 2);
				intent.putExtra("cid", selectedId);
				activity.startActivity(intent);
			}});

		popupView.findViewById(R.id.row_schedule).setVisibility(View.VISIBLE);

		// Phone mode is on only when the stored label_modephone value, trimmed, equals "Y". Call
		// and SMS rows also need the device to report the matching capability.
		boolean phoneMode = StorageManager.lookupValue(activity, activity.getString( R.string.label_modephone)).trim().equals("Y");
		if ( !(phoneMode && PhoneIntents.isVoiceCapable(activity)) )
			popupView.findViewById(R.id.row_call).setVisibility(View.GONE);
		if ( !(phoneMode && PhoneIntents.isSmsCapable(activity)) )
			popupView.findViewById(R.id.row_vibersend).setVisibility(View.GONE);

		// bit 2 allows e-mail, bit 1 allows phone and map actions
		int contactFlags = AbsenceQuery.getContactFlags( selectedId, activity, dbHelper );
		// For example, flags 3 keep e-mail, phone and map actions, flags 2 keep only e-mail, and
		// flags 0 hide all three.
		if ( (contactFlags & 2) != 0 ) { 
			popupView.findViewById(R.id.action_email).setOnClickListener(new View.OnClickListener() {@Override
				public void onClick(View v) {
				onActionClick(v, popupWindow);
			}});
		} else popupView.findViewById(R.id.row_email).setVisibility(View.GONE);

		// This check only hides rows and never sets them visible. A row already hidden above for
		// lack of device capability stays hidden even though its listener is attached here.
		if ( StorageManager.lookupValue(activity, getString( R.string.label_modephone)).trim().equals("Y") && (contactFlags & 1) != 0 ) { 
			popupView.findViewById(R.id.action_vibersend).setOnClickListener(new View.OnClickListener() {@Override
				public void onClick(View v) {
				onActionClick(v, popupWindow);
			}});
			popupView.findViewById(R.id.action_call).setOnClickListener(new View.OnClickListener() {@Override
				public void onClick(View v) {
				onActionClick(v, popupWindow);
			}});
		} else { 
			popupView.findViewById(R.id.row_vibersend).setVisibility(View.GONE);
			popupView.findViewById(R.id.row_call).setVisibility(View.GONE);
		}

		
		// Map entries need both the target app installed and bit 1 set. Visibility is toggled on
		// action_map_full, while the click listener goes on action_map_addr.
		if ( ContactDialogs.isTargetAppInstalled(activity) && (contactFlags & 1) != 0 ) { 
			popupView.findViewById(R.id.action_map_full).setVisibility(View.VISIBLE);
			popupView.findViewById(R.id.action_map_addr).setOnClickListener(new View.OnClickListener() {@Override
				public void onClick(View v) {
				onActionClick(v, popupWindow);
			}});
		} else popupView.findViewById(R.id.action_map_full).setVisibility(View.GONE);

		builder.show(activity, rowView, ThemeHelper.getThemeIndex(activity));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK reloads the list regardless of which screen returned. Cancelled results
		// leave the rows as they are.
		if (resultCode != RESULT_OK) return;
		reloadEmployees();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		ThemeHelper.applyTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.example_list);

		// Created here so it exists before onStart calls reloadEmployees.
		dbHelper = new DatabaseHelper(getApplicationContext());

        findViewById(R.id.btn_calendar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, EmployeeAbsencesAct_dds2.class);
                // The calendar screen uses a request code taken from resources instead of
                // editRequestCode.
                startActivityForResult(intent, getResources().getInteger(R.integer.sub_activity_edit_absence));
            }});


		findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, EditEmployeeAct_dds2.class);
                // Passes -1 under the same "e" extra that the edit action fills with a real id, so
                // the edit screen opens for a new employee.
                intent.putExtra("e", new Long(-1));
                startActivityForResult(intent, editRequestCode);
            }
        });

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports RESULT_OK to the caller. The back key at the case below does the same.
                setResult(RESULT_OK);
                finish();
            }
        });

		adBanner = new AdBanner();
		adBanner.attach(activity);
	}

	@Override
	protected void onDestroy() {
		if (dbHelper != null)
			dbHelper.close();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
                setResult(RESULT_OK);
                finish();
				return true;

			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
        // Rebuilding here refreshes the list each time the screen becomes visible again, not only
        // after an OK result.
        reloadEmployees();
	}
}
