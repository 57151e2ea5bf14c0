/*
 * Receives the store's product details for a batch of products. Each product whose sku has an
 * entry in the price map takes that price. The same products then go to the PurchaseResultCallback
 * with the response code unchanged.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import com.alvavex.svenbenny.store.ProductDetailsListener;
import com.alvavex.svenbenny.store.ProductSku;

import java.util.Collection;
import java.util.Map;

/** Gives the prices found to their products, then hands the products to the callback. */
public final class ProductDetailsCallback implements ProductDetailsListener {
    final BillingLifecycleManager manager;
    final PurchaseResultCallback callback;
    final Collection<ProductInfo> products;
    final Collection<ProductSku> skus;

    public ProductDetailsCallback(BillingLifecycleManager manager, PurchaseResultCallback callback,
                                  Collection<ProductInfo> products, Collection<ProductSku> skus) {
        this.manager = manager;
        this.callback = callback;
        this.products = products;
        this.skus = skus;
    }

    @Override
    public void onProductDetails(int responseCode, Map<String, String> prices) {
        for (ProductInfo product : products) {
            // Products without an entry keep any earlier price, so a partial answer does not blank
            // their buy labels.
            if (prices.containsKey(product.sku)) {
                product.price = prices.get(product.sku);
            }
        }
        callback.onResult(responseCode, products);
    }
}
