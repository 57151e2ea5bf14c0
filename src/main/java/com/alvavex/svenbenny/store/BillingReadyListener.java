/*
 * Callback receiving whether billing is ready, which BillingManager.checkReady reports
 * synchronously.
 */
package com.alvavex.svenbenny.store;

public interface BillingReadyListener {
    void onResult(boolean ready);
}
