/*
 * Receives the outcome of a product details query with the products asked about, which may now
 * carry prices.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import java.util.Collection;

public interface PurchaseResultCallback {
    /** The store's response code (99: billing not ready) with the products asked about. */
    void onResult(int result, Collection<ProductInfo> products);
}
