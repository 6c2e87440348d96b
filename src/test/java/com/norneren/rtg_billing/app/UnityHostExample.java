/*
 * Plays a scripted Unity session for printing rather than assertions. It launches RTGLaunchWrapper
 * with a deep link and sends an install referrer broadcast, reads and changes the deep link
 * through the wrapper, fires a conversion-data callback, then initializes BillingAPI and runs a
 * query, a purchase and a consume before destroying it. Each billing step is followed by settle,
 * so posted reports reach Unity before the next step starts.
 */
package com.norneren.rtg_billing.app;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.android.vending.billing.PlayBillingStandIn;
import com.appsflyer.AppsFlyerLib;
import com.norneren.rtg_launch_wrapper.RTGLaunchWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/**
 * Does Unity's part in the game: launches RTGLaunchWrapper with a deep link, then calls the
 * wrapper and BillingAPI as Unity does. The UnityPlayer stand-in prints every message Unity
 * receives: mvn test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<RTGLaunchWrapper> game = Robolectric.buildActivity(RTGLaunchWrapper.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("rtg://bonus/daily?coins=50"))).setup();
        RTGLaunchWrapper wrapper = game.get();
        // Limited to this app's package, so only the app's own receivers get the broadcast.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName()).putExtra("referrer", "utm_source=example"));
        BillingAPITest.settle();

        wrapper.getReferrerString("RTGLaunchObject", "OnReferrer");
        printDeepLink(wrapper);
        // newIntent delivers a second deep link to the running activity; the prints before and
        // after show what the wrapper reports for each.
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("rtg://shop?item=gold")));
        printDeepLink(wrapper);
        wrapper.clearDeepLinkUriQuery();
        printDeepLink(wrapper);
        AppsFlyerLib.conversionListener.onInstallConversionDataLoaded(
                Collections.singletonMap("af_status", "Non-organic"));
        new UnityTest().test();

        // Bound only now, after the wrapper steps and before initialize, which binds.
        PlayBillingStandIn play = BillingAPITest.bindPlayStandIn();
        BillingAPI api = new BillingAPI();
        api.initialize("RTGBillingObject", "BillingMessage", "BillingLog");
        BillingAPITest.settle();
        api.testJavaCallback("hello from Unity");
        api.queryInventory();
        BillingAPITest.settle();
        api.executePurchase("default.black_diamond.1", "unity payload");
        // The wrapper is the activity that started the purchase screen in this run.
        BillingAPITest.runPurchaseActivity(wrapper, play);
        BillingAPITest.settle();
        api.consumePurchase("default.black_diamond.1");
        BillingAPITest.settle();
        api.destroy();
    }

    private static void printDeepLink(RTGLaunchWrapper wrapper) {
        System.out.println("getDeepLinkUri: " + wrapper.getDeepLinkUri() + ", getDeepLinkUriHost: "
                + wrapper.getDeepLinkUriHost() + ", getDeepLinkUriQuery: " + wrapper.getDeepLinkUriQuery());
    }
}
