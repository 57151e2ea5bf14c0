/*
 * A message object carrying the product whose mark was seen. The field is final and is set once,
 * at construction.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

/** The product's "new" mark was seen. */
public class RemoveBadgeEvent {
    public final ProductInfo product;

    public RemoveBadgeEvent(ProductInfo product) {
        this.product = product;
    }
}
