package app.absence;

/**
 * One priced service line of a reservation, as copied into the history when the reservation's
 * task is closed: the service id, the line's label, the quantity and the amount.
 */
public class AttachedFile {

    private final long id;
    private final String registeredOn;
    private final int length;
    private final double value;

    public AttachedFile(long id, String registeredOn, int length, double value) {
        this.id = id;
        this.registeredOn = registeredOn;
        this.length = length;
        this.value = value;
    }

    public long getId() {
        return id;
    }

    /** The service name, or ClosingRecord.SUMMARY on the total line. */
    public String getRegisteredOn() {
        return registeredOn;
    }

    public int getLength() {
        return length;
    }

    public double getValue() {
        return value;
    }
}
