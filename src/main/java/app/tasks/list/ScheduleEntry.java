/*
 * Mutable row holder for the to-do list. Its identity is the task id alone, so two rows of one
 * task report the same getId.
 */
package app.tasks.list;

/**
 * One row of the to-do list: the task, the reservation it belongs to (-1 for a plain task), its
 * time, and whether the row is expanded.
 */
public class ScheduleEntry {
    public long taskId;
    public long appointmentId;
    public long startTime;
    /**
     * Starts false for every new row and changes only through setExpanded.
     */
    private boolean expanded = false;

    public ScheduleEntry(long taskId, long appointmentId, long startTime) {
        this.taskId = taskId;
        this.appointmentId = appointmentId;
        this.startTime = startTime;
    }

    public long getId() {
        return taskId;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
