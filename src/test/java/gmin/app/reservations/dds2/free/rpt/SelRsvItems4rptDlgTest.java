/*
 * Runs the report dialog end to end. The settings choose view mode 0, hours 8 to 18 and the A
 * content, and the test inserts a service, a category and a four-hour booking starting at 10:00
 * today. The dialog is opened with today's date. Pressing OK must write an HTML file named after
 * the day under the utility path's HTML folder and start ActHtmlViewerCL with that file's URI in
 * "fp".
 */
package gmin.app.reservations.dds2.free.rpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Locale;

import app.absence.AppointmentQuery;
import app.absence.DatabaseHelper;
import app.absence.StorageManager;
import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.reservations.dds2.free.R;

@RunWith(RobolectricTestRunner.class)
public class SelRsvItems4rptDlgTest {

    @Test
    public void okWritesTheTimelineReportAndOpensItInTheViewer() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DatabaseHelper db = new DatabaseHelper(ctx);
        StorageManager settings = new StorageManager(ctx);
        settings.setValue(ctx.getString(R.string.key_rstng_view_mode), "0");
        settings.setValue(ctx.getString(R.string.key_rstng_start_hour), "8");
        settings.setValue(ctx.getString(R.string.key_rstng_end_hour), "18");
        // setValue takes text, so the A content is stored as the decimal text of the integer
        // resource nm_a_cmnt_name.
        settings.setValue(ctx.getString(R.string.key_rstng_A_content), "" + ctx.getResources().getInteger(R.integer.nm_a_cmnt_name));
        ContentValues service = new ContentValues();
        service.put(ctx.getString(R.string.key_s_service_), "Sauna");
        service.put(ctx.getString(R.string.key_s_public), 1);
        service.put(ctx.getString(R.string.key_s_color), -1);
        long serviceId = db.getWritableDatabase().insert(ctx.getString(R.string.tbl_nm_services), null, service);
        ContentValues category = new ContentValues();
        category.put(ctx.getString(R.string.key_rsrc_grp_name), "Alpha");
        category.put(ctx.getString(R.string.key_grp_cat_name), "Beta");
        category.put(ctx.getString(R.string.key_grp_cat_id), 3);
        category.put(ctx.getString(R.string.key_v_public), 1);
        // The booking refers to this row id through key_rsrvtn_a_p_indx. Its bar label is the
        // group name followed by the category name, so it reads AlphaBeta.
        long categoryId = db.getWritableDatabase().insert(ctx.getString(R.string.tbl_nm_cal_colors), null, category);
        // Minutes are zeroed but seconds and milliseconds keep the current time. The 10:00 start
        // and four-hour length keep the booking inside the 8 to 18 hours set above.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 10);
        day.set(Calendar.MINUTE, 0);
        ContentValues booking = new ContentValues();
        booking.put(ctx.getString(R.string.key_rsrvtn_reservation_date), day.getTimeInMillis());
        booking.put(ctx.getString(R.string.key_rsrvtn_duration), 4 * 3600000L);
        booking.put(ctx.getString(R.string.key_rsrvtn_service_indx), serviceId);
        booking.put(ctx.getString(R.string.key_rsrvtn_a_p_indx), categoryId);
        AppointmentQuery.insert(booking, ctx, db);

        // The dialog takes year, month and day as separate extras, and the month is Calendar's
        // zero-based value.
        Intent pick = new Intent(Intent.ACTION_PICK).putExtra("y", day.get(Calendar.YEAR))
                .putExtra("m", day.get(Calendar.MONTH)).putExtra("d", day.get(Calendar.DAY_OF_MONTH)).putExtra("fi", -1L);
        SelRsvItems4rptDlg dialog = Robolectric.buildActivity(SelRsvItems4rptDlg.class, pick).setup().get();
        dialog.findViewById(R.id.rpt_ok).performClick();

        File report = new File(StorageManager.lookupValue(ctx, ctx.getString(R.string.key_utility_path)) + "/HTML",
                String.format(Locale.getDefault(), "Rpt_%tY%tm%td.html", day, day, day));
        Intent viewer = shadowOf(dialog).getNextStartedActivity();
        assertEquals(ActHtmlViewerCL.class.getName(), viewer.getComponent().getClassName());
        assertEquals(Uri.fromFile(report).toString(), viewer.getStringExtra("fp"));
        // the bar of the booking is labelled with its category
        assertTrue(new String(Files.readAllBytes(report.toPath()), "UTF-8").contains(">AlphaBeta</div>"));
        db.close();
    }
}
