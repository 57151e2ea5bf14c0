/*
 * Carries the product and its purchase result code in final fields. The codes are plain ints, with
 * no named constants here.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

/** A purchase ended: result 1 bought, 99 failed. */
public class ProductPurchasedEvent {
    public final ProductInfo mProduct;
    public final int mResult;

    public ProductPurchasedEvent(ProductInfo product, int result) {
        mProduct = product;
        mResult = result;
    }
}
