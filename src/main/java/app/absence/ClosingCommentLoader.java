/*
 * Turns a reservation's service selection into priced lines and a total. For each entry, the
 * service is loaded, its pricing code picks the count, the stored or listed price is applied, and
 * the per-person flag can multiply the amount. Amounts are kept as doubles, and the text is built
 * with format and the currency symbol from the settings.
 */
package app.absence;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

import app.model.ServiceSelection;
import gmin.app.reservations.dds2.free.R;

/**
 * Prices a reservation's service selection ("id:quantity:price,...") against the services of the
 * rates table: one line per selected service, then the total line.
 */
public class ClosingCommentLoader {

    /**
     * These values are compared with the cost-type column; PER_PAX is compared with the per-person
     * column.
     */
    private static final int PRICING_ONEDAY = -9999;
    private static final int PRICING_CUSTOM = -9998;
    private static final int PRICING_ALLDAY = -9997;
    private static final int PER_PAX = -9994;

    /**
     * A one-day service counts once, an hourly one per started hour of the duration, an all-day
     * one per whole day, any other by its quantity. A per-person service is multiplied by adults
     * plus children. The price stored in the selection wins over the service's own price unless it
     * is -1. Services that no longer exist are left out. The last record is the total, labelled
     * ClosingRecord.SUMMARY.
     */
    public ArrayList<ClosingRecord> computeClosingSums(Context context, DatabaseHelper dbHelper, String selection,
                                                       long durationMillis, int adults, int children) {
        ArrayList<ClosingRecord> records = new ArrayList<ClosingRecord>();
        String currency = currencySymbol(context);
        double total = 0;
        for (ServiceSelection entry : AppointmentQuery.parseServiceSelection(selection)) {
            ContentValues service = ServiceRepository.getService(entry.getServiceId(), context, dbHelper);
            // A removed service adds no line and nothing to the total.
            if (service == null) {
                continue;
            }
            double count;
            switch (service.getAsInteger(context.getString(R.string.tbl_services_cnm_cost_type_hm))) {
                case PRICING_ONEDAY:
                    count = 1;
                    break;
                case PRICING_CUSTOM:
                    // Each started hour counts: 90 minutes is 5400000 / 3600000 = 1.5, rounded up
                    // to 2.
                    count = Math.ceil(durationMillis / 3600000.0);
                    break;
                case PRICING_ALLDAY:
                    // Integer division before widening: 36 hours gives 1 day, and anything under
                    // 24 hours gives 0.
                    count = durationMillis / 86400000L;
                    break;
                default:
                    count = entry.getQuantity();
                    break;
            }
            double price = entry.getPrice() != -1 ? entry.getPrice()
                    : service.getAsDouble(context.getString(R.string.tbl_services_cnm_cost_hm));
            String detail = format(count) + " x " + format(price) + currency;
            // Example: count 2, price 12.5, currency " $", 2 adults and 1 child gives the detail
            // "2 x 12.50 $ x 3 = 75 $" and the amount 75.
            double amount = count * price;
            if (service.getAsInteger(context.getString(R.string.tbl_services_cnm_per_pax_hm)) == PER_PAX) {
                detail += " x " + (adults + children);
                amount *= adults + children;
            }
            // The record keeps the selection's quantity, not the derived count, so an hourly
            // service still reports what was stored.
            records.add(new ClosingRecord(entry.getServiceId(), service.getAsString(context.getString(R.string.key_rsrc_aliases)),
                    entry.getQuantity(), detail + " = " + format(amount) + currency, amount));
            total += amount;
        }
        records.add(new ClosingRecord(-1, ClosingRecord.SUMMARY, 0, format(total) + currency, total));
        return records;
    }

    /**
     * Two decimals only when the value has a fraction: 45 gives "45", 12.5 gives "12.50".
     */
    public static String format(double value) {
        // String.format uses the default locale, so the decimal separator follows the device;
        // "%.0f" is used only for whole values, so nothing is rounded away.
        return String.format(value % 1 != 0 ? "%.2f" : "%.0f", value);
    }

    /**
     * The first token of the currency setting with a space before it: "$, USD" gives " $". No
     * setting gives "".
     */
    static String currencySymbol(Context context) {
        String setting = StorageManager.lookupValue(context, context.getString(R.string.osql_preferred_currency));
        if (setting == null || setting.trim().isEmpty()) {
            return "";
        }
        // Trimmed first so that leading spaces do not yield an empty first token; both a comma and
        // a space end the symbol.
        return " " + setting.trim().split("[,\\ ]")[0];
    }
}
