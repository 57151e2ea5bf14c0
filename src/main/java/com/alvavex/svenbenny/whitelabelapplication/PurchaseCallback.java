/*
 * Receives how a purchase ended, for the product it was started for.
 */
package com.alvavex.svenbenny.whitelabelapplication;

public interface PurchaseCallback {
    /** 0 when the product was bought, else the failure. */
    void onResult(int result, ProductInfo product);
}
