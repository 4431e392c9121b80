/*
 * Shows AppointmentItem rows in a RecyclerView. Tapping a row toggles its expanded flag and
 * rebinds the whole list. An expanded row shows edit and new-booking buttons plus its details,
 * which AppointmentHelper.bindDetails fills using the adapter's search text; only the last tapped
 * row animates in or out. In selection mode each row shows a checkbox whose state adds or removes
 * the item's id in selectedIds.
 */
package app.schedule.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.dds2.free.AddReservationActivity;
import gmin.app.reservations.dds2.free.CsAppMl22Activity;
import gmin.app.reservations.dds2.free.R;

import app.absence.DatabaseHelper;
import app.absence.DateFormatter;
import app.absence.ThemeHelper;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The {@link RecyclerView.Adapter} that shows a list of {@link
 * AppointmentItem}s with expandable details.
 */
public class AppointmentListAdapter
    extends RecyclerView.Adapter<AppointmentListAdapter.ViewHolder> {
    private Activity activity;
    private DatabaseHelper store;
    /**
     * Static, so the list belongs to the class: constructing another adapter replaces the list
     * that every existing instance reads.
     */
    private static ArrayList items;
    private String query;
	private boolean pendingFlag = false;
	/**
	 * Position of the last tapped row, -1 until the first tap. Only that row runs the show or hide
	 * animation on the next bind.
	 */
	private int expandedPosition = -1;
	Animation showAnimation;
	Animation hideAnimation;
	/**
	 * Holds the ids of checked rows as Long values. It is not cleared when selection mode is
	 * toggled, and getSelectedIds returns this same list.
	 */
	ArrayList selectedIds = new ArrayList();
	private boolean selectionMode = false;
	
	/**
     * Provide a reference to the type of views that you are using (custom {@link ViewHolder}).
     */

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout root;
        public ViewHolder(LinearLayout v) {
            super(v);
            root = v;
        }
    }

    /**
     * Flips selection mode and rebinds every row so the checkboxes appear or disappear.
     */
    public void toggleSelectionMode()
    {
    	selectionMode = !selectionMode;
        notifyDataSetChanged();
    }

    public ArrayList getSelectedIds()
    {
    	return selectedIds;
    }

    public boolean isSelectionMode()
    {
    	return selectionMode;
    }

    public AppointmentListAdapter(Activity ctx,
                               DatabaseHelper store,
                               ArrayList items,
                               String filterText)
    {
    	activity = ctx;
    	this.store = store;
    	AppointmentListAdapter.items = items;
    	query = filterText;

        // The show fade lasts 300 ms. The hide fade lasts 120 ms and gets its listener in
        // animateDetails.
        showAnimation = new AlphaAnimation(0f, 1f);
        showAnimation.setDuration(300);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        hideAnimation = new AlphaAnimation(1f, 0f);
        hideAnimation.setDuration(120);
    }
    
	/**
	 * Text colours come from theme attributes, and the item's iconRes is set as the icon view's
	 * background.
	 */
	private void bindColors(ViewHolder holder, int position)
	{
        holder.root.setBackgroundColor(0x112233);
        ((TextView)holder.root.findViewById(R.id.item_time)).setTextColor(ThemeHelper.resolveColor(activity, R.attr.TEXT_ACCENT_COLOR));
        ((TextView)holder.root.findViewById(R.id.item_time2)).setTextColor(ThemeHelper.resolveColor(activity, R.attr.TEXT_COLOR));
        ((TextView)holder.root.findViewById(R.id.item_title)).setTextColor(ThemeHelper.resolveColor(activity, R.attr.NM_ACCENT_COLOR));
        ((TextView)holder.root.findViewById(R.id.item_subtitle)).setTextColor(ThemeHelper.resolveColor(activity, R.attr.NM_DISCR_COLOR));
		holder.root.findViewById(R.id.item_drawable).setBackgroundResource( ((AppointmentItem)items.get(position)).iconRes );
	}

    @Override
    public AppointmentListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                     int viewType) {
        LinearLayout root = (LinearLayout) LayoutInflater.from(parent.getContext())
            .inflate(R.layout.list_row_appointment, parent, false);
        return new ViewHolder(root);
    }

    @Override
    public void onBindViewHolder(AppointmentListAdapter.ViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount()
    {
    	// A null list counts as empty.
    	if( items == null )
    	{
    		return 0;
    	}
        return items.size();
    }

    /**
     * Expanding fades the details in. Collapsing fades them out and sets them GONE only when the
     * fade ends, so they stay visible for those 120 ms. Each collapse attaches a new listener,
     * which replaces the previous one on the shared hide animation.
     */
    public void animateDetails(LinearLayout root, boolean expand)
    {
        // Animate the appearance of the new details
        if( expand == true && showAnimation != null )
        {
            root.startAnimation(showAnimation);
        }
        // Animate the disappearance of details
        else if( hideAnimation != null )
        {
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    root.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            root.startAnimation(hideAnimation);
        }
    }

    /**
     * Resets the visibility of the row's views before filling them, because the same holder is
     * reused for other positions.
     */
    public void bindItem(ViewHolder holder, final int position)
    {
        holder.root.findViewById(R.id.item_time).setVisibility(View.VISIBLE);
        holder.root.findViewById(R.id.item_time2).setVisibility(View.GONE);
        holder.root.findViewById(R.id.item_title).setVisibility(View.VISIBLE);
        holder.root.findViewById(R.id.item_subtitle).setVisibility(View.VISIBLE);
		holder.root.findViewById(R.id.item_drawable).setVisibility(View.VISIBLE);
		
    	Calendar cal  = Calendar.getInstance();
    	cal.setTimeInMillis( ((AppointmentItem)items.get(position)).time );

		((TextView)holder.root.findViewById(R.id.item_time)).setText(DateFormatter.formatTime(activity, cal));
        ((TextView)holder.root.findViewById(R.id.item_time2)).setText("");
		((TextView)holder.root.findViewById(R.id.item_title)).setText( ((AppointmentItem)items.get(position)).title);
		((TextView)holder.root.findViewById(R.id.item_subtitle)).setText( ((AppointmentItem)items.get(position)).subtitle);

	    bindColors(holder, position);

	    // Checkbox logic
		if( selectionMode == false )
		{
		    holder.root.findViewById(R.id.checkbox_linout).setVisibility(View.GONE);
		}
		else
		{
		    holder.root.findViewById(R.id.checkbox_linout).setVisibility(View.VISIBLE);
		    ((CheckBox)holder.root.findViewById(R.id.checkBox)).setOnCheckedChangeListener(null);
		    if( selectedIds.contains(((AppointmentItem)items.get(position)).id) )
		    {
				((CheckBox)holder.root.findViewById(R.id.checkBox)).setChecked(true);
		    }
		    else
		    {
				((CheckBox)holder.root.findViewById(R.id.checkBox)).setChecked(false);
		    }
			((CheckBox)holder.root.findViewById(R.id.checkBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
			    @Override
			    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			    {
			    	if(isChecked)
			    	{
			    		selectedIds.add(Long.valueOf(((AppointmentItem)items.get(position)).id) );
			    	}
			    	else
			    	{
			    		selectedIds.remove(Long.valueOf(((AppointmentItem)items.get(position)).id) );
			    	}
			    }
			});
		}

	    // A tap toggles this item's expanded flag, records the position captured at bind time, and
	    // then rebinds all rows.
	    holder.root.findViewById(R.id.app_list_row_linout).setOnClickListener(new View.OnClickListener() 
	    {
		    @Override
		    public void onClick(View view)
		    {
		        ((AppointmentItem)items.get(position)).expanded = !((AppointmentItem)items.get(position)).expanded;
		        expandedPosition = position;
		        notifyDataSetChanged();
		    }
	    });
	    
        if( ((AppointmentItem)items.get(position)).expanded )
        {
    	    holder.root.findViewById(R.id.app_list_row_edit_imgbtn).setVisibility(View.VISIBLE);
    	    holder.root.findViewById(R.id.app_list_row_edit_imgbtn).setOnClickListener(new View.OnClickListener() 
    	    {
	    	    @Override
	    	    public void onClick(View v)
	    	    {
	    			// Opens the edit screen for this id with request code 8940, so its result
	    			// returns to the activity's onActivityResult.
	    			Intent editIntent = new Intent(activity, AddReservationActivity.class);
	    			editIntent.putExtra("appointment_db_id", ((AppointmentItem)items.get(position)).id);
	    			activity.startActivityForResult(editIntent, 8940);
	    	    }
    	    });

    	    holder.root.findViewById(R.id.app_list_row_makenew_btn).setVisibility(View.VISIBLE);
    	    holder.root.findViewById(R.id.app_list_row_makenew_btn).setOnClickListener(new View.OnClickListener() 
    	    {
	    	    @Override
	    	    public void onClick(View v)
	    	    {
	    			Calendar day  = Calendar.getInstance();
	    			day.setTimeInMillis( ((AppointmentItem)items.get(position)).time );

		        	Intent dayIntent = new Intent(activity, CsAppMl22Activity.class);
		        	// Passes the row's day as year, month and day of month. The month is
		        	// Calendar's zero-based value, so March is sent as 2.
		        	dayIntent.putExtra( "y", day.get(Calendar.YEAR) );
		        	dayIntent.putExtra( "m", day.get(Calendar.MONTH) );
		        	dayIntent.putExtra( "d", day.get(Calendar.DAY_OF_MONTH) );
		        	activity.startActivity(dayIntent);
	    	    }
    	    });

    	    // Details are rebound on every bind of an expanded row, with emphasis 0 so neither
    	    // time is emphasised.
    	    new AppointmentHelper().bindDetails(activity, store, (LinearLayout)holder.root.findViewById(R.id.extra_details_lnl), ((AppointmentItem)items.get(position)).id, query, 0);
    	    holder.root.findViewById(R.id.extra_details_lnl).setVisibility(View.VISIBLE);
            if( expandedPosition == position )
            {
                animateDetails((LinearLayout)holder.root.findViewById(R.id.extra_details_lnl), true);
            }
        }
        else
        {
    	    holder.root.findViewById(R.id.app_list_row_edit_imgbtn).setVisibility(View.GONE);
    	    holder.root.findViewById(R.id.app_list_row_makenew_btn).setVisibility(View.GONE);
            // The row just collapsed fades out; any other collapsed row is hidden at once.
            if( expandedPosition == position )
            {
                animateDetails((LinearLayout)holder.root.findViewById(R.id.extra_details_lnl), false);
            }
            else
            {
			    holder.root.findViewById(R.id.extra_details_lnl).setVisibility(View.GONE);
            }
        }
    }
}
