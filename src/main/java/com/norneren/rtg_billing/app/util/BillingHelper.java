/*
 * Wraps Google Play's bound in-app billing service for one application context. startSetup binds
 * the service and stores its interface in a shared field, and every later query, buy and consume
 * goes through that field, so setup must have connected first. Inventory queries and consumes each
 * run on a new thread and hand their result to reportOnMainThread, which drops it once dispose has
 * set the disposed flag. A purchase spans two calls: launchPurchaseFlow records a request code and
 * listener, and the host activity must pass its result to handleActivityResult, which reports to
 * that listener once and clears it.
 */
package com.norneren.rtg_billing.app.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service (API version 3, in-app items). Queries and
 * consumes run off the main thread; every result is reported on the main thread, and none after
 * dispose().
 */
public class BillingHelper {

    static final String TAG = "BillingHelper";
    static final int API_VERSION = 3;
    /**
     * Sent with every service call, so only in-app items are queried, bought or consumed here.
     */
    static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        public void onIabSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        public void onQueryInventoryFinished(BillingResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        public void onIabPurchaseFinished(BillingResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        public void onConsumeFinished(Purchase info, BillingResult result);
    }

    private final Context context;
    /**
     * Bound to the main looper, so a report posted from a worker thread runs on the main thread,
     * in the order it was posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    /**
     * Volatile because it is read again when each queued report runs, so work started before
     * dispose still reports nothing after it.
     */
    private volatile boolean disposed;
    /**
     * Null until the connection callback runs and again after a disconnect; queries, buys and
     * consumes call it directly, so they need setup to have connected first.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;

    // The running purchase flow, which handleActivityResult reports to.
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public BillingHelper(Context context) {
        // Kept as the application context, so bind and unbind both go through one context that
        // outlives any activity the caller passed in.
        this.context = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }

    /**
     * Binds Play's billing service and reports whether it supports in-app items; code 3 when it
     * cannot be bound.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection arriving after dispose is ignored, so no setup result is reported
                // once disposed.
                if (disposed) {
                    return;
                }
                logDebug("Billing service connected.");
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    // Any code other than 0 (BillingResult.OK) is passed through unchanged as the
                    // setup failure code.
                    response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = BillingResult.ERROR;
                }
                logDebug("isBillingSupported: " + response);
                // ServiceConnection callbacks arrive on the main thread, so this report reaches
                // the listener there without going through the handler.
                listener.onIabSetupFinished(new BillingResult(response,
                        response == BillingResult.OK ? "Setup successful." : "In-app billing not supported."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // The connection object is kept, so dispose can still unbind it after a
                // disconnect.
                service = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limiting the intent to Play's package means only Play's service can answer this bind.
        serviceIntent.setPackage("com.android.vending");
        // When bindService returns false the listener is called synchronously, inside startSetup,
        // with code 3; the connection is dropped so dispose does not try to unbind it.
        if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = null;
            listener.onIabSetupFinished(new BillingResult(BillingResult.BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds the service; nothing is reported after this.
     */
    public void dispose() {
        logDebug("Disposing.");
        // Set first, so reports already queued on the main handler are dropped when they run.
        disposed = true;
        // With the listener cleared, a later handleActivityResult returns false instead of
        // reporting.
        purchaseListener = null;
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Created here and handed to the listener even on failure, so the listener can
                // receive a partly filled inventory when a later page fails.
                final Inventory inventory = new Inventory();
                BillingResult result;
                try {
                    result = queryPurchases(inventory);
                } catch (RemoteException | JSONException e) {
                    result = new BillingResult(BillingResult.ERROR, "Error refreshing inventory: " + e);
                }
                final BillingResult queryResult = result;
                reportOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(queryResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Pages through getPurchases, passing each page's continuation token to the next call,
     * starting from null, and stopping when a page returns no token or an empty one. A page's data
     * and signature lists are parallel, index i of one signed by index i of the other, and each
     * pair is appended to the inventory. Example: pages of 3 and 1 purchases leave 4 entries and
     * report OK; a non-OK code on the second page returns that code with the first 3 already
     * added.
     */
    private BillingResult queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        String continuationToken = null;
        do {
            logDebug("getPurchases, continuation token: " + continuationToken);
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            // Bundle.getInt gives 0 for a missing key, so a page without RESPONSE_CODE counts as
            // OK.
            int response = owned.getInt("RESPONSE_CODE");
            if (response != BillingResult.OK) {
                return new BillingResult(response, "Error refreshing inventory.");
            }
            ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            for (int i = 0; i < purchaseData.size(); i++) {
                inventory.getAllPurchases().add(new Purchase(purchaseData.get(i), signatures.get(i)));
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
        return new BillingResult(BillingResult.OK, "Inventory refresh successful.");
    }

    /**
     * Starts Play's purchase screen for result under requestCode; a refused buy is reported at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String payload) {
        logDebug("Launching purchase flow for " + sku);
        try {
            // A refusal code from getBuyIntent goes to the listener at once, on the calling
            // thread, and no purchase screen is started.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BillingResult.OK) {
                listener.onIabPurchaseFinished(new BillingResult(response, "Unable to buy " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Recorded before the screen starts, so the answer that returns through
            // handleActivityResult under this request code can be matched to this listener.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            // Cleared so a later result under this request code is not reported a second time
            // after this failure report.
            purchaseListener = null;
            listener.onIabPurchaseFinished(new BillingResult(BillingResult.ERROR, "Failed to start purchase: " + e), null);
        }
    }

    /**
     * Reports the purchase screen's answer to the running flow's listener; false, reporting
     * nothing, for any other request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result for the recorded request code, while a flow is pending, is claimed; any
        // other result is left for the caller's own handling.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before reporting, so each flow reports once even if the same result is handed in
        // twice.
        purchaseListener = null;

        // No data reads as 6 and data without a RESPONSE_CODE extra reads as 0. Example: RESULT_OK
        // with null data gives 6, fails the success branch, skips the last branch, and is reported
        // as 6 with no purchase.
        int response = data == null ? BillingResult.ERROR : data.getIntExtra("RESPONSE_CODE", BillingResult.OK);
        logDebug("Purchase result: " + resultCode + ", response " + response);
        // A cancelled screen reports 1 whatever code the data carried.
        if (resultCode == Activity.RESULT_CANCELED) {
            response = BillingResult.USER_CANCELED;
        } else if (resultCode == Activity.RESULT_OK && response == BillingResult.OK) {
            try {
                Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
                        data.getStringExtra("INAPP_DATA_SIGNATURE"));
                listener.onIabPurchaseFinished(new BillingResult(BillingResult.OK, "Purchase successful."), purchase);
                return true;
            } catch (JSONException e) {
                response = BillingResult.ERROR;
            }
        } else if (response == BillingResult.OK) {
            response = BillingResult.ERROR;
        }
        listener.onIabPurchaseFinished(new BillingResult(response,
                response == BillingResult.USER_CANCELED ? "User canceled." : "Purchase failed."), null);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int response;
                try {
                    // Each consume runs on its own thread, so two consumes started together can
                    // report in either order.
                    response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.purchaseToken);
                } catch (RemoteException e) {
                    response = BillingResult.ERROR;
                }
                logDebug("consumePurchase " + purchase.getSku() + ": " + response);
                final BillingResult result = new BillingResult(response, response == BillingResult.OK
                        ? "Consumed " + purchase.getSku() : "Error consuming " + purchase.getSku());
                reportOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    /**
     * Checks disposed when the posted runnable runs, not when it is queued, so a result finished
     * before dispose but delivered after it is dropped.
     */
    private void reportOnMainThread(final Runnable report) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    report.run();
                }
            }
        });
    }
}
