/*
 * Runs before each product click's own work. If the product still carries its "new" mark in the
 * Badge New preferences, it posts a RemoveBadgeEvent on the default event bus.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Context;
import android.view.View;

import com.alvavex.svenbenny.whitelabelapplication.events.RemoveBadgeEvent;

import de.greenrobot.event.EventBus;

/** The step that every click on a product takes first. */
public final class ProductActions {
    private ProductActions() {
    }

    /** Drops the product's "new" mark, if it has one. */
    public static void onAction(ProductInfo product, View view) {
        // A null product does nothing. The key is the product id as text, and a missing key counts
        // as no mark.
        if (product != null && view.getContext().getSharedPreferences("Badge New", Context.MODE_PRIVATE)
                .getBoolean(String.valueOf(product.productId), false)) {
            EventBus.getDefault().post(new RemoveBadgeEvent(product));
        }
    }
}
