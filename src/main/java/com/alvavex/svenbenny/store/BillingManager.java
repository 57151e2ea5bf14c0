/*
 * Keeps billing state in static fields shared by the whole app, plus one instance that owns the
 * queue of waiting product-details calls. A provider's init reports back through onInitComplete,
 * which sets the ready flag and posts an event. isReady needs both that success and a provider.
 * purchase and product-details requests need a provider to be set, and dispose resets everything
 * so that init can run again.
 */
package com.alvavex.svenbenny.store;

import android.app.Activity;
import android.util.Log;

import com.alvavex.svenbenny.billing.events.BillingManagerInitCompleteEvent;

import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import de.greenrobot.event.EventBus;

/** The app's single billing manager over the store provider in use. */
public final class BillingManager {
    public static final String TAG = BillingManager.class.getSimpleName();
    public static final BillingManager instance = new BillingManager();

    /** False when the build names no store. */
    public static boolean enabled = true;
    public static BillingProvider provider;
    public static String licenseKey;
    /** The product details call running now, or null. */
    public static ProductDetailsRequest currentRequest;
    private static boolean ready;

    /** Product details calls waiting for the current one to end. */
    public final Queue<ProductDetailsRequest> requestQueue = new ConcurrentLinkedQueue<>();

    private BillingManager() {
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    /** The provider's init ended: ready on response code 0, and told on the bus. */
    public void onInitComplete(int responseCode) {
        // Any non-zero code leaves billing not ready, even after an earlier init had succeeded.
        ready = responseCode == 0;
        EventBus.getDefault().post(new BillingManagerInitCompleteEvent(responseCode));
    }

    public static boolean isReady() {
        return provider != null && ready;
    }

    public static void checkReady(BillingReadyListener listener) {
        listener.onResult(isReady());
    }

    public void fetchDetails(Collection<ProductSku> skus, ProductDetailsListener listener) {
        // Runs the request at once instead of queueing it. Requests in requestQueue start only
        // when a running request ends.
        new ProductDetailsRequest(this, skus, listener).run();
    }

    public static void purchase(Activity activity, ProductSku sku, PurchaseListener listener) {
        provider.purchase(activity, sku, listener);
    }

    /** Drops the provider and every pending call; the next start sets billing up again. */
    public static void dispose() {
        provider = null;
        ready = false;
        currentRequest = null;
        instance.requestQueue.clear();
    }
}
