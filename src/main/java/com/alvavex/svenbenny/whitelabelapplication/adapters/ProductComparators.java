/*
 * Supplies the ordering used for the preview pages. It keys only on the final type and id fields,
 * so a product's place does not move when its status or title changes.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

import java.util.Comparator;

public final class ProductComparators {
    private ProductComparators() {
    }

    /** Issues before subscriptions, each by id: a total order, as id and type name a product. */
    public static Comparator<ProductInfo> defaultOrder() {
        return Comparator.<ProductInfo>comparingInt(product -> product.productType).thenComparingLong(product -> product.productId);
    }
}
