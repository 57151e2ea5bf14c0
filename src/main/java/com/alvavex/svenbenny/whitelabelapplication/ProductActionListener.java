/*
 * Base for click listeners that need the product and the view it was clicked in. Subclasses
 * implement onClick and read both fields, which never change after construction.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.view.View;

/** A click on one of a product's actions, in the view that shows the product. */
public abstract class ProductActionListener implements View.OnClickListener {
    final ProductInfo product;
    final View view;

    protected ProductActionListener(ProductInfo product, View view) {
        this.product = product;
        this.view = view;
    }
}
