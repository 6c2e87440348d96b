/*
 * Receives BillingAPI log lines and outgoing JSON when it runs outside Unity.
 */
package com.norneren.rtg_billing.app;

public interface LocalLogger {
    public void log(String message);
    public void error(String message);
}
