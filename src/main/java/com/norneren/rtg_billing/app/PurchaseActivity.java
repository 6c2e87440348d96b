/*
 * Hosts one purchase. BillingAPI.executePurchase starts it with productID and payload extras, and
 * it launches the helper's purchase flow from itself. The API object is passed as listener, so the
 * outcome reaches onIabPurchaseFinished. The activity result goes back through
 * BillingAPI.instance, and the activity finishes once the helper handles it.
 */
package com.norneren.rtg_billing.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class PurchaseActivity extends Activity {

    private BillingAPI API;

    public void setAPI(BillingAPI api) {
        this.API = api;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("PurchaseActivity", "onCreate called");
        Intent intent = getIntent();
        final String productID = intent.getStringExtra("productID");
        final String payload = intent.getStringExtra("payload");
        // Taken from the static field, not from setAPI, so BillingAPI must be constructed and set
        // up before this activity starts.
        final BillingAPI api = BillingAPI.instance;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("PurchaseActivity", "launching purchase flow");
                api.getHelper().launchPurchaseFlow(PurchaseActivity.this, productID, 10001, api, payload);
            }
        });

    }



    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("PurchaseActivity", "activity result: " + requestCode + "," + resultCode + "," + data);
        // If the helper does not recognise the result, normal handling runs and the activity stays
        // open.
        if (!BillingAPI.instance.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("PurchaseActivity", "onActivityResult handled by IABUtil");
            finish();
        }
    }

}
