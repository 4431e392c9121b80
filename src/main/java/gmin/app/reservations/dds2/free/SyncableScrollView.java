/*
 * Lets a scrolling view hand each scroll change to one listener.
 */
package gmin.app.reservations.dds2.free;

/**
 * A scroll view that reports its scrolling to one listener.
 */
public interface SyncableScrollView {

    void setScrollListener(ScrollChangeListener listener);
}
