/*
 * Bridges a Unity game to Android in-app billing. Unity, or a plain activity through
 * initializeLocal, calls initialize, then queryInventory, executePurchase and consumePurchase.
 * Each outcome comes back as a BillingAPIResponse, serialized to JSON with Gson and sent to a
 * named Unity object. The class implements the helper's three listener interfaces, so inventory,
 * purchase and consume results all return through its own callbacks. A cached list of owned
 * purchases is filled by the inventory query, added to on purchase and pruned on consume, and
 * consume finds items in it by SKU. Setup must run first, because the other calls use the helper
 * it creates.
 */
package com.norneren.rtg_billing.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.norneren.rtg_billing.app.util.BillingHelper;
import com.norneren.rtg_billing.app.util.BillingResult;
import com.norneren.rtg_billing.app.util.Inventory;
import com.norneren.rtg_billing.app.util.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BillingAPI implements BillingHelper.QueryInventoryFinishedListener, BillingHelper.OnIabPurchaseFinishedListener, BillingHelper.OnConsumeFinishedListener {

    /**
     * Set by the constructor, so the most recently constructed object wins; PurchaseActivity and
     * queryInventory reach the API through this field.
     */
    public static BillingAPI instance;

    private Activity mainActivity;
    private BillingHelper billingHelper;

    /**
     * Owned purchases from the last successful inventory query, plus later purchases, minus
     * consumed SKUs; null until the first query or purchase succeeds.
     */
    private List<Purchase> inventory;
    /**
     * Set only by a successful inventory query; consumePurchase checks it just to log a warning.
     */
    private boolean purchasesQueried;

    /**
     * Unity target for every message; initializeLocal leaves it null, so in that mode nothing is
     * sent to Unity.
     */
    private String unityObjectName;
    private String unityMessageFunction;
    private String unityLogFunction;
    private Gson gson;

    private LocalLogger localLogger;

    public BillingAPI () {
        instance = this;
    }

    public BillingHelper getHelper() {
        return billingHelper;
    }

    /**
     * Entry point from Unity: records where results and log lines go, then starts billing setup on
     * the current Unity activity; if there is no activity, setup never starts and billingHelper
     * stays null.
     */
    public void initialize(String unityObjectName, String unityMessageFunction, String unityLogFunction) {
        Log.d("BillingAPI", "initialize (unity) called");

        // Assigned before the activity check because log() serializes with this field.
        gson = new Gson();
        this.mainActivity = UnityPlayer.currentActivity;
        if (mainActivity == null) {
            log("ERROR: unable to get Unity activity, aborting");
            return;
        }
        this.unityObjectName = unityObjectName;
        this.unityMessageFunction = unityMessageFunction;
        this.unityLogFunction = unityLogFunction;
        startSetup(mainActivity);
    }

    /**
     * The Unity name fields stay null here, so log() and unityCallback write only to the
     * LocalLogger and the Android log.
     */
    public void initializeLocal(Activity mainActivity, LocalLogger localLogger) {
        Log.d("BillingAPI", "initializeLocal called");

        this.localLogger = localLogger;
        this.mainActivity = mainActivity;
        startSetup(mainActivity);
    }

    private void startSetup(Activity mainActivity) {
        log("startSetup: with Unity object name " + unityObjectName);
        Context context = mainActivity.getApplicationContext();
        billingHelper = new BillingHelper(context);
        if (BuildConfig.DEBUG) {
            billingHelper.enableDebugLogging(true);
        }

        // Setup finishes asynchronously; success is reported to Unity as a response with no
        // inventory, while failure is only logged.
        billingHelper.startSetup(new BillingHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(BillingResult result) {
                if (!result.isSuccess()) {
                    log("ERROR: Problem setting up in-app billing: " + result);
                    return;
                }

                // destroy() may have run before setup finished, in which case the result is
                // dropped.
                if (billingHelper == null) {
                    log("ERROR: Helper ref is null, shutting down");
                    return;
                }

                log("startSetup: successful");

                BillingAPIResponse response = new BillingAPIResponse();
                response.success = result.isSuccess();
                response.resultCode = result.getResponse();
                response.debugDescription = result.getMessage();
                unityCallback(response);
            }
        });
    }

    /**
     * Nulling the helper makes each listener callback below return early, so results that arrive
     * after this are ignored.
     */
    public void destroy() {
        if (billingHelper != null) {
            billingHelper.dispose();
        }
        billingHelper = null;
    }

    /**
     * If serialization fails, Unity gets the plain text "JSON serialization error" instead of
     * JSON, so the receiver must handle both forms.
     */
    public void unityCallback(BillingAPIResponse response) {
        String jsonResult;
        Gson gson = new Gson();
        try {
            jsonResult = gson.toJson(response);
        } catch (Exception ex) {
            log("unityCallback: JSON serialization error");
            if (unityObjectName != null) {
                UnityPlayer.UnitySendMessage(unityObjectName, unityMessageFunction, "JSON serialization error");
            }
            return;
        }

        if (localLogger != null) {
            localLogger.log("TO UNITY: " + jsonResult);
        }

        if (unityObjectName != null) {
            UnityPlayer.UnitySendMessage(unityObjectName, unityMessageFunction, jsonResult);
        }
    }

    // ==============================================================================================
    // INVENTORY
    // ==============================================================================================

    @Override
    public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
        if (billingHelper == null) {
            log("Billing system has been destroyed, ignoring request");
            return;
        }

        BillingAPIResponse response = new BillingAPIResponse();
        response.success = result.isSuccess();
        response.resultCode = result.getResponse();
        response.debugDescription = result.getMessage();

        // On failure the cached inventory is left untouched and the response carries no inventory.
        if (result.isFailure()) {
            unityCallback(response);
            return;
        }

        // Replaces the whole cache, so purchases added or removed locally since the last query are
        // overwritten by the query's list.
        inventory = inv.getAllPurchases();

        response.inventory = inventory;
        if (response.inventory != null) {
            log("Query inventory was successful - " + response.inventory.size() + " items found");
            for (int i=0; i < response.inventory.size(); i++) {
                log(i + " : " + response.inventory.get(i).getSku() + "    " + response.inventory.get(i).getOrderId());
            }
        }

        this.purchasesQueried = true;
        unityCallback(response);
    }

    /**
     * Runs the query on the UI thread and passes the static instance as listener, so the result
     * arrives in onQueryInventoryFinished.
     */
    public void queryInventory() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log("queryInventory called");
                billingHelper.queryInventoryAsync(instance);
            }
        });
    }

    // ==============================================================================================
    // PURCHASE
    // ==============================================================================================

    public void executePurchase(String productID, String payload) {
        // The flow runs inside PurchaseActivity, which reads these extras and launches the
        // helper's purchase flow; the outcome arrives in onIabPurchaseFinished.
        Log.d("BillingAPI", "executePurchase called, starting activity");
        Intent intent = new Intent(mainActivity, PurchaseActivity.class);
        intent.putExtra("productID", productID);
        intent.putExtra("payload", payload);
        mainActivity.startActivity(intent);
    }

    @Override
    public void onIabPurchaseFinished(BillingResult result, Purchase info) {
        Log.d("BillingAPI", "onIabPurchaseFinished hit, result is " + result.getMessage());

        if (billingHelper == null) {
            log("Billing system has been destroyed, ignoring request");
            return;
        }

        // info may be null, so its raw JSON and signature are logged only when present.
        if (info != null) {
            log("Purchase raw JSON: " + info.getRawJSON());
            log("Purchase signature: " + info.getSignature());
        }

        BillingAPIResponse response = new BillingAPIResponse();
        response.success = result.isSuccess();
        response.resultCode = result.getResponse();
        response.debugDescription = result.getMessage();
        response.purchaseResult = info;

        if (result.isFailure()) {
            unityCallback(response);
            return;
        }

        // A purchase made before any inventory query starts the cache here.
        if (inventory == null) {
            inventory = new ArrayList<Purchase>();
        }

        inventory.add(info);

        // response.inventory is always null at this point, so the response carries just the new
        // purchase, not the whole cache.
        if (response.inventory == null) {
            response.inventory = new ArrayList<Purchase>();
        }

        response.inventory.add(info);

        unityCallback(response);
    }

    // ==============================================================================================
    // CONSUME
    // ==============================================================================================

    public void consumePurchase(final String productID) {
        // A missing query only produces a log line; the lookup still runs against whatever cache
        // exists.
        if (!purchasesQueried) {
            log("ERROR: Tried to consume inventory without having queried for inventory first");
        }

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Consumes only the first cached purchase with a matching SKU, and the result
                // arrives in onConsumeFinished. Example: with cache [A, B], consuming "B" calls
                // consumeAsync for B and returns before the not-found path.
                if (inventory != null) {
                    for (int i = 0; i < inventory.size(); i++) {
                        Purchase p = inventory.get(i);
                        if (p.getSku().equals(productID)) {
                            billingHelper.consumeAsync(p, BillingAPI.this);
                            return;
                        }
                    }
                }

                log("Unable to consume purchase " + productID + " - not found");

                // No cache or no match: failure is reported to Unity at once with result code 8,
                // and no consume request is made.
                BillingAPIResponse response = new BillingAPIResponse();
                response.success = false;
                response.resultCode = 8;
                response.debugDescription = "item " + productID + " not owned, can't consume";
                unityCallback(response);
            }
        });
    }

    @Override
    public void onConsumeFinished(Purchase info, BillingResult result) {
        if (billingHelper == null) {
            log("Billing system has been destroyed, ignoring request");
            return;
        }

        BillingAPIResponse response = new BillingAPIResponse();
        response.success = result.isSuccess();
        response.resultCode = result.getResponse();
        response.debugDescription = result.getMessage();

        if (result.isFailure()) {
            unityCallback(response);
            return;
        }

        log("Success for consuming purchase " + info.getSku());

        // Removes every cached entry with the consumed SKU, through the iterator so removal during
        // the loop is allowed; for example, cache [A, B, A] becomes [B] after consuming A.
        if (inventory != null) {
            Iterator<Purchase> i = inventory.iterator();
            while(i.hasNext()) {
                Purchase p = i.next();
                if (p.getSku().equals(info.getSku())) {
                    i.remove();
                }
            }
        }

        // The response carries the pruned cache, which is null if nothing was ever cached.
        response.inventory = inventory;
        unityCallback(response);
    }

    // ==============================================================================================
    // MISC
    // ==============================================================================================

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Called from PurchaseActivity.onActivityResult; the helper's boolean says whether it
        // handled the result, and that decides whether the activity finishes.
        log("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        return billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void testJavaCallback(String data) {
        log("received: " + data);
    }

    // ==============================================================================================
    // LOG
    // ==============================================================================================

    private class LogMessage {
        public String message;
    }

    /**
     * Writes each message to the LocalLogger if one is set and to the Android log; when a Unity
     * log function is set, it also sends the message to Unity as a JSON object with a message
     * field.
     */
    private void log(String message) {
        if (localLogger != null) {
            localLogger.log(message);
        }

        Log.d("BillingAPI", message);

        if (unityLogFunction != null) {
            LogMessage lm = new LogMessage();
            lm.message = message;

            String jsonResult;
            try {
                jsonResult = gson.toJson(lm);
            } catch (Exception ex) {
                if (unityObjectName != null) {
                    UnityPlayer.UnitySendMessage(unityObjectName, unityLogFunction, "JSON serialization error");
                }
                return;
            }

            UnityPlayer.UnitySendMessage(unityObjectName, unityLogFunction, jsonResult);
        }
    }
}
