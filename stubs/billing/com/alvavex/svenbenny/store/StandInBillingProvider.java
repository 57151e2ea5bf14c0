/*
 * Stand-in for a store's in-app billing service, which is not rebuilt here: init answers 0 (ready),
 * the store knows no product details, and every purchase answers unpaid (response code 1). Only a
 * test's own call to answerPaid makes purchases answer paid.
 */
package com.alvavex.svenbenny.store;

import android.app.Activity;
import android.content.Context;

import java.util.Collection;
import java.util.Collections;

public abstract class StandInBillingProvider implements BillingProvider {
    private static boolean paid;

    /** For tests only: whether purchases answer paid from now on. */
    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    @Override
    public void init(Context context, BillingReadyListener listener, BillingManager manager) {
        manager.onInitComplete(0);
        if (listener != null) {
            listener.onResult(true);
        }
    }

    @Override
    public void fetchDetails(Collection<ProductSku> skus, ProductDetailsListener listener) {
        listener.onProductDetails(0, Collections.<String, String>emptyMap());
    }

    @Override
    public void purchase(Activity activity, ProductSku sku, PurchaseListener listener) {
        if (paid) {
            listener.onPurchaseResult(0, "{\"productId\":\"" + sku.sku + "\"}", "stand-in");
        } else {
            listener.onPurchaseResult(1, null, null);
        }
    }
}
