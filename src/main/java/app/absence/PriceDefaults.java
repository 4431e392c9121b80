package app.absence;

/**
 * Defaults of a reservation's price columns.
 */
public class PriceDefaults {

    /** The price mode a reservation row starts with: the price follows its services and rate. */
    public static final int DEFAULT_MODE = DefaultValues.MODE_AUTO;
}
