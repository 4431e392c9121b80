/*
 * Sends reminders to each participant of an appointment that was created or changed, and through
 * SingleReminderSender one to the employee as well. After shared gates it calls the single sender,
 * checks the enable flag for the kind, loads the appointment, and stops for past times or when
 * there are no participants. It then builds one message per participant with a usable number, from
 * the template for that kind. The collected names, numbers and texts go to the sending service in
 * one start, preceded by an analytics event when online.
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
import app.absence.AppointmentNotifier;
import app.absence.AppointmentQuery;
import app.absence.DatabaseHelper;
import app.absence.DateFormatter;
import app.absence.PhoneIntents;
import app.absence.ServiceQuery;
import app.absence.StorageManager;
import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;
import java.util.Calendar;

public abstract class TimedReminderSender {

    /**
     * new_or_changed picks the template and its enable flag: 1 for a new appointment, 2 for a
     * changed one. Any other value sends nothing, because both the single reminder and the
     * participant loop return.
     */
    public static void sendTimedReminder(final long apm_id, int new_or_changed, Context ctx, DatabaseHelper db)
    {
        // These three gates repeat the first ones inside sendSingleReminder, so failing any of
        // them skips both the employee and participant messages.
        if (!PhoneIntents.isSmsCapable(ctx)) return;

        if (!StorageManager.lookupValue(ctx, ctx.getString(R.string.csmm_sas_acw_k)).trim().equals("Y")) return;

        SmsServiceHelper svc_helper = new SmsServiceHelper();
        if (!SmsServiceHelper.isServiceAvailable(ctx)) return;

        // Called before the per-kind flags below, so the employee message can go out even when
        // participant reminders for that kind are turned off.
        SingleReminderSender.sendSingleReminder(apm_id, new_or_changed, ctx, db);

        // For kinds other than 1 or 2 neither flag is checked, and the loop returns at the first
        // participant with a usable number.
        if (new_or_changed == 1)
        {
            if (!StorageManager.lookupValue(ctx, ctx.getString(R.string.csmm_s_onf_chk_k)).trim().equals("1")) return;
        }
        else if (new_or_changed == 2)
        {
            if (!StorageManager.lookupValue(ctx, ctx.getString(R.string.csmm_s_cnt_chk_k)).trim().equals("1")) return;
        }

        final ContentValues appointment_entry = AppointmentQuery.getById(apm_id,ctx,db);

        if (null==appointment_entry || appointment_entry.size()==0)
        {
            return;
        }

        ArrayList<String> to_nms = new ArrayList<String>();
        ArrayList<String> to_nrs = new ArrayList<String>();
        ArrayList<String> sms_txs = new ArrayList<String>();

        to_nms.clear();
        to_nrs.clear();
        sms_txs.clear();

        String pers_nm = null;
        String ph_nr = null;
        String apm_template = null;
        int tn_idx;

        Calendar tmp_cl_tm = Calendar.getInstance();

        tmp_cl_tm.set(Calendar.SECOND,0);
        tmp_cl_tm.setTimeInMillis(appointment_entry.getAsLong(ctx.getString(R.string.aoc_cl_tm_k)));

        // The same past-time cutoff as the single sender: an appointment earlier than now, to the
        // millisecond, sends nothing.
        if(tmp_cl_tm.getTimeInMillis()< System.currentTimeMillis()) return;

        tmp_cl_tm.getTimeInMillis();

        ArrayList<Long> pars_ids = AppointmentQuery.parseIds(appointment_entry.getAsString(ctx.getString(R.string.aoc_pars_k)));

        if (pars_ids.size()==0)
        {
            return ;
        }

        tn_idx=-1;
        for (long part_id : pars_ids)
        {
            ContentValues participant_entry = AppointmentNotifier.getCustomer(part_id,ctx,db);

            // Only a null participant row is skipped here; an empty row goes on to the number
            // check.
            if (null==participant_entry)
            {
                continue;
            }

            pers_nm = AppointmentNotifier.getField(ctx,db,part_id, 2);
            ph_nr = participant_entry.getAsString(ctx.getString(R.string.aoc_pars_phn_k));

            // Numbers shorter than four characters after trimming are skipped, e.g. " 123 " trims
            // to length 3 and that participant gets no message.
            if (ph_nr == null || ph_nr.trim().length()<4) continue;

            // The template for the kind is read again for each participant, starting from an empty
            // string.
            apm_template = "";
            if (new_or_changed==1) apm_template += StorageManager.lookupValue(ctx,ctx.getString(R.string.csmm_tph_k));
            else if (new_or_changed==2) apm_template += StorageManager.lookupValue(ctx,ctx.getString(R.string.csmm_tphc_k));
            else return;

            apm_template = apm_template.replace(ctx.getString(R.string.tph_dt_k),DateFormatter.formatDate(ctx,tmp_cl_tm))
                    .replace(ctx.getString(R.string.tph_tm_k),DateFormatter.formatDuration(ctx,appointment_entry.getAsInteger(ctx.getString(R.string.dhc_len_k))));

            // The service row is looked up inside the loop, and when it is missing the service
            // placeholder stays in the text.
            ContentValues service_entry = ServiceQuery.getService(appointment_entry.getAsLong(ctx.getString(R.string.dhc_sid_k)),ctx,db);
            if(null!=service_entry && service_entry.size()>0){
                apm_template = apm_template.replace(ctx.getString(R.string.tph_svc_k),service_entry.getAsString(ctx.getString(R.string.deah_nm_k)));
            }

            // Field 2 of the appointment's absence record fills one placeholder; fields 0 and 1 of
            // the participant and a stored value fill three more.
            apm_template = apm_template.replace(ctx.getString(R.string.tph_abs_k), AbsenceQuery.getField(ctx,db,appointment_entry.getAsLong(ctx.getString(R.string.aoc_abid_k)),2))
                                .replace(ctx.getString(R.string.tph_phn_k), AppointmentNotifier.getField(ctx,db,part_id, 0))
                                .replace(ctx.getString(R.string.tph_adr_k), AppointmentNotifier.getField(ctx,db,part_id, 1))
                                .replace(ctx.getString(R.string.tph_hec_k), StorageManager.lookupValue(ctx,ctx.getString(R.string.acfm_clnm_k)));

            // Incrementing before the three inserts keeps the name, number and text of each
            // accepted participant at the same index.
            tn_idx++;
            to_nms.add(tn_idx,pers_nm);
            to_nrs.add(tn_idx,ph_nr);
            sms_txs.add(tn_idx,apm_template);
        }
        // tn_idx stays -1 when no participant had a usable number, and then nothing is started.
        if (tn_idx>-1)
        {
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

                Intent srv_intent = new Intent();
                String svc_package = "gmin.app.libsms";
                String svc_class = "gmin.app.libsms.CsLibSmsSrvc";
                srv_intent.setClassName(svc_package, svc_class);
                srv_intent.putExtra("an", ctx.getString(R.string.remind_sms_cmn_init_mtd_k));
                srv_intent.putExtra("cn", to_nms);
                srv_intent.putExtra("tn", to_nrs);
                srv_intent.putExtra("ts", sms_txs);
                srv_intent.setAction("RUN");

                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                    ctx.startService(srv_intent);
                } else {
                    ContextCompat.startForegroundService(ctx,srv_intent);
                }
            }
        }
    }
}
