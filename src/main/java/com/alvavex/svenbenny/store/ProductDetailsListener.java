/*
 * Callback for product-details answers, implemented both by callers and by ProductDetailsRequest.
 */
package com.alvavex.svenbenny.store;

import java.util.Map;

public interface ProductDetailsListener {
    /** The store's response code and the prices it found, by SKU. */
    void onProductDetails(int responseCode, Map<String, String> prices);
}
