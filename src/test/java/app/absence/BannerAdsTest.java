/*
 * Runs the main, settings and purchase screens under Robolectric and checks the unpaid state end
 * to end. The banner container's first child must be an AdView. The settings' no-ads button must
 * start the purchase screen, which shows the unpaid text. Tapping buy must show the unavailable
 * text, while NetworkChecker still reports the app as not ad-free.
 */
package app.absence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import gmin.app.reservations.dds2.free.AppConfigActivity;
import gmin.app.reservations.dds2.free.CsAppMl22Activity;
import gmin.app.reservations.dds2.free.PurchaseProdAct;
import gmin.app.reservations.dds2.free.R;

/** While the no-ads product is unpaid, the main screen shows the banner and the purchase cannot go through. */
@RunWith(RobolectricTestRunner.class)
public class BannerAdsTest {

    @Test
    public void unpaidAppShowsBannerAndStaysUnpaid() {
        CsAppMl22Activity main = Robolectric.buildActivity(CsAppMl22Activity.class).setup().get();
        ViewGroup banner = main.findViewById(R.id.mainactAd1Container);
        assertTrue(banner.getChildAt(0) instanceof AdView);

        // settings -> no ads
        AppConfigActivity settings = Robolectric.buildActivity(AppConfigActivity.class).setup().get();
        settings.findViewById(R.id.noAdsButton).performClick();
        // The purchase screen is built from the exact intent the settings screen started, so any
        // extras it added reach PurchaseProdAct.
        PurchaseProdAct purchase = Robolectric.buildActivity(PurchaseProdAct.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        TextView state = purchase.findViewById(R.id.purchaseStateText);
        assertEquals(purchase.getString(R.string.purchase_state_unpaid), state.getText().toString());
        purchase.findViewById(R.id.purchaseBuyButton).performClick();
        assertEquals(purchase.getString(R.string.purchase_unavailable), state.getText().toString());
        assertFalse(NetworkChecker.isAdFree(purchase));
    }
}
