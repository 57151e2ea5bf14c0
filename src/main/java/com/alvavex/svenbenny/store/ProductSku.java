/*
 * Immutable pairing of a store SKU string with an int product type, the unit of price lookups and
 * purchases.
 */
package com.alvavex.svenbenny.store;

/** A store SKU with the product type it sells (0 issue, 1 subscription). */
public final class ProductSku {
    public final String sku;
    public final int type;

    public ProductSku(String sku, int type) {
        this.sku = sku;
        this.type = type;
    }
}
