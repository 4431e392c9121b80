/*
 * Checks for and drives an external SMS-sending service whose package and class names come from
 * string resources. isServiceAvailable and hasRequiredPermissions inspect that package through
 * PackageManager. sendSmsReminders builds one message per appointment participant and, if the
 * service resolves, starts it once with parallel lists of names, numbers and texts. openAboutLink
 * shows a dialog about the service. The class has no fields, so its methods can be called in any
 * order.
 */
package app.sms.reminder;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import popup.LinkDialog;
import app.absence.NetworkChecker;

import app.absence.AppointmentNotifier;
import app.absence.AppointmentQuery;
import app.absence.DatabaseHelper;
import app.absence.DateFormatter;
import app.absence.StorageManager;
import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SmsServiceHelper {

    /**
     * Resolves an explicit intent for the service class and returns true when PackageManager finds
     * at least one matching service; it returns false when nothing resolves, for example when the
     * package is not installed.
     */
    public static boolean isServiceAvailable(Context ctx)
    {
        boolean result = false;

        Intent svc_intent=new Intent();
        String svc_package=ctx.getString(R.string.remind_sms_cmn_mns_k);
        String svc_class=ctx.getString(R.string.remind_sms_cmn_cnst_k);
        svc_intent.setClassName(svc_package,svc_class);

        PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> intentServices = pm.queryIntentServices(svc_intent, 0);

        result = intentServices.size() > 0;
        for(ResolveInfo si : intentServices)
        {

        }

        return result;
    }

    /**
     * Returns true only if the phone-state, send-SMS and wake-lock permissions are granted
     * wherever the service package requests them. Other permissions are ignored, and a package
     * that requests none counts as true. Any exception, such as the package not being found,
     * leaves the result false.
     */
    public static boolean hasRequiredPermissions(Context ctx)
    {
        boolean result = false;
        PackageManager pm = ctx.getPackageManager();

        try
        {
            PackageInfo packageInfo = pm.getPackageInfo(ctx.getString(R.string.remind_sms_cmn_mns_k),PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo.requestedPermissions;

            if (permissions == null)
            {
                result = true;
            }
            else
            {
                boolean all_granted = true;

                // requestedPermissionsFlags is index-aligned with requestedPermissions, so flag i
                // describes permission i.
                for (int i = 0, il = permissions.length; i < il; i++)
                {
                    if (permissions[i]!=null && !permissions[i].isEmpty())
                    {
                        if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)
                                || permissions[i].equals(Manifest.permission.SEND_SMS)
                                || permissions[i].equals(Manifest.permission.WAKE_LOCK)
                                )
                        {
                            // The GRANTED bit is tested, and any one of the three left ungranted
                            // makes the whole result false.
                            if ((packageInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) ==0)
                            {
                                all_granted = false;
                            }
                        }
                    }
                }

                result = all_granted;
            }
        }
        catch (Exception ex)
        {
        }

        return result;
    }


    /**
     * Shows a dialog whose message comes from a string resource, together with a link for more
     * about the sending service.
     */
    public static void openAboutLink(Activity act) {

        LinkDialog.show(act, "!",act.getString(R.string.remind_sms_cmn_init_msg_1_k),"http://www.smsapps.example/apps/SMSlib");

    }

    /**
     * Builds reminders for every participant listed on the appointment and passes them to the
     * service in one start. The appointment time is not compared with the current time here.
     */
    public void sendSmsReminders(final Context ctx, final DatabaseHelper db, final long app_id)
    {
        int tn_idx;

        final ContentValues appointment_entry = AppointmentQuery.getById(app_id,ctx,db);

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

        Calendar tmp_cl_tm = Calendar.getInstance();

        // tn_idx is the last filled position; it stays -1 until some participant yields a message,
        // and the final check uses that to skip an empty send.
        tn_idx=-1;

        ArrayList<Long> pars_ids = AppointmentQuery.parseIds(appointment_entry.getAsString(ctx.getString(R.string.aoc_pars_k)));

        for (long part_id : pars_ids)
        {

            ContentValues participant_entry = AppointmentNotifier.getCustomer(part_id,ctx,db);

            if (null==participant_entry || participant_entry.size()==0)
            {
                continue;
            }

            // Field index 2 becomes the recipient name; indices 0 and 1 fill two placeholders
            // below.
            pers_nm = AppointmentNotifier.getField(ctx,db,part_id, 2);
            ph_nr = participant_entry.getAsString(ctx.getString(R.string.aoc_pars_phn_k));

            // Missing numbers and numbers shorter than four characters after trimming are
            // skipped, and that participant adds no entry.
            if (ph_nr == null || ph_nr.trim().length()<4) continue;

            // The calendar is set for each participant and cut to the whole minute, e.g.
            // 10:30:45.500 becomes 10:30:00.000 before formatting.
            tmp_cl_tm.setTimeInMillis(appointment_entry.getAsLong(ctx.getResources().getString(R.string.aoc_cl_tm_k)));
            tmp_cl_tm.set(Calendar.SECOND,0);
            tmp_cl_tm.set(Calendar.MILLISECOND,0);

            apm_template = StorageManager.lookupValue(ctx,ctx.getString(R.string.cah_apm_k));

            // The template is re-read for each participant, so no substitution from one message
            // carries into the next.
            apm_template = apm_template.replace(ctx.getString(R.string.tph_dt_k),DateFormatter.formatDate(ctx,tmp_cl_tm))
                    .replace(ctx.getString(R.string.tph_tm_k),DateFormatter.formatDuration(ctx,appointment_entry.getAsInteger(ctx.getString(R.string.dhc_len_k))))
                    .replace(ctx.getString(R.string.tph_phn_k), AppointmentNotifier.getField(ctx,db,part_id, 0))
                    .replace(ctx.getString(R.string.tph_adr_k), AppointmentNotifier.getField(ctx,db,part_id, 1))
                    .replace(ctx.getString(R.string.tph_hec_k), StorageManager.lookupValue(ctx,ctx.getString(R.string.acfm_clnm_k)));
            // Example: for ids 7 and 9 where 7 has number "12", 7 is skipped and 9 lands at index
            // 0 of all three lists, so tn_idx ends at 0 and one message is sent.
            tn_idx++;
            to_nms.add(tn_idx,pers_nm);
            to_nrs.add(tn_idx,ph_nr);
            sms_txs.add(tn_idx,apm_template);
        }
        if (tn_idx>-1)
        {
            SmsServiceHelper svc_helper = new SmsServiceHelper();
            // Checked again just before dispatch; if the service does not resolve, the built
            // messages are dropped without notice.
            if (isServiceAvailable(ctx)) {

                if (NetworkChecker.isOnline(ctx)) {
                    try {
                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
                        Bundle fa_bndl = new Bundle();
                        fa_bndl.putString(FirebaseAnalytics.Param.ITEM_ID, "SMS-R-hr2-free");
                        fa_bndl.putString(FirebaseAnalytics.Param.ITEM_NAME, "SMS_r_hr2_free");
                        fa_bndl.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "sms_r_cnt");
                        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, fa_bndl);
                    } catch (Exception ex) {
                    }
                }

                Intent srv_intent = new Intent();
                String svc_package = ctx.getString(R.string.remind_sms_cmn_mns_k);
                String svc_class = ctx.getString(R.string.remind_sms_cmn_srvc_k);
                srv_intent.setClassName(svc_package, svc_class);
                srv_intent.putExtra("an", ctx.getString(R.string.remind_sms_cmn_init_mtd_k));
                srv_intent.putExtra("cn", to_nms);
                srv_intent.putExtra("tn", to_nrs);
                srv_intent.putExtra("ts", sms_txs);
                srv_intent.setAction("RUN");

                // The same API 26 split as the other senders: a plain service start below it, a
                // foreground start from it on.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                    ctx.startService(srv_intent);
                } else {
                    ContextCompat.startForegroundService(ctx,srv_intent);
                }
            }
        }
    }
}
