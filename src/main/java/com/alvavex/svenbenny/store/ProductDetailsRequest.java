/*
 * Wraps one details call so that it can mark itself current, forward the provider's answer to the
 * caller's listener, and then start the next queued request.
 */
package com.alvavex.svenbenny.store;

import java.util.Collection;
import java.util.Map;

/** One product details call: it runs as the current request, and its end starts the next queued one. */
public final class ProductDetailsRequest implements Runnable, ProductDetailsListener {
    final BillingManager manager;
    final Collection<ProductSku> skus;
    final ProductDetailsListener listener;

    public ProductDetailsRequest(BillingManager manager, Collection<ProductSku> skus, ProductDetailsListener listener) {
        this.manager = manager;
        this.skus = skus;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Passes itself to the provider, so the answer arrives through onProductDetails below.
        // BillingManager.provider must be set, or this throws NullPointerException.
        BillingManager.currentRequest = this;
        BillingManager.provider.fetchDetails(skus, this);
    }

    @Override
    public void onProductDetails(int responseCode, Map<String, String> prices) {
        // Cleared before the listener runs, so currentRequest is already null while the caller
        // handles the answer.
        BillingManager.currentRequest = null;
        listener.onProductDetails(responseCode, prices);
        ProductDetailsRequest next = manager.requestQueue.poll();
        if (next != null) {
            next.run();
        }
    }
}
