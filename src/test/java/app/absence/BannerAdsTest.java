package app.absence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import gmin.app.reservations.dds2.free.PurchaseProdAct;
import gmin.app.reservations.dds2.free.R;

/** J27: while the no-ads product is unpaid, banners show and the purchase cannot go through. */
@RunWith(RobolectricTestRunner.class)
public class BannerAdsTest {

    @Test
    public void unpaidAppShowsBannerAndStaysUnpaid() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout container = new LinearLayout(host);
        host.setContentView(container);
        new BannerAds().showPersonalizedBanner(host, container);
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof AdView);
        assertFalse(NetworkChecker.isAdFree(host));

        PurchaseProdAct purchase = Robolectric.buildActivity(PurchaseProdAct.class).setup().get();
        TextView state = purchase.findViewById(R.id.purchaseStateText);
        assertEquals(purchase.getString(R.string.purchase_state_unpaid), state.getText().toString());
        purchase.findViewById(R.id.purchaseBuyButton).performClick();
        assertEquals(purchase.getString(R.string.purchase_unavailable), state.getText().toString());
        assertFalse(NetworkChecker.isAdFree(purchase));
    }
}
