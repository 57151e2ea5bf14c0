/*
 * Store-neutral billing contract. init comes first and reports through BillingManager; price
 * lookups and purchases then answer through their listeners.
 */
package com.alvavex.svenbenny.store;

import android.app.Activity;
import android.content.Context;

import java.util.Collection;

/** A store's in-app billing, as BillingManager drives it. */
public interface BillingProvider {
    /** Connects to the store, then reports its response code to manager.onInitComplete. */
    void init(Context context, BillingReadyListener listener, BillingManager manager);

    /** Answers the prices of the SKUs that the store knows, by SKU. */
    void fetchDetails(Collection<ProductSku> skus, ProductDetailsListener listener);

    void purchase(Activity activity, ProductSku sku, PurchaseListener listener);
}
