/*
 * Callback passing the scrolled view with its new and old scroll positions.
 */
package gmin.app.reservations.dds2.free;

import android.view.View;

/**
 * Told when a synced scroll view has scrolled.
 */
public interface ScrollChangeListener {

    void onScrollChanged(View view, int x, int y, int oldX, int oldY);
}
