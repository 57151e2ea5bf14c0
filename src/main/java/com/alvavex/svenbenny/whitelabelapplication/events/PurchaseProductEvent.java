/*
 * A message object whose only payload is the product, held in a final field for its receivers.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

/** Buys the product. */
public class PurchaseProductEvent {
    public final ProductInfo mProduct;

    public PurchaseProductEvent(ProductInfo product) {
        mProduct = product;
    }
}
