/*
 * Runs RTGLaunchWrapper under Robolectric and reads what it hands on through the stubbed
 * UnityPlayer, MainActivity and AppsFlyerLib, which keep results in static fields. Those statics
 * and the wrapper's static referrerString outlive a single test, so setUp clears them before each
 * one. The tests cover the deep-link getters, install-referrer broadcasts, and attribution
 * callbacks.
 */
package com.norneren.rtg_launch_wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.swrve.unity.gcm.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RTGLaunchWrapperTest {

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        MainActivity.processedIntents.clear();
        RTGLaunchWrapper.referrerString = null;
    }

    private static RTGLaunchWrapper launch(Intent intent) {
        // setup() takes the activity through create, start and resume, so the wrapper's launch
        // work has finished before the test looks.
        return Robolectric.buildActivity(RTGLaunchWrapper.class, intent).setup().get();
    }

    @Test
    public void deepLinkGettersFollowTheLink() {
        ActivityController<RTGLaunchWrapper> controller = Robolectric.buildActivity(RTGLaunchWrapper.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("rtg://bonus/daily?coins=50"))).setup();
        RTGLaunchWrapper wrapper = controller.get();
        assertEquals("uri:rtg://bonus/daily?coins=50", wrapper.getDeepLinkUri());
        assertEquals("bonus", wrapper.getDeepLinkUriHost());
        assertEquals("coins=50", wrapper.getDeepLinkUriQuery());

        // newIntent delivers a second link to the same activity, and the getters must then follow
        // it rather than the launch intent.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("rtg://shop?item=gold")));
        assertEquals("shop", wrapper.getDeepLinkUriHost());
        assertEquals("item=gold", wrapper.getDeepLinkUriQuery());

        wrapper.clearDeepLinkUriQuery();
        assertEquals("uri:", wrapper.getDeepLinkUri());
        assertNull(wrapper.getDeepLinkUriHost());
        assertNull(wrapper.getDeepLinkUriQuery());
    }

    @Test
    public void installReferrerReachesUnity() {
        RTGLaunchWrapper wrapper = launch(new Intent());
        // Asked before any broadcast, the wrapper sends null, which is the first expected message.
        wrapper.getReferrerString("Referrer", "onReferrer");

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("referrer", "utm_source=ad"));
        // The broadcast is delivered on the main looper, so idling it lets the receiver run before
        // the second request.
        shadowOf(Looper.getMainLooper()).idle();
        wrapper.getReferrerString("Referrer", "onReferrer");

        assertEquals(java.util.Arrays.asList("Referrer.onReferrer: null", "Referrer.onReferrer: utm_source=ad"),
                UnityPlayer.messages);
    }

    @Test
    public void attributionResultsReachUnityAndPushIntentsAreHandedOn() throws Exception {
        Intent launchIntent = new Intent();
        launch(launchIntent);
        // Launch hands intents to the push handler two times, so exactly two are recorded.
        assertEquals(2, MainActivity.processedIntents.size());

        AppsFlyerLib.conversionListener.onInstallConversionDataLoaded(Collections.singletonMap("af_status", "Non-organic"));
        AppsFlyerLib.conversionListener.onInstallConversionFailure("timeout");

        String data = UnityPlayer.messages.get(0);
        assertTrue(data, data.startsWith("AppsFlyerTrackerCallbacks.didReceiveConversionData: "));
        // The conversion map follows the prefix as JSON, so the text from the first brace is
        // parsed.
        assertEquals("Non-organic", new JSONObject(data.substring(data.indexOf('{'))).getString("af_status"));
        assertEquals("AppsFlyerTrackerCallbacks.didReceiveConversionDataWithError: timeout", UnityPlayer.messages.get(1));
    }
}
