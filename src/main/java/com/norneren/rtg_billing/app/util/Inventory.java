package com.norneren.rtg_billing.app.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases that Google Play reports as owned.
 */
public class Inventory {

    private final List<Purchase> purchases = new ArrayList<Purchase>();

    /**
     * The list itself, not a copy, so callers may add to it and remove from it.
     */
    public List<Purchase> getAllPurchases() {
        return purchases;
    }
}
