package app.absence;

/**
 * One line of a reservation's service breakdown: the service name (or SUMMARY for the total line),
 * the text shown next to it and its amount.
 */
public class ClosingRecord {

    /** The label of the line that carries the total. */
    public static final String SUMMARY = "S00R00U00N";

    private final String label;
    private final String detail;
    private final double amount;

    public ClosingRecord(String label, String detail, double amount) {
        this.label = label;
        this.detail = detail;
        this.amount = amount;
    }

    public String getLabel() {
        return label;
    }

    public String getDetail() {
        return detail;
    }

    public double getAmount() {
        return amount;
    }
}
