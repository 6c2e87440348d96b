/*
 * Holds a public key and a purchase authorization URL as plain fields.
 */
package com.norneren.rtg_billing.app;

public class BillingConfig {
    public String publicKey;
    public String purchaseAuthURL;
}
