/*
 * Holds one list row: the appointment id, its start time in milliseconds, an icon resource, title
 * and subtitle text, and an expanded flag that starts false.
 */
package app.schedule.ui;

public class AppointmentItem
{
    public long id;
    public long time;
    public int iconRes;
    public String title;
    public String subtitle;
    public boolean expanded;

    public AppointmentItem(long id, long time, int icon, String title,
                          String subtitle) {
        this.id = id;
        this.time = time;
        this.iconRes = icon;
        this.title = title;
        this.subtitle = subtitle;
        this.expanded = false;
    }
}
