// Stand-in for the attribution service's library (the service is not here): it keeps the key and
// the listener, so that whoever plays the service hands conversion data or a failure to it.
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {

    public static String appsFlyerKey;
    public static AppsFlyerConversionListener conversionListener;

    public static void setAppsFlyerKey(String key) {
        appsFlyerKey = key;
    }

    public static void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        conversionListener = listener;
    }

    /** No attribution server here, so nothing is sent. */
    public static void sendTracking(Context context) {
    }
}
