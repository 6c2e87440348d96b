/*
 * A Unity activity that adds install attribution, AppsFlyer tracking and deep-link capture. Unity
 * calls getReferrerString to receive, by UnitySendMessage, the referrer that RTGInstallReceiver
 * stored in the static field. onCreate passes the launch intent to Swrve, sets up AppsFlyer,
 * registers a listener that forwards conversion results to the Unity object
 * "AppsFlyerTrackerCallbacks", and then sends tracking. deepLinkUri is set from the launch intent,
 * replaced by onNewIntent and cleared on request. The getters return either a "uri:"-prefixed
 * string or null when it is absent.
 */
package com.norneren.rtg_launch_wrapper;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.swrve.unity.gcm.MainActivity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.Map;

import org.json.JSONObject;

public class RTGLaunchWrapper extends UnityPlayerNativeActivity {

    /**
     * Static, so the broadcast receiver can write it without holding an activity instance.
     */
    public static String referrerString;

    static final String TAG = "RTGLauncher";
    private Uri deepLinkUri;

    //sends the stored install referrer (or "null") back to the given Unity object and method
    public void getReferrerString(final String unityClass, final String unityFunction) {
        Log.d(TAG, "launch wrapper: init");
        // UnitySendMessage is made from the UI thread, whichever thread Unity called on.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "launch wrapper: inside run on ui thread");
                Log.d(TAG, "uc: " + unityClass);
                Log.d(TAG, "uf: " + unityFunction);
                Log.d(TAG, "referrer string: " + referrerString);

                if (referrerString == null) {
                    // Writing "null" back into the static field means later calls also send "null"
                    // until the receiver stores a real referrer.
                    referrerString = "null";
                }
                UnityPlayer.UnitySendMessage(unityClass, unityFunction, referrerString);
            }
        });
    }

    //Begin Deeplink Capture

    public String getDeepLinkUri()
    {
    	// Never returns null: with no URI the result is just "uri:", and otherwise it is, for
    	// example, "uri:" followed by the URI text.
    	String result = "uri:";
    	if (deepLinkUri != null)
    	{
    		result += deepLinkUri.toString();
    	}
    	return result;
    }
    
    /**
     * Returns null both when there is no URI and when the URI has no host.
     */
    public String getDeepLinkUriHost()
    {
    	String result = null;
    	if (deepLinkUri != null)
    	{
    		result = deepLinkUri.getHost();
    	}
    	return result;
    }
    
    
    public String getDeepLinkUriQuery()
    {
    	String result = null;
    	if (deepLinkUri != null)
    	{
    		result = deepLinkUri.getQuery();
    	}
    	return result;
    }

    public void clearDeepLinkUriQuery()
    {
    	// Clears the whole URI, not just its query, so all three getters then report no deep link.
    	deepLinkUri = null;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate() hit");
        
    	// The same call runs again in onResume, so Swrve sees the intent on each resume as well as
    	// at creation.
    	com.swrve.unity.gcm.MainActivity.processIntent(getApplicationContext(), getIntent());

        //AppsFlyer setup
        String devKeyString = "YOUR_APPSFLYER_DEV_KEY";
              
        AppsFlyerLib.setAppsFlyerKey(devKeyString);

        try {
            // A NameNotFoundException or any other failure is only logged, and startup continues.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {

                Object devKeyObject = bundle.get("AppsFlyerDevKey");
                if (devKeyObject == null)
                {
                	// Only fills the key when the metadata lacks "AppsFlyerDevKey", leaving any
                	// value already present untouched.
                	bundle.putString("AppsFlyerDevKey", devKeyString);
                }

            }

        }

        catch (Exception e) {
            Log.d(TAG, "EXCEPTION: " + e.getMessage());
        }
        
        try
        {
            Log.d(TAG, "D2");
        // The listener is registered before sendTracking, so conversion callbacks have a receiver
        // when results arrive.
        AppsFlyerLib.registerConversionListener(this, new AppsFlyerConversionListener(){
        	
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData){

           	 
           	Log.d(TAG, "getting conversion data: " + conversionData.toString());
           	// The map is serialised to a JSON object string, for example {"a":"1"}, which the
           	// Unity side receives as a single string argument.
           	UnityPlayer.UnitySendMessage("AppsFlyerTrackerCallbacks", "didReceiveConversionData", new JSONObject(conversionData).toString());
            }
            
            @Override
            public void onInstallConversionFailure(String errorMessage){
          	 
          	Log.d(TAG, "error getting conversion data: " + errorMessage);
          	UnityPlayer.UnitySendMessage("AppsFlyerTrackerCallbacks", "didReceiveConversionDataWithError", errorMessage);
            }
            
            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
           	 // Only logged, with no message sent to Unity.
           	 Log.d(TAG, "app open attribution function hit");

            }

            @Override
            public void onAttributionFailure(String errorMessage) {
           	 Log.d(TAG, "atttribution failure! error: " + errorMessage);

            }
            
        });
        

        
        }
        catch (Exception e) {
            Log.d(TAG, "EXCEPTION: " + e.getMessage());
        }
        
        AppsFlyerLib.sendTracking(this);
        
        //capture the deep link URI the activity was launched with
    	this.deepLinkUri = this.getIntent().getData();
    }



    @Override
    protected void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);
    	// Only the field changes, so getIntent in onResume still returns the intent that created
    	// the activity.
    	this.deepLinkUri = intent.getData();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        com.swrve.unity.gcm.MainActivity.processIntent(getApplicationContext(), getIntent());
    }
}
