/*
 * Sets up an SMS-capable Robolectric environment with the companion service registered, and stores
 * the settings, two customers and a reservation two days ahead. It then checks what
 * TimedReminderSender.sendTimedReminder and SmsServiceHelper.sendSmsReminders start: a RUN intent
 * to the companion service that carries only the phone of the customer who has one, and the
 * message text with its placeholders filled in.
 */
package app.sms.reminder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Collections;

import app.absence.AppointmentQuery;
import app.absence.DatabaseHelper;
import app.absence.DateFormatter;
import app.absence.StorageManager;
import gmin.app.reservations.dds2.free.R;

/** The SMS reminder of a new reservation is handed to the companion SMS app. */
@RunWith(RobolectricTestRunner.class)
public class TimedReminderSenderTest {

    @Test
    public void newReservationReminderGoesToCompanion() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(TelephonyManager.class)).setIsSmsCapable(true);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(
                new ComponentName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc"));
        DatabaseHelper db = new DatabaseHelper(app);
        // Stored values are set under csmm_sas_acw_k and csmm_s_onf_chk_k. The csmm_tph_k template
        // embeds the tph_dt_k and tph_hec_k placeholders, which the expected text below shows
        // replaced.
        StorageManager.updateValue(app, app.getString(R.string.csmm_sas_acw_k), "Y");
        StorageManager.updateValue(app, app.getString(R.string.csmm_s_onf_chk_k), "1");
        StorageManager.updateValue(app, app.getString(R.string.csmm_tph_k),
                "See you on " + app.getString(R.string.tph_dt_k) + ", " + app.getString(R.string.tph_hec_k));

        ContentValues customer = new ContentValues();
        customer.put(app.getString(R.string.CustomerFirstname), "Ann");
        customer.put(app.getString(R.string.CustomerLastname), "Lee");
        customer.put(app.getString(R.string.CustomerPhone), "555123456");
        long customerId = db.getWritableDatabase().insert(app.getString(R.string.tbl_nm_person_crd), null, customer);
        // a second customer with no phone number gets no message
        customer.remove(app.getString(R.string.CustomerPhone));
        long noPhoneId = db.getWritableDatabase().insert(app.getString(R.string.tbl_nm_person_crd), null, customer);
        Calendar start = Calendar.getInstance();
        // Two days ahead keeps the start in the future whatever time of day the test runs.
        start.add(Calendar.DAY_OF_MONTH, 2);
        ContentValues reservation = new ContentValues();
        reservation.put(app.getString(R.string.appointment_start), start.getTimeInMillis());
        reservation.put(app.getString(R.string.appointment_durationMillis), 3600000L);
        // The customer without a phone is listed first, so the single number expected below shows
        // that customer was skipped, not just never reached.
        reservation.put(app.getString(R.string.appointment_sharedUserIds), noPhoneId + "," + customerId);
        long id = AppointmentQuery.insert(reservation, app, db);

        TimedReminderSender.sendTimedReminder(id, 1, app, db);
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("gmin.app.libsms.CsLibSmsSrvc", sent.getComponent().getClassName());
        assertEquals("RUN", sent.getAction());
        assertEquals(Collections.singletonList("555123456"), sent.getStringArrayListExtra("tn"));
        // The tph_dt_k placeholder becomes the date as DateFormatter formats it, and tph_hec_k
        // becomes the stored acfm_clnm_k value.
        assertEquals(Collections.singletonList("See you on " + DateFormatter.formatDate(app, start) + ", "
                + StorageManager.lookupValue(app, app.getString(R.string.acfm_clnm_k))), sent.getStringArrayListExtra("ts"));
        // After a cah_apm_k text is stored, the helper's own path sends to the same single number.
        StorageManager.updateValue(app, app.getString(R.string.cah_apm_k), "See you");
        new SmsServiceHelper().sendSmsReminders(app, db, id);
        assertEquals(Collections.singletonList("555123456"), shadowOf(app).getNextStartedService().getStringArrayListExtra("tn"));
        // The test closes the helper itself because the class has no tearDown.
        db.close();
    }
}
