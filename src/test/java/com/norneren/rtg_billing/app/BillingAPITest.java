package com.norneren.rtg_billing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;
import com.norneren.rtg_launch_wrapper.RTGLaunchWrapper;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Drives BillingAPI as Unity does, from the game's Unity activity, with the Play stand-in bound in
 * Play's place.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingAPITest {

    /**
     * Prefixes of Unity lines for the names passed to initialize: the object name followed by the
     * message method or the log method.
     */
    static final String MESSAGE = "RTGBillingObject.BillingMessage: ";
    static final String LOG = "RTGBillingObject.BillingLog: ";

    private PlayBillingStandIn play;
    private BillingAPI api;

    /** Binds the Play stand-in where BillingHelper looks for Play's billing service. */
    public static PlayBillingStandIn bindPlayStandIn() {
        Application app = RuntimeEnvironment.getApplication();
        PlayBillingStandIn play = new PlayBillingStandIn(app);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), play);
        return play;
    }

    /** Runs the main looper until BillingAPI's next message reaches Unity, and returns it. */
    public static JSONObject nextMessage() throws Exception {
        // Up to 500 rounds of 10 ms, about five seconds, before failing; each round idles the main
        // looper so posted reports can reach Unity.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String message : UnityPlayer.messages) {
                if (message.startsWith(MESSAGE)) {
                    // Removing the returned message lets the next call find the following one;
                    // removing inside the loop is harmless because the method returns at once. Log
                    // lines are left in place.
                    UnityPlayer.messages.remove(message);
                    return new JSONObject(message.substring(MESSAGE.length()));
                }
            }
            Thread.sleep(10);
        }
        fail("no message reached Unity");
        return null;
    }

    /** Runs the main looper while the helper's threads finish their work. */
    public static void settle() throws InterruptedException {
        // A fixed wait of about 200 ms with no check; callers that need a specific result use
        // nextMessage instead.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the PurchaseActivity that starter was asked to start, and hands it Play's answer. */
    public static PurchaseActivity runPurchaseActivity(Activity starter, PlayBillingStandIn play) throws Exception {
        // Takes the intent starter asked to start, expected to be for PurchaseActivity, and builds
        // that activity from it.
        Intent started = shadowOf(starter).getNextStartedActivity();
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class, started).setup().get();
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Instrumentation.ActivityResult answer = play.purchaseScreenAnswer();
        // The answer goes back under the request code the activity used for its intent-sender
        // request, so the activity's own result handling matches it.
        activity.onActivityResult(request.requestCode, answer.getResultCode(), answer.getResultData());
        return activity;
    }

    @Before
    public void setUp() throws Exception {
        UnityPlayer.messages.clear();
        // Bound before initialize, because the helper binds during setup.
        play = bindPlayStandIn();
        // The game activity is launched before BillingAPI; tests later use
        // UnityPlayer.currentActivity as the activity that starts purchases.
        Robolectric.buildActivity(RTGLaunchWrapper.class).setup();
        api = new BillingAPI();
        api.initialize("RTGBillingObject", "BillingMessage", "BillingLog");
    }

    /** Owns sku through the stand-in's own purchase screen. */
    public static void own(PlayBillingStandIn play, String sku) throws Exception {
        play.setPaid(true);
        play.getBuyIntent(3, "com.norneren.rtg_billing.app", sku, "inapp", "");
        play.purchaseScreenAnswer();
    }

    @Test
    public void initializeSendsSetupResultAndLogLines() throws Exception {
        // The first message after initialize is the setup result, with code 0.
        JSONObject setup = nextMessage();
        assertTrue(setup.getBoolean("success"));
        assertEquals(0, setup.getInt("resultCode"));
        assertTrue(UnityPlayer.messages.contains(LOG + "{\"message\":\"startSetup: successful\"}"));
    }

    @Test
    public void initializeWithoutUnityActivityReachesNoUnity() throws Exception {
        nextMessage();
        UnityPlayer.messages.clear();
        // With no current activity, the second initialize reaches Unity with nothing at all, log
        // lines included, even after idling.
        UnityPlayer.currentActivity = null;
        new BillingAPI().initialize("RTGBillingObject", "BillingMessage", "BillingLog");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void queryInventorySendsOwnedPurchases() throws Exception {
        nextMessage();
        // Owned before the query, so the query's inventory holds gold at index 0.
        own(play, "gold");
        api.queryInventory();
        JSONObject query = nextMessage();
        assertTrue(query.getBoolean("success"));
        assertEquals("gold", query.getJSONArray("inventory").getJSONObject(0).getString("sku"));
    }

    @Test
    public void paidPurchaseSendsThePurchaseAndFinishes() throws Exception {
        nextMessage();
        play.setPaid(true);
        // The payload given here is expected back as the purchase's developerPayload.
        api.executePurchase("gold", "payload-1");
        PurchaseActivity activity = runPurchaseActivity(UnityPlayer.currentActivity, play);
        JSONObject result = nextMessage();
        assertTrue(result.getBoolean("success"));
        JSONObject purchase = result.getJSONObject("purchaseResult");
        assertEquals("gold", purchase.getString("sku"));
        assertEquals("payload-1", purchase.getString("developerPayload"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unpaidPurchaseSendsCanceled() throws Exception {
        nextMessage();
        api.executePurchase("gold", "payload-1");
        runPurchaseActivity(UnityPlayer.currentActivity, play);
        JSONObject result = nextMessage();
        assertFalse(result.getBoolean("success"));
        // The unpaid answer comes back as 1, BillingResult.USER_CANCELED.
        assertEquals(1, result.getInt("resultCode"));
    }

    @Test
    public void consumeRemovesOwnedAndRefusesNotOwned() throws Exception {
        nextMessage();
        own(play, "gold");
        // Querying first and taking that message means the next message read is the consume's
        // result.
        api.queryInventory();
        nextMessage();

        api.consumePurchase("gold");
        JSONObject consumed = nextMessage();
        assertTrue(consumed.getBoolean("success"));
        // The consume result carries an inventory, now empty.
        assertEquals(0, consumed.getJSONArray("inventory").length());

        api.consumePurchase("silver");
        JSONObject notOwned = nextMessage();
        assertFalse(notOwned.getBoolean("success"));
        // silver was never owned, so the consume is refused with code 8 rather than the helper's
        // own 6.
        assertEquals(8, notOwned.getInt("resultCode"));
    }

    @Test
    public void resultAfterDestroyReachesNobody() throws Exception {
        nextMessage();
        api.queryInventory();
        // destroy runs while the query thread may still be working; 200 ms later the looper is
        // idled so any posted report would have run.
        api.destroy();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        for (String message : UnityPlayer.messages) {
            // Only message lines are checked; log lines may still be present.
            assertFalse(message, message.startsWith(MESSAGE));
        }
    }

    @Test
    public void testJavaCallbackLogsWhatUnitySent() throws Exception {
        api.testJavaCallback("hello");
        // The callback's log line is checked without idling, so it is sent synchronously.
        assertTrue(UnityPlayer.messages.contains(LOG + "{\"message\":\"received: hello\"}"));
    }

    @Test
    public void unityTestSendsResponse() {
        new UnityTest().test();
        assertTrue(UnityPlayer.messages.contains("RTGBillingObject.JavaMessage: response"));
    }
}
