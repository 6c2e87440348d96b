/*
 * Handles the install broadcast by copying its "referrer" extra into RTGLaunchWrapper's static
 * field, where the Unity side later reads it.
 */
package com.norneren.rtg_launch_wrapper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

//stores the install referrer so Unity can fetch it through RTGLaunchWrapper.getReferrerString
public class RTGInstallReceiver extends BroadcastReceiver {

    static final String TAG = "RTGLauncher";

    public RTGInstallReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "RTGInstallReceiver onReceive hit");
        String referrer = intent.getStringExtra("referrer");
        Log.d(TAG, "getting referrer data: " + referrer);
        // A missing extra stores null, and each new broadcast overwrites the previous value.
        RTGLaunchWrapper.referrerString = referrer;
    }

}
