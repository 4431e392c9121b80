/*
 * Shows the purchase state of the no-ads product, read from NetworkChecker.isAdFree, and starts a
 * purchase through BillingClient from the buy button. After a launch that reports RESULT_OK the
 * state is read again. Any other result replaces the state text with an unavailable message and
 * leaves the button as it was.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.absence.NetworkChecker;
import billing.BillingClient;

/**
 * Offers the no-ads product, bought through the store's billing service, and shows whether it has
 * been bought.
 */
public class PurchaseProdAct extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.purchase_prod);
        // Run before the listener is wired, so the button is already disabled when the product is
        // bought.
        showState();

        findViewById(R.id.purchaseBuyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Compared with BillingClient.RESULT_OK, which is not the activity's RESULT_OK.
                if (BillingClient.launchPurchase(PurchaseProdAct.this, NetworkChecker.NO_ADS_PRODUCT) == BillingClient.RESULT_OK) {
                    showState();
                } else {
                    ((TextView) findViewById(R.id.purchaseStateText)).setText(R.string.purchase_unavailable);
                }
            }
        });
    }

    /** Shows whether the product has been bought; a bought product cannot be bought again. */
    private void showState() {
        boolean bought = NetworkChecker.isAdFree(this);
        ((TextView) findViewById(R.id.purchaseStateText)).setText(bought ? R.string.purchase_state_paid : R.string.purchase_state_unpaid);
        findViewById(R.id.purchaseBuyButton).setEnabled(!bought);
    }
}
