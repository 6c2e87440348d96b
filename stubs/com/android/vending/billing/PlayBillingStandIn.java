// Stand-in for Google Play's billing service and its purchase screen (Play is not here). It holds
// the purchases it owns; the purchase screen answers unpaid unless a test's own call sets it paid.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayBillingStandIn extends IInAppBillingService.Stub {

    private final Context context;
    private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>(); // by token
    private boolean paid;
    private String lastPackageName;
    private String lastSku;
    private String lastPayload;
    private int orders;

    public PlayBillingStandIn(Context context) {
        this.context = context;
    }

    /** For a test's own call only: the purchase screen then answers paid. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        // Always answers 0, ignoring the version and type; Play answers an error code for an
        // unsupported API version or type.
        return 0;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        Bundle bundle = new Bundle();
        for (JSONObject purchase : owned.values()) {
            if (purchase.optString("productId").equals(sku)) {
                bundle.putInt("RESPONSE_CODE", 7);
                return bundle;
            }
        }
        lastPackageName = packageName;
        lastSku = sku;
        lastPayload = payload;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /** The purchase screen's answer for the last buy; a paid purchase is then owned. */
    public synchronized Instrumentation.ActivityResult purchaseScreenAnswer() throws JSONException {
        Intent data = new Intent();
        if (!paid) {
            data.putExtra("RESPONSE_CODE", 1);
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }
        orders++;
        JSONObject purchase = new JSONObject()
                .put("orderId", "order." + orders)
                .put("packageName", lastPackageName)
                .put("productId", lastSku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", lastPayload)
                .put("purchaseToken", "token." + orders);
        owned.put("token." + orders, purchase);
        data.putExtra("RESPONSE_CODE", 0);
        data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
        // Play sends a Base64 RSA signature of the purchase data here; this stub sends an empty
        // string.
        data.putExtra("INAPP_DATA_SIGNATURE", "");
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (JSONObject purchase : owned.values()) {
            skus.add(purchase.optString("productId"));
            data.add(purchase.toString());
            signatures.add("");
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        // No continuation token is returned, and the one passed in is ignored, so every owned
        // purchase comes back in one page, unlike Play, which pages long lists.
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }
}
