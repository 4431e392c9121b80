/*
 * Builds a popup that lists the offered services from ServiceQuery as tappable rows, each with a
 * colour swatch and the service name, framed by thin separator lines. Rows appear in the order
 * getServices returns them. A tap on a row dismisses the popup, and sendServiceChoice posts that
 * service's id to the caller's Handler.Callback.
 */
package app.absence;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import popup.PopupBuilder;
import gmin.app.reservations.dds2.free.R;

public abstract class ServicePicker {
    public static void showServicePicker(Activity activity, View view, DatabaseHelper dbHelper,
                                         Handler.Callback callback) {

        PopupBuilder builder = new PopupBuilder();
        builder.inflate(activity, R.layout.popup_service_scroll);
        View popupView = builder.getView();
        final PopupWindow popup = builder.getPopupWindow();
        builder.setTitle( activity.getString(R.string.serviceBtnLabel));

        Resources res = activity.getResources();

        LinearLayout srvcBtnLayout = popupView.findViewById(R.id.srvcBtnLayout);
        // Every row uses these margins: the horizontal inset on all four sides, centred
        // horizontally.
        int horizontalInset  = res.getDimensionPixelSize(R.dimen.eventpopup_horizontal_inset);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParam.setMargins(horizontalInset, horizontalInset, horizontalInset, horizontalInset);
        layoutParam.gravity = Gravity.CENTER_HORIZONTAL;

        // Separators are Buttons with a solid background and a height of vdr_line_thickness. One
        // sits above the first row, one after each row, and a final one at the bottom; they differ
        // only in their top margin.
        LinearLayout.LayoutParams lineParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(R.dimen.vdr_line_thickness));
        lineParam.setMargins(
                activity.getResources().getDimensionPixelSize(R.dimen.table_rsv_inset),
                activity.getResources().getDimensionPixelSize(R.dimen.vdr_top_from_bottom_space),
                activity.getResources().getDimensionPixelSize(R.dimen.table_rsv_inset), 0);
        LinearLayout.LayoutParams lineBottomParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(R.dimen.vdr_line_thickness));
        lineBottomParam.setMargins(
                activity.getResources().getDimensionPixelSize(R.dimen.table_rsv_inset),
                activity.getResources().getDimensionPixelSize(R.dimen.vdr_record_plain_space),
                activity.getResources().getDimensionPixelSize(R.dimen.table_rsv_inset), 0);
        LinearLayout.LayoutParams lineSegmentParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(R.dimen.vdr_line_thickness));
        lineSegmentParam.setMargins(
                activity.getResources().getDimensionPixelSize(R.dimen.table_rsv_inset),
                0,
                activity.getResources().getDimensionPixelSize(R.dimen.table_rsv_inset), 0);

        int lineColor = activity.getColor(R.color.header_selected);

        Button topLine = new Button( activity );
        topLine.setBackgroundColor(lineColor);
        srvcBtnLayout.addView(topLine, lineParam);

        final ArrayList<AbsenceEntry> services = ServiceQuery.getServices( activity, dbHelper );

        LinearLayout.LayoutParams swatchParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        swatchParam.gravity = Gravity.CENTER_VERTICAL;
        swatchParam.setMargins(
                activity.getResources().getDimensionPixelSize(R.dimen.table_rsv_inset),
                activity.getResources().getDimensionPixelSize(R.dimen.vdr_record_base),
                activity.getResources().getDimensionPixelSize(R.dimen.vdr_record_base),
                activity.getResources().getDimensionPixelSize(R.dimen.vdr_record_base)
        );

        // Counts only the rows actually shown. Content descriptions therefore run srvcBtn0,
        // srvcBtn1 and so on, with no gaps for skipped services.
        int shownCount = 0;
        for ( AbsenceEntry entry : services ) {

            // inactive services and services of type 1 are not offered
            if ( entry.getValues().getAsInteger( res.getString( R.string.srvc_colIsActive ) ) == 0
            || entry.getValues().getAsInteger( res.getString( R.string.srvc_colType ) ) == 1 )
                continue;

            LinearLayout row = new LinearLayout( activity );
            row.setBackgroundResource( R.drawable.row_heading );
            row.setOrientation( LinearLayout.HORIZONTAL );
            LinearLayout.LayoutParams rowParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            TextView tvColorLabel = new TextView( activity );
            // A colour of -1 gets the drawable background with white text. Any other value is used
            // directly as the swatch colour, together with the stored text colour.
            if ( -1 == entry.getValues().getAsInteger( activity.getString(R.string.srvc_colColor) ) ) {
                tvColorLabel.setBackgroundResource( R.drawable.plusketch );
                tvColorLabel.setTextColor( Color.WHITE );
            } else {
                tvColorLabel.setBackgroundColor( entry.getValues().getAsInteger( activity.getString(R.string.srvc_colColor) ));
                tvColorLabel.setTextColor( entry.getValues().getAsInteger( activity.getString(R.string.srvc_colTextColor) ));
            }
            // The swatch has no text, so two ems set its width regardless of how long the name is.
            tvColorLabel.setEms( 2 );
            row.addView( tvColorLabel, swatchParam );

            Button srvcBtn = new Button( activity );
            // The name button is not clickable, so touches pass through to the row's listener.
            srvcBtn.setClickable( false );
            srvcBtn.setTextAppearance( activity, R.style.reservBtn_Theme );
            // 0x112233 has a zero alpha byte, so the button background is fully transparent and
            // the row drawable shows through.
            srvcBtn.setBackgroundColor( 0x112233 );
            srvcBtn.setMinWidth( res.getDimensionPixelSize( R.dimen.blocked_time_min_width ) );
            srvcBtn.setMaxLines( 1 );
            srvcBtn.setContentDescription( "srvcBtn" + shownCount );
            srvcBtn.setGravity( Gravity.CENTER );
            srvcBtn.setPadding(
                    res.getDimensionPixelSize(R.dimen.table_rsv_inset),
                    res.getDimensionPixelSize(R.dimen.vdr_record_base),
                    res.getDimensionPixelSize(R.dimen.table_rsv_inset),
                    res.getDimensionPixelSize(R.dimen.vdr_record_base)
                    );

            srvcBtn.setText( entry.getValues().getAsString( res.getString( R.string.srvc_colServiceName )));
            row.addView( srvcBtn );

            // The row is added with the shared layoutParam, and its separator follows directly
            // after it.
            srvcBtnLayout.addView(row, layoutParam);

            // Captured in each iteration, so each listener sends its own row's id.
            final long serviceId = entry.getId();

            row.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    popup.dismiss();
                    sendServiceChoice(serviceId, callback);
                }
            } );

            Button rowLine = new Button(activity);
            rowLine.setBackgroundColor(lineColor);
            srvcBtnLayout.addView(rowLine, lineSegmentParam);

            shownCount++;
        }

        Button endBtn = new Button(activity);
        // This bottom line is opaque grey, unlike the other lines, which use header_selected.
        endBtn.setBackgroundColor( 0xFFAAAAAA );
        srvcBtnLayout.addView(endBtn, lineBottomParam);

        // The popup is anchored at view and styled with the current theme index.
        builder.show( activity, view, ThemeHelper.getThemeIndex(activity) );
    }

    /**
     * obj carries the service id as a Long and arg1 stays 0. The message is posted through a
     * Handler on the calling thread's Looper, and the method always returns true.
     */
    public static boolean sendServiceChoice ( long serviceId, Handler.Callback callback ) {
        Handler h = new Handler( callback );
        Message msg = new Message();
        msg.obj = new Long( serviceId );
        h.sendMessage(msg);
        return true;
    }
}
