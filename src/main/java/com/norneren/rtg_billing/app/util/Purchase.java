package com.norneren.rtg_billing.app.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as Google Play reports it: its purchase JSON and that JSON's signature. The
 * fields are what goes to Unity when a response carrying this purchase is serialized.
 */
public class Purchase {

    final String orderId;
    final String packageName;
    final String sku;
    final long purchaseTime;
    final int purchaseState;
    final String developerPayload;
    final String purchaseToken;
    final String rawJSON;
    final String signature;

    public Purchase(String purchaseJSON, String signature) throws JSONException {
        JSONObject json = new JSONObject(purchaseJSON);
        this.orderId = json.optString("orderId");
        this.packageName = json.optString("packageName");
        this.sku = json.optString("productId");
        this.purchaseTime = json.optLong("purchaseTime");
        this.purchaseState = json.optInt("purchaseState");
        this.developerPayload = json.optString("developerPayload");
        this.purchaseToken = json.optString("purchaseToken");
        this.rawJSON = purchaseJSON;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getRawJSON() {
        return rawJSON;
    }

    public String getSignature() {
        return signature;
    }
}
