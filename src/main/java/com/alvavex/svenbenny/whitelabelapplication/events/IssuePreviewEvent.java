/*
 * Both values sit in final fields and are set once, so a receiver can't change a posted event.
 * mOnlyThisProduct set to true is the alone case.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

/** Opens the preview on the product, among its tab's products or alone. */
public class IssuePreviewEvent {
    public final ProductInfo mProduct;
    public final boolean mOnlyThisProduct;

    public IssuePreviewEvent(ProductInfo product, boolean onlyThisProduct) {
        mProduct = product;
        mOnlyThisProduct = onlyThisProduct;
    }
}
