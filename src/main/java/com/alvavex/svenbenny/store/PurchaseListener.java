/*
 * Callback for a finished purchase attempt, whatever the store answered.
 */
package com.alvavex.svenbenny.store;

public interface PurchaseListener {
    /** The store's response code (0: paid) with the purchase's receipt and its signature. */
    void onPurchaseResult(int responseCode, String receipt, String signature);
}
