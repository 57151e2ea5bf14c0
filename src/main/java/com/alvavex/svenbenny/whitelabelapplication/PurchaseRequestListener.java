/*
 * Maps the store's response code to a purchase result through BillingLifecycleManager, and results
 * other than 1 go straight to the callback on the calling thread. For result 1, the check runs on
 * IssueManager's executor and its outcome is posted to the main looper. So the
 * ProductPurchasedEvent and the callback for that path always arrive on the main thread.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.os.Handler;
import android.os.Looper;

import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.store.PurchaseListener;
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent;

import de.greenrobot.event.EventBus;

/**
 * The store's answer to a purchase. A paid purchase is verified by the backend where the store is
 * Google, off the main thread, then told on the bus and to the callback (0); anything else reaches
 * the callback as its purchase result.
 */
public final class PurchaseRequestListener implements PurchaseListener {
    final BillingLifecycleManager billing;
    final ProductInfo product;
    final PurchaseCallback callback;

    public PurchaseRequestListener(BillingLifecycleManager billing, ProductInfo product, PurchaseCallback callback) {
        this.billing = billing;
        this.product = product;
        this.callback = callback;
    }

    @Override
    public void onPurchaseResult(int responseCode, final String receipt, final String signature) {
        int result = billing.toPurchaseResult(responseCode);
        if (result != 1) {
            callback.onResult(result, product);
            return;
        }
        // Created on the calling thread but tied to the main looper, so it works whatever thread
        // the store calls back on.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        IssueManager.getInstance().executor.execute(() -> {
            // Store types other than 2 skip the check and count as verified. Subscriptions (type
            // 1) are checked as subs, and everything else as inapp.
            final boolean verified = billing.storeType != 2 || FulfillmentService.getInstance()
                    .verifyGooglePurchase(product.productType == 1 ? "subs" : "inapp", receipt, signature);
            mainHandler.post(() -> {
                if (verified) {
                    EventBus.getDefault().post(new ProductPurchasedEvent(product, 1));
                    callback.onResult(0, product);
                } else {
                    // 99 marks a purchase the store accepted but the check rejected. No purchased
                    // event is posted in that case.
                    callback.onResult(99, product);
                }
            });
        });
    }
}
