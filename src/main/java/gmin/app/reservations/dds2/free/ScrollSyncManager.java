/*
 * Keeps several scroll views in step. Each registered view reports its scroll changes to one
 * shared manager, which copies the new position to the other registered views that scroll along
 * the same axis. bindScrollViews links an activity's side and bottom horizontal views, and the
 * manager stays reachable only through the listeners it sets.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Iterator;

public class ScrollSyncManager implements ScrollChangeListener {

	private ArrayList scrollViews;
	private volatile boolean syncing;
	// 1 = horizontal scrolling, 2 = vertical scrolling
	private int scrollMode;
	
	
	public ScrollSyncManager(){
		this.syncing = false;
		this.scrollViews = new ArrayList(4);
		this.scrollMode = 1;
	}

	
	public static void bindScrollViews(Activity activity){
		
		ScrollSyncManager syncManager = new ScrollSyncManager();
		
		syncManager.addScrollView((SyncedHorizontalScrollView) activity.findViewById(R.id.scrollViewSide));
		syncManager.addScrollView((SyncedHorizontalScrollView) activity.findViewById(R.id.scrollViewBottom));
	}

	@Override
	public void onScrollChanged(View v, int x, int y, int oldX, int oldY) {

		// The flag keeps the scrollTo calls below from re-entering through the other views'
		// listeners.
		if(syncing){
			return;
		}
	
		syncing = true;
		// A horizontal change wins when both axes moved. Horizontal moves go only to
		// HorizontalScrollView peers, and vertical moves only to ScrollView and ListView peers.
		if(x != oldX){
			scrollMode = 1;			
		}else if(y != oldY){
			scrollMode = 2;			
		}else{
			syncing = false;
			return;
		}
		
		for(Iterator i = scrollViews.iterator();i.hasNext();){
			SyncableScrollView sv = (SyncableScrollView) i.next();
			if(sv == v){
				continue;
			}
			
			if((scrollMode == 1 && sv instanceof HorizontalScrollView) || 
					(scrollMode == 2 && sv instanceof ScrollView) ||
					(scrollMode == 2 && sv instanceof ListView)){
				((View)sv).scrollTo(x, y);
			}
			
		}
		
		syncing = false;
		
	}
	
	public void addScrollView(SyncableScrollView sv){
		scrollViews.add(sv);
		sv.setScrollListener(this);
	}


	
}
