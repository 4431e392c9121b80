/*
 * Holds one timeline row's record id, display time and kind flag, plus the expanded flag the
 * adapter toggles.
 */
package app.timeline.rsv;

public class TimelineItem {

    public long rowId;
    public boolean expanded;
    public long timeMillis;
    public boolean detailed;

    public TimelineItem(long id, long millis, boolean detailed) {
        rowId = id;
        timeMillis = millis;
        expanded = false;
        this.detailed = detailed;
    }
}
