/*
 * Holds one immutable line of the breakdown that ClosingCommentLoader builds; the values are fixed
 * at construction, and there are only getters.
 */
package app.absence;

/**
 * One line of a reservation's service breakdown: the service id and the quantity selected, the
 * service name (or SUMMARY for the total line), the text shown next to it and its amount. The
 * total line has id -1 and quantity 0.
 */
public class ClosingRecord {

    /** The label of the line that carries the total. */
    public static final String SUMMARY = "S00R00U00N";

    private final long id;
    private final String label;
    private final int quantity;
    /**
     * For example "2 x 12.50 $ = 25 $", already formatted with the currency symbol.
     */
    private final String detail;
    /**
     * The unrounded amount, so sums over the records do not depend on the text.
     */
    private final double amount;

    public ClosingRecord(long id, String label, int quantity, String detail, double amount) {
        this.id = id;
        this.label = label;
        this.quantity = quantity;
        this.detail = detail;
        this.amount = amount;
    }

    public long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getDetail() {
        return detail;
    }

    public double getAmount() {
        return amount;
    }
}
