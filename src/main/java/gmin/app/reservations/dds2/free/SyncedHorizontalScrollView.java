/*
 * Forwards every scroll change to a single listener and passes itself as the source, so one
 * listener can tell several views apart.
 */
package gmin.app.reservations.dds2.free;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A horizontal scroll view that reports each scroll to its listener, so that others can follow.
 */
public class SyncedHorizontalScrollView extends HorizontalScrollView implements SyncableScrollView {

    private ScrollChangeListener listener;

    public SyncedHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setScrollListener(ScrollChangeListener listener) {
        // Replaces any earlier listener; null stops the reports.
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        // The base class handles the scroll first, so the listener sees the new position already
        // applied.
        super.onScrollChanged(x, y, oldX, oldY);
        if (listener != null) {
            listener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }
}
