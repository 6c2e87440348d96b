package com.norneren.rtg_billing.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;
import com.norneren.rtg_billing.app.BillingAPITest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {

    private final List<BillingResult> results = new ArrayList<BillingResult>();
    private final BillingHelper.OnIabPurchaseFinishedListener purchaseListener =
            new BillingHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(BillingResult result, Purchase info) {
                    results.add(result);
                }
            };
    private final BillingHelper.OnIabSetupFinishedListener setupListener =
            new BillingHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(BillingResult result) {
                    results.add(result);
                }
            };

    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Idling runs setup's report, which is then cleared, so results holds only what the test
     * itself triggers.
     */
    private BillingHelper setUpHelper() {
        BillingHelper helper = new BillingHelper(app);
        helper.startSetup(setupListener);
        shadowOf(Looper.getMainLooper()).idle();
        results.clear();
        return helper;
    }

    @Test
    public void handleActivityResultClaimsOnlyItsOwnFlow() {
        BillingAPITest.bindPlayStandIn();
        BillingHelper helper = setUpHelper();
        helper.launchPurchaseFlow(activity, "gold", 10001, purchaseListener, "");

        // 10002 is not the recorded code, so the helper returns false and reports nothing.
        assertFalse(helper.handleActivityResult(10002, Activity.RESULT_OK, null));
        assertTrue(results.isEmpty());

        // The matching code with RESULT_OK but null data reads as 6, BillingResult.ERROR.
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, null));
        assertEquals(6, results.get(0).getResponse());
    }

    @Test
    public void buyingAnOwnedItemIsRefusedAtOnce() throws Exception {
        PlayBillingStandIn play = BillingAPITest.bindPlayStandIn();
        BillingAPITest.own(play, "gold");
        BillingHelper helper = setUpHelper();

        helper.launchPurchaseFlow(activity, "gold", 10001, purchaseListener, "");
        assertEquals(7, results.get(0).getResponse());
        // No intent-sender request means no purchase screen was started.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void failedBindReportsBillingUnavailable() {
        // Makes bindService return false for Play's bind action; the result is read without idling
        // because that failure is reported inside startSetup.
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        new BillingHelper(app).startSetup(setupListener);
        assertEquals(3, results.get(0).getResponse());
    }
}
