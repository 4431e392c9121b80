/*
 * Builds one text message for an appointment's employee, telling them the appointment was created
 * or updated, and hands it to an external sending service. sendSingleReminder passes several gates
 * (SMS capability, two stored flags, the service being installed), loads the appointment and
 * employee rows, and drops out for appointments already in the past. It then fills a stored
 * template's placeholders and starts the service with three parallel one-element lists of name,
 * number and text. An analytics event is logged first when the device is online.
 */
package app.sms.reminder;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.absence.NetworkChecker;

import app.absence.AbsenceQuery;
import app.absence.AppointmentQuery;
import app.absence.DatabaseHelper;
import app.absence.DateFormatter;
import app.absence.PhoneIntents;
import app.absence.ServiceQuery;
import app.absence.StorageManager;
import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;
import java.util.Calendar;

public abstract class SingleReminderSender {

    /**
     * Sends one message to the phone number on the appointment's employee record. new_or_changed
     * 1 marks the appointment as created and 2 as updated; other values send nothing.
     */
    public static void sendSingleReminder (final long appt_id, int new_or_changed, Context ctx, DatabaseHelper db)
    {
        if (!PhoneIntents.isSmsCapable(ctx)) return;

        // Each stored flag must match exactly after trimming, so a value such as "y" or "Y1" stops
        // the send.
        if (!StorageManager.lookupValue(ctx, ctx.getString(R.string.csmm_sas_acw_k)).trim().equals("Y")) return;

        SmsServiceHelper svc_helper = new SmsServiceHelper();
        if (!SmsServiceHelper.isServiceAvailable(ctx)) return;

        if (!StorageManager.lookupValue(ctx, ctx.getString(R.string.csmm_ph_k)).trim().equals("1")) return;

        final ContentValues appointment_entry = AppointmentQuery.getById(appt_id, ctx,db);
        if (null==appointment_entry || appointment_entry.size()==0)
        {
            return;
        }

        final ContentValues employee_entry = AbsenceQuery.getEmployee(appointment_entry.getAsLong(ctx.getString(R.string.aoc_abid_k)),ctx,db);
        // Without an employee row or a phone number there is no recipient, so nothing is sent.
        if (null==employee_entry || employee_entry.size()==0
                || (employee_entry.getAsString(ctx.getString(R.string.ah_mph_k))==null||employee_entry.getAsString(ctx.getString(R.string.ah_mph_k)).isEmpty())
                ){return; }
        String pers_nm = employee_entry.getAsString(ctx.getString(R.string.ah_swp_k));
        // The name falls back to a second employee field and then to a stored default string; only
        // a null second value reaches the default, and an empty one is kept as it is.
        if (pers_nm==null||pers_nm.isEmpty())
        {
            pers_nm = employee_entry.getAsString(ctx.getString(2131689828));
            if (pers_nm==null)
            {
                pers_nm = ctx.getString(R.string.em_no_v_k);
            }
        }

        ArrayList<String> to_nms = new ArrayList<String>();
        ArrayList<String> to_nrs = new ArrayList<String>();
        ArrayList<String> sms_txs = new ArrayList<String>();

        to_nms.clear();
        to_nrs.clear();
        sms_txs.clear();

        // The number goes in first and the name and text are inserted at index 0 later, so each
        // list ends with its single element at index 0 and the three stay aligned.
        to_nrs.add(employee_entry.getAsString(ctx.getString(R.string.ah_mph_k)));

        String apm_template = null;

        Calendar tmp_cl_tm = Calendar.getInstance();

        tmp_cl_tm.set(Calendar.SECOND,0);
        tmp_cl_tm.setTimeInMillis(appointment_entry.getAsLong(ctx.getString(R.string.aoc_cl_tm_k)));

        // Times are compared in milliseconds, so an appointment at 09:00 checked at 09:01 the same
        // day counts as past and nothing is sent.
        if(tmp_cl_tm.getTimeInMillis()< System.currentTimeMillis()) return;

        tmp_cl_tm.getTimeInMillis();

        apm_template = StorageManager.lookupValue(ctx,ctx.getString(R.string.csmm_pha_k));

        // The action placeholder gets the upper-cased create or update label; any other kind
        // returns after the template lookup but before anything is sent.
        if (new_or_changed==1)
        {
            apm_template = apm_template.replace(ctx.getString(R.string.tph_acn_k)
                    ,ctx.getString(R.string.aoc_ast_cr_k).toUpperCase()
            );
        }
        else if(new_or_changed==2)
        {
            apm_template = apm_template.replace(ctx.getString(R.string.tph_acn_k)
                    ,ctx.getString(R.string.aoc_ast_ud_k).toUpperCase()
            );
        }
        else{return;}

        // String.replace swaps every occurrence, so a placeholder that appears twice in the
        // template is filled both times.
        apm_template = apm_template.replace(ctx.getString(R.string.tph_dt_k),DateFormatter.formatDate(ctx,tmp_cl_tm))
                .replace(ctx.getString(R.string.tph_tm_k),DateFormatter.formatDuration(ctx,appointment_entry.getAsInteger(ctx.getString(R.string.dhc_len_k))));

        ContentValues service_entry = ServiceQuery.getService(appointment_entry.getAsLong(ctx.getString(R.string.dhc_sid_k)),ctx,db);

        // With no matching service row, the service placeholder stays in the text unchanged.
        if(null!=service_entry && service_entry.size()>0){
            apm_template = apm_template.replace(ctx.getString(R.string.tph_svc_k),service_entry.getAsString(ctx.getString(R.string.deah_nm_k)));
        }

        apm_template = apm_template.replace(ctx.getString(R.string.tph_hec_k), StorageManager.lookupValue(ctx,ctx.getString(R.string.acfm_clnm_k)));

        to_nms.add(0, pers_nm);
        sms_txs.add(0,apm_template);

        if (svc_helper.isServiceAvailable(ctx)) {
            if (NetworkChecker.isOnline(ctx)) {
                try {
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
                    Bundle fa_bndl = new Bundle();
                    fa_bndl.putString(FirebaseAnalytics.Param.ITEM_ID, "SMS-C-dds2-free");
                    fa_bndl.putString(FirebaseAnalytics.Param.ITEM_NAME, "SMS_c_dds2_free");
                    fa_bndl.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "sms_c_cnt");
                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, fa_bndl);
                } catch (Exception ex) {
                }
            }

            // An explicit intent naming the service's package and class; "an" carries a stored
            // method key, and "cn", "tn" and "ts" carry the names, numbers and texts.
            Intent srv_intent = new Intent();
            String svc_package = "gmin.app.libsms";
            String svc_class = "gmin.app.libsms.CsLibSmsSrvc";
            srv_intent.setClassName(svc_package, svc_class);
            srv_intent.putExtra("an", ctx.getString(R.string.remind_sms_cmn_init_mtd_k));
            srv_intent.putExtra("cn", to_nms);
            srv_intent.putExtra("tn", to_nrs);
            srv_intent.putExtra("ts", sms_txs);
            srv_intent.setAction("RUN");

            // From API 26, background apps may not call startService, so the foreground variant is
            // used there, which obliges the started service to call startForeground soon after.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                ctx.startService(srv_intent);
            } else {
                ContextCompat.startForegroundService(ctx,srv_intent);
            }
        }
    }
}
