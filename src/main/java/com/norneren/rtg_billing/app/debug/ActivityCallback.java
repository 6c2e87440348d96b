/*
 * Declares the single callback a hosted fragment uses to tell its activity that the fragment's
 * view is ready.
 */
package com.norneren.rtg_billing.app.debug;

public interface ActivityCallback {
    public void fragmentReady();
}
