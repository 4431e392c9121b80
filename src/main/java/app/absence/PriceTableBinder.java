/*
 * Writes four formatted amounts, each with a currency suffix, into a price table layout.
 */
package app.absence;

import android.widget.TableLayout;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.R;

/**
 * Fills the four amount cells of a price table (payed_value, cash_value, cashless_value,
 * remain_value), each followed by the currency.
 */
public class PriceTableBinder {

    public void bind(TableLayout table, String currency, double credit, double rebate, double debit, double open) {
        // A null or blank currency gives no suffix; otherwise the trimmed currency follows one
        // space, so " EUR " becomes the suffix " EUR".
        String suffix = currency == null || currency.trim().isEmpty() ? "" : " " + currency.trim();
        int[] cells = {R.id.payed_value, R.id.cash_value, R.id.cashless_value, R.id.remain_value};
        // Amounts are paired with cells by position: credit goes to payed_value, rebate to
        // cash_value, debit to cashless_value and open to remain_value. The two arrays must stay
        // in step.
        double[] amounts = {credit, rebate, debit, open};
        for (int i = 0; i < cells.length; i++) {
            ((TextView) table.findViewById(cells[i])).setText(ClosingCommentLoader.format(amounts[i]) + suffix);
        }
    }
}
