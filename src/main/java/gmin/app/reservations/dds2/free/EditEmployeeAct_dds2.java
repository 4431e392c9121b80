/*
 * Edits one employee record, creating a new one when no id is passed, and offers contact actions
 * for an existing one. onCreate reads the id from the "e" extra, with -1 for a new employee, and
 * wires the header buttons and a focus listener on editElement2. onStart fills the fields once
 * through loadEmployee, and saveEmployee inserts or updates from the trimmed field texts. Popup
 * menus report the chosen item through Handler.Callback objects whose msg.arg1 holds the clicked
 * id: popupMenuCallback picks a value from a separate call-log app or reopens the keyboard, and
 * deleteCallback removes the employee after confirmation. All database work goes through one
 * DatabaseHelper, which onDestroy closes.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;

import app.absence.AbsenceQuery;
import app.absence.AdBanner;
import app.absence.CalendarQuery;
import app.absence.ConfirmDialog;
import app.absence.ContactDialogs;
import app.absence.DatabaseHelper;
import app.absence.MenuPopup;
import app.absence.PhoneIntents;
import app.absence.StorageManager;
import app.absence.ThemeHelper;

import popup.LinkDialog;
import popup.PopupBuilder;

public class EditEmployeeAct_dds2 extends ComponentActivity {

    ComponentActivity activity = this;
    /**
     * -1 marks a new employee. It makes saveEmployee insert instead of update, hides the delete
     * button, and makes the email header action do nothing.
     */
    long employeeId = -1;
    DatabaseHelper dbHelper;
    private ContentValues settingsValues = null;
    /**
     * Starts true, so gaining focus on an empty editElement2 opens the load menu. The menu_Clear
     * path sets it false for one focus event, which the listener consumes and resets to true.
     */
    private boolean suppressFocusAction = true;
    private boolean employeeLoaded;
    private AdBanner adHelper;

    /**
     * Resolves an explicit intent naming a service class in another package. It returns true when
     * the package manager finds at least one matching service.
     */
    public static boolean isCallLogServiceInstalled(Context context) {
        Intent serviceIntent = new Intent();
        serviceIntent.setClassName("gmin.app.libcalllog", "gmin.app.libcalllog.CallLogSrvcExt");
        PackageManager pm = context.getPackageManager();
        return pm.queryIntentServices(serviceIntent, 0).size() > 0;
    }

    private void saveEmployee() {
        ContentValues values = new ContentValues();
        // The short name is the only required field. When it is null or blank after trimming,
        // nothing is written, no result is set and the activity stays open.
        if (((EditText) findViewById(R.id.editElement1_5)).getText() == null) return;
        if (((EditText) findViewById(R.id.editElement1_5)).getText().toString().trim().isEmpty()) return;

        values.put(getString(R.string.col_employee_shortname), ((EditText) findViewById(R.id.editElement1_5)).getText().toString().trim());

        // Each other field is put into values whenever its text is non-null, so a blank field is
        // sent as an empty string rather than left out.
        if (((EditText) findViewById(R.id.editElement1)).getText() != null) {
            values.put(getString(R.string.col_employee_phone), ((EditText) findViewById(R.id.editElement1)).getText().toString().trim());
        }
        if (((EditText) findViewById(R.id.editElement1_1)).getText() != null) {
            values.put(getString(R.string.col_employee_mobile), ((EditText) findViewById(R.id.editElement1_1)).getText().toString().trim());
        }
        if (((EditText) findViewById(R.id.editElement2)).getText() != null) {
            values.put(getString(R.string.col_employee_name), ((EditText) findViewById(R.id.editElement2)).getText().toString().trim());
        }
        if (((EditText) findViewById(R.id.editElement2_2)).getText() != null) {
            values.put(getString(R.string.col_employee_email), ((EditText) findViewById(R.id.editElement2_2)).getText().toString().trim());
        }
        if (((EditText) findViewById(R.id.editElement5)).getText() != null) {
            values.put(getString(R.string.col_employee_notes), ((EditText) findViewById(R.id.editElement5)).getText().toString().trim());
        }

        // With an id from the intent the existing row is updated; with -1 a new row is inserted.
        if (employeeId != -1) {
            AbsenceQuery.updateEmployee(employeeId, values, activity, dbHelper);
        } else {
            AbsenceQuery.insertEmployee(values, activity, dbHelper);
        }

        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Called from onStart(); only the first start fills the fields from the database, so edits
     * not yet saved survive a return from another app. The picker's number is set afterwards by
     * onActivityResult().
     */
    private void loadEmployee() {
        if (employeeId != -1 && !employeeLoaded) {
            // The flag is set before the query, so a load that throws is not retried on later
            // starts.
            employeeLoaded = true;
            ContentValues values = AbsenceQuery.getEmployee(employeeId, activity, dbHelper);
            ((EditText) findViewById(R.id.editElement1_5)).setText(values.getAsString(getString(R.string.col_employee_shortname)));
            ((EditText) findViewById(R.id.editElement1)).setText(values.getAsString(getString(R.string.col_employee_phone)));
            ((EditText) findViewById(R.id.editElement1_1)).setText(values.getAsString(getString(R.string.col_employee_mobile)));
            ((EditText) findViewById(R.id.editElement2)).setText(values.getAsString(getString(R.string.col_employee_name)));
            ((EditText) findViewById(R.id.editElement2_2)).setText(values.getAsString(getString(R.string.col_employee_email)));
            ((EditText) findViewById(R.id.editElement5)).setText(values.getAsString(getString(R.string.col_employee_notes)));
        }
    }

    Handler.Callback popupMenuCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // arg1 carries the id of the menu item that was tapped.
            int itemId = msg.arg1;
            if (itemId == R.id.menu_Load) {
                // Without the call-log app, a dialog pointing to its page is shown. Otherwise its
                // picker activity is started with the current theme index under "thi", and the
                // answer comes back in onActivityResult under request code 21092.
                if (!isCallLogServiceInstalled(activity)) {
                    showLibraryPage(activity);
                } else {
                    Intent intent = new Intent("android.intent.action.MAIN");
                    intent.setClassName("gmin.app.libcalllog", "gmin.app.libcalllog.CallLogAct");
                    intent.putExtra("thi", ThemeHelper.getThemeIndex(activity));
                    startActivityForResult(intent, 21092);
                }
            } else if (itemId == R.id.menu_Clear) {

                // Posted with a 30 ms delay instead of run inline. suppressFocusAction is cleared
                // first, so the focus listener consumes the focus change from requestFocus instead
                // of reopening the menu. Then the soft keyboard is toggled, and any exception in
                // this block is ignored.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            suppressFocusAction = false;
                            findViewById(R.id.editElement2).requestFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        } catch (Exception ex) {
                        }
                    }
                }, 30);

            }
            return false;
        }
    };

    /**
     * Public and static, so callers need only an Activity. It shows the libcalllog_msg1 text in a
     * link dialog.
     */
    public static void showLibraryPage(Activity activity) {
        LinkDialog.show(activity,
                "!", activity.getString(R.string.libcalllog_msg1),
                "http://www.apps.example/CallLogLib");
    }

    /**
     * Deletion happens only when the confirmation reports OK and the employee
     * already exists. Calendar entries of the employee are removed before the employee row.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int itemId = msg.arg1;
            if (itemId == R.id.confirm_default_key) {
                if (employeeId != -1) {
                    CalendarQuery.deleteByEmployee(employeeId, activity, dbHelper);
                    AbsenceQuery.deleteEmployee(employeeId, activity, dbHelper);
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                return false;
            }
            return false;
        }
    };

    /**
     * Handles the items of the contact popup built in showCustomerItemMenuPopup. The popup is
     * dismissed first in every case, and true is returned for any id, including ids with no case
     * here.
     */
    public boolean handleMenuClick(View v, final PopupWindow popup) {
        popup.dismiss();
        ContentValues values;
        StorageManager mgr = new StorageManager(activity);
        switch (v.getId()) {
            case R.id.button_sendWhatsApp_phone:
            case R.id.button_sendEmail_phone:
            case R.id.button_contactSMSSend_phone:
                values = AbsenceQuery.getEmployee(employeeId, activity, dbHelper);
                if (values == null) break;
                // The recipient for SMS and chat is read from the phone column.
                String smsTo = values.getAsString(getApplicationContext().getResources().getString(R.string.col_employee_name)).trim();
                // The message template stored under SharedMessageKey has three placeholders
                // replaced in turn: by the employee's field 0, by field 1, and by the value stored
                // under the AppPin key. A placeholder that is absent leaves the text unchanged for
                // that step.
                String smsMessage = mgr.getValue(getString(R.string.SharedMessageKey)).replace(
                        getString(R.string.SharedMessage_employeemsg), AbsenceQuery.getField(activity, dbHelper, employeeId, 0)).replace(
                        getString(R.string.SharedMessage_employeemsgName), AbsenceQuery.getField(activity, dbHelper, employeeId, 1)).replace(
                        getString(R.string.SharedMessage_birthdayGreeting), mgr.getValue(getString(R.string.AppPin)));
                if (v.getId() == R.id.button_sendEmail_phone) {
                    String emailTo = values.getAsString(getString(R.string.col_employee_email)).trim();
                    // An address shorter than 4 characters counts as missing, and the tap does
                    // nothing. The message/rfc822 type narrows the chooser to apps that handle
                    // email.
                    if (emailTo.length() < 4) break;
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, smsMessage);
                    emailIntent.setType("message/rfc822");
                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.NoEmailClientFound)));
                } else if (v.getId() == R.id.button_contactSMSSend_phone) {
                    // The same 4-character minimum guards the SMS branch and the remaining case,
                    // the button_sendWhatsApp_phone id, which calls PhoneIntents.dialNumber.
                    if (smsTo.length() < 4) break;
                    PhoneIntents.sendSms(this, smsTo, smsMessage);
                } else {
                    if (smsTo.length() < 4) break;
                    PhoneIntents.dialNumber(this, smsTo);
                }
                break;
            // Both history ids open the contact dialog with the trimmed col_employee_name value
            // and the name from AbsenceQuery.getName. A missing employee row skips the dialog.
            case R.id.button_callLogHistory_phone:
            case R.id.button_history_phone:
                values = AbsenceQuery.getEmployee(employeeId, activity, dbHelper);
                if (values == null) break;
                String phoneNumber = values.getAsString(getApplicationContext().getResources().getString(R.string.col_employee_name)).trim();

                String employeeName = AbsenceQuery.getName(employeeId, activity, dbHelper);

                ContactDialogs.showContactDialog(activity, phoneNumber, employeeName);

                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // 21092 is the request code used when the call-log picker is started. A null intent or a
        // missing "cn" extra leaves the field unchanged.
        if ((requestCode == 21092)) {
            if (data == null) return;
            if (!data.hasExtra("cn")) return;
            ((EditText) findViewById(R.id.editElement2)).setText(data.getStringExtra("cn"));
        }

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // This callback runs only when the activity is not recreated for the change, so the frame
        // styling is reapplied by hand.
        super.onConfigurationChanged(newConfig);
        ThemeHelper.applyFrame(activity, R.id.mainLayout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.fixed_element1_5activity_scroll_save);
        ThemeHelper.applyFrame(this, R.id.mainLayout);
        // The id defaults to -1 when the "e" extra is missing.
        if (getIntent() != null) employeeId = getIntent().getLongExtra("e", -1);
        dbHelper = new DatabaseHelper(activity);
        settingsValues = StorageManager.readSettings(getApplicationContext());

        findViewById(R.id.menuButtonHeader).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showCustomerItemMenuPopup(v);
            }
        });

        // This header action composes an email. It needs an existing employee and an address of at
        // least 2 characters, then fills the same placeholder template as handleMenuClick.
        findViewById(R.id.whatsappButtonHeader).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (employeeId == -1) return;
                if (((EditText) findViewById(R.id.editElement2_2)).getText().toString().trim().length() < 2)
                    return;
                String[] emailTo = new String[]{((EditText) findViewById(R.id.editElement2_2)).getText().toString().trim()};
                StorageManager mgr = new StorageManager(activity);
                String emailMessage = mgr.getValue(getString(R.string.SharedMessageKey)).replace(
                        getString(R.string.SharedMessage_employeemsg), AbsenceQuery.getField(activity, dbHelper, employeeId, 0)).replace(
                        getString(R.string.SharedMessage_employeemsgName), AbsenceQuery.getField(activity, dbHelper, employeeId, 1)).replace(
                        getString(R.string.SharedMessage_birthdayGreeting), mgr.getValue(getString(R.string.AppPin)));
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, emailTo);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "... ?");
                emailIntent.putExtra(Intent.EXTRA_TEXT, emailMessage);
                emailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.NoEmailClientFound)));
            }
        });
        findViewById(R.id.saveButtonHeader).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveEmployee();
            }
        });

        // Deletion is offered only for an existing employee, and the confirm dialog reports back
        // through deleteCallback. For a new employee the button is removed from the layout.
        if (employeeId != -1) {
            findViewById(R.id.buttonCantDelete).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ConfirmDialog.showDialog(v, "?", "", deleteCallback, false);
                }
            });
        } else {
            findViewById(R.id.buttonCantDelete).setVisibility(View.GONE);
        }

        // Leaves without saving and reports RESULT_CANCELED to the caller.
        findViewById(R.id.saveButtonAppointment).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // An empty field offers to load the value from the call log
        findViewById(R.id.editElement2).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus, or any focus change while suppressFocusAction is false, only
                // resets the flag to true. Example: after menu_Clear sets it false and requests
                // focus, this branch runs once and the menu stays closed.
                if (!hasFocus || !suppressFocusAction) {
                    suppressFocusAction = true;
                    return;
                }
                String text = ((EditText) v).getText().toString();
                // Only an empty field opens the load/clear menu, and the keyboard is hidden before
                // it appears. When the field has text, focusing it simply allows editing.
                if (text == null || text.isEmpty()) {
                    ThemeHelper.hideKeyboard(activity, v);
                    MenuPopup.showMenu(activity, popupMenuCallback, R.layout.fixed_element22_popup, new int[]{R.id.menu_Load, R.id.menu_Clear}, getString(R.string.DAH_entry4), v);
                }
            }
        });

        adHelper = new AdBanner();
        adHelper.attach(activity);
    }

    @Override
    protected void onDestroy() {
        // Closes the helper created in onCreate, which every query in this activity uses.
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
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
        loadEmployee();
    }

    public void showCustomerItemMenuPopup(View anchorView) {
        // Builds the contact menu for the current employee, titled with the employee's name.
        // Several rows are always hidden. The rest depend on the SettingsShortSMSKey setting being
        // "Y", on the device's call and SMS capability, on an installed target app, and on bits of
        // the employee's contact flags.
        PopupBuilder builder = new PopupBuilder();
        builder.inflate(activity, R.layout.fixed_element22_popup_insideyn);
        View layout = builder.getView();
        final PopupWindow popup = builder.getPopupWindow();
        builder.setTitle(AbsenceQuery.getName(employeeId, activity, dbHelper));

        View.OnClickListener menuItemOnClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                handleMenuClick(v, popup);
            }
        };

        layout.findViewById(R.id.button_desktop_phone).setVisibility(View.GONE);
        layout.findViewById(R.id.button_desktopCall_phone).setOnClickListener(menuItemOnClickListener);
        layout.findViewById(R.id.button_android_phone).setVisibility(View.GONE);
        layout.findViewById(R.id.menuitem_resend2_phone).setVisibility(View.GONE);
        layout.findViewById(R.id.button_insideCall_phone).setVisibility(View.GONE);
        boolean shortSmsEnabled = StorageManager.lookupValue(activity, getString(R.string.SettingsShortSMSKey)).trim().equals("Y");
        if (!shortSmsEnabled || !PhoneIntents.isVoiceCapable(activity)) {
            layout.findViewById(R.id.menuitem_sendname_phone).setVisibility(View.GONE);
        }
        if (!shortSmsEnabled || !PhoneIntents.isSmsCapable(activity)) {
            layout.findViewById(R.id.menuitem_send_phone).setVisibility(View.GONE);
        }
        // The flag value 2 wires the email item, and the value 1 is required for the SMS, chat and
        // history items. Example: flags 3 enable both groups, while flags 0 leave only the rows
        // not gated here.
        int contactFlags = AbsenceQuery.getContactFlags(employeeId, activity, dbHelper);
        if ((contactFlags & 2) != 0) {
            layout.findViewById(R.id.button_sendEmail_phone).setOnClickListener(menuItemOnClickListener);
        } else {
            layout.findViewById(R.id.menuitem_resend2_phone).setVisibility(View.GONE);
        }
        if ((StorageManager.lookupValue(activity, getString(R.string.SettingsShortSMSKey)).trim().equals("Y")) && ((contactFlags & 1) != 0)) {
            layout.findViewById(R.id.button_contactSMSSend_phone).setOnClickListener(menuItemOnClickListener);
            layout.findViewById(R.id.button_sendWhatsApp_phone).setOnClickListener(menuItemOnClickListener);
        } else {
            layout.findViewById(R.id.menuitem_send_phone).setVisibility(View.GONE);
            layout.findViewById(R.id.menuitem_sendname_phone).setVisibility(View.GONE);
        }

        if (ContactDialogs.isTargetAppInstalled(activity) && ((contactFlags & 1) != 0)) {
            layout.findViewById(R.id.button_history_phone).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.button_callLogHistory_phone).setOnClickListener(menuItemOnClickListener);
        } else {
            layout.findViewById(R.id.button_history_phone).setVisibility(View.GONE);
        }
        // The popup appears only if the send, send-name or history row is visible. Example: with
        // the SMS setting off, flags 3 and the history app installed, the popup shows with history
        // available; without that app nothing is shown.
        if ((layout.findViewById(R.id.menuitem_send_phone).getVisibility() == View.VISIBLE) || (layout.findViewById(R.id.menuitem_sendname_phone).getVisibility() == View.VISIBLE)
                || (layout.findViewById(R.id.button_history_phone).getVisibility() == View.VISIBLE)) {
            builder.show(activity, anchorView, ThemeHelper.getThemeIndex(activity));
        }
    }
}
