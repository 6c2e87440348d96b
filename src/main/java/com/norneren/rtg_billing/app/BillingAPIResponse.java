/*
 * Result record that BillingAPI serializes to JSON for Unity; the field names become JSON keys.
 */
package com.norneren.rtg_billing.app;

import com.norneren.rtg_billing.app.util.Purchase;

import java.util.List;

public class BillingAPIResponse {
    public boolean success;
    public int resultCode;
    public String debugDescription;
    public Purchase purchaseResult;
    public List<Purchase> inventory;
}
