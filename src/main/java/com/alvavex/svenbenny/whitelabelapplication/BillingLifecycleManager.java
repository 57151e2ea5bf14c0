package com.alvavex.svenbenny.whitelabelapplication;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.jnlcom.FFANewHorizons.R;
import com.alvavex.svenbenny.amazon.AmazonBillingProvider;
import com.alvavex.svenbenny.billing.events.BillingManagerInitCompleteEvent;
import com.alvavex.svenbenny.google.GoogleBillingProvider;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.LibraryUpdater;
import com.alvavex.svenbenny.store.BillingManager;
import com.alvavex.svenbenny.store.BillingReadyListener;
import com.alvavex.svenbenny.store.ProductDetailsRequest;
import com.alvavex.svenbenny.store.ProductSku;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Sets up the store provider when a WhiteLabelActivity starts and tears billing down when that
 * activity is finally destroyed. It is a singleton.
 */
public class BillingLifecycleManager implements Application.ActivityLifecycleCallbacks {
    static final String tag = BillingLifecycleManager.class.getSimpleName();

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile BillingLifecycleManager instance;

    int storeType;
    Activity activity;
    /**
     * Taken from BillingManager.instance when the singleton is constructed.
     */
    static BillingManager billingManager;
    private boolean billingReady;

    /**
     * Maps a store response code to a purchase result.
     * @param responseCode store response code
     * @return purchase result, or -1 for unknown codes
     */
    int toPurchaseResult(int responseCode) {
        int result;
        // For example, 0→1, 3→5, 4→2, 5→3, 6→4 and 1001→6. Any other code, including 1 and 2,
        // gives -1.
        switch (responseCode) {
            case 0:
                result = 1;
                break;
            case 3:
                result = 5;
                break;
            case 4:
                result = 2;
                break;
            case 5:
                result = 3;
                break;
            case 6:
                result = 4;
                break;
            case 1001:
                result = 6;
                break;
            default:
                result = -1;
                break;
        }
        return result;
    }

    /**
     * Requests product details now, or queues the request while another one is running.
     * @param callback callback holding the SKUs to fetch
     */
    void requestProductDetails(ProductDetailsCallback callback) {
        BillingManager manager = billingManager;
        Collection<ProductSku> skus = callback.skus;
        // While billing is disabled, the request is dropped and the callback is never called.
        if (BillingManager.enabled) {
            // Only one request runs at a time; while another is current, this one is queued as a
            // ProductDetailsRequest.
            if (BillingManager.currentRequest == null) {
                manager.fetchDetails(skus, callback);
            } else {
                BillingManager.log(BillingManager.TAG, "Adding product details call to queue");
                manager.requestQueue.add(new ProductDetailsRequest(manager, skus, callback));
            }
        }
    }

    /**
     * Called as soon as the system knows about the new activity; this means the system has allocated state for it, but it has not yet been initialized like its layout.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override
    public void onActivityStarted(Activity activity) {
        // Only WhiteLabelActivity instances matter; other activities are ignored.
        if (activity instanceof WhiteLabelActivity) {
            // Setup runs only while billing is not ready, but every start still records the
            // activity below.
            if (!isBillingReady()) {
                // Specifies the store in use
                int storeType;
                // The Amazon flag is checked first, so it wins if both store flags are true.
                if (activity.getResources().getBoolean(R.bool.store_amazon)) {
                    storeType = 1;
                } else if (activity.getResources().getBoolean(R.bool.store_google)) {
                    storeType = 2;
                } else {
                    storeType = 0;
                }
                Context context=activity.getApplicationContext();
                // The check is needed because greenrobot EventBus throws when the same subscriber
                // registers twice.
                if (!EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().register(this);
                }
                // BillingLifecycleManager 상태 설정
                this.storeType=storeType;
                BillingManager manager = billingManager;
                int providerType;
                if (storeType == 1) {
                    providerType = 1;
                } else if (storeType == 2) {
                    providerType = 2;
                } else {
                    providerType = 0;
                }
                // A provider is created only once. With neither store flag set, billing is
                // disabled and no provider is initialised.
                if (BillingManager.provider == null) {
                    if (providerType == 0) {
                        BillingManager.enabled = false;
                    } else if (providerType == 1) {
                        BillingManager.provider = new AmazonBillingProvider();
                    } else if (providerType == 2) {
                        // The Google provider gets the license key before it is constructed.
                        GoogleBillingProvider.licenseKey = BillingManager.licenseKey;
                        BillingManager.provider = new GoogleBillingProvider();
                    }
                    if (BillingManager.provider != null) {
                        BillingManager.provider.init(context, null, manager);
                    }
                }
            }
            // IssueManager passes this activity to BillingManager.purchase.
            this.activity= activity;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) { }
    @Override
    public void onActivityPaused(Activity activity) { }
    @Override
    public void onActivityStopped(Activity activity) { }
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    /**
     * Called before an activity is destroyed, so we perform all clean up here.
     * @param activity
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity instanceof WhiteLabelActivity) {
            // Configuration changes skip teardown; only a real destroy unregisters, clears
            // readiness and disposes billing.
            if (!activity.isChangingConfigurations()) {
                EventBus.getDefault().unregister(this);
                billingReady = false;
                if (billingManager != null) {
                    BillingManager.dispose();
                }
                // After this call, no lifecycle callbacks reach this instance unless it is
                // registered again.
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
        }
    }

    /**
     * Gets the store name String for the given store type
     * @param storeType store type: 1 for Amazon, 2 for Google
     * @return human-friendly string name
     */
    public static String getStoreName(int storeType) {
        // Store types other than 1 and 2 give an empty string.
        switch (storeType) {
            case 1: return "amazon";
            case 2: return "google";
        }
        return "";
    }

    private BillingLifecycleManager() {
        billingManager=BillingManager.instance;
    }

    public static BillingLifecycleManager getInstance() {
        if (instance == null) {
            synchronized (BillingLifecycleManager.class) {
                if (null == instance) {
                    instance = new BillingLifecycleManager();
                }
            }
        }
        return instance;
    }

    public final boolean isBillingReady() {
        // Both the flag set by the init event and BillingManager itself must report ready.
        return billingReady && BillingManager.isReady();
    }

    /**
     * Event subscriber: BillingManagerInitCompleteEvent를 처리한다.
     *
     * @param event The event to subscribe
     */
    public void onEvent(BillingManagerInitCompleteEvent event) {
        // Only response code 0 counts as ready, and a later event can set it back to false.
        billingReady=(event.mResponscode==0);
    }

    /**
     * Starts a series of in-app billing operations to fetch the details for a collection of
     * ProductInfos. The results of the operations will be propagated to the callback provided.
     * @param products Collection of ProductInfo
     * @param callback Callback with product fetch results
     */
    public final void fetchProductDetails(final Collection<ProductInfo> products, final PurchaseResultCallback callback) {
        // When billing is not ready, the callback gets 99 and null immediately.
        if (!isBillingReady()) {
            callback.onResult(99, null);
            return;
        }
        final List<ProductSku> productSkus=new ArrayList<>();
        for (final ProductInfo product : products) {
            final String sku=product.sku;
            // Products with a null or empty SKU are left out of the request. The callback still
            // receives the full products collection.
            if (!TextUtils.isEmpty(sku)) {
                final ProductSku productSku=new ProductSku(sku,product.productType);
                productSkus.add(productSku);
            }
        }
        billingManager.fetchDetails(productSkus,new ProductDetailsCallback(this,callback,products,productSkus));
    }

    /**
     * Asks the billing manager and, on a positive result, reloads the fulfillment library.
     */
    public final void syncFulfillment() {
        // Returns silently when billing is not ready.
        if (!isBillingReady()) {
            return;
        }
        BillingManager.checkReady(
            new BillingReadyListener() {
                @Override
                public void onResult(boolean ready) {
                    // The library is fetched again only when the check reports ready.
                    if (ready) {
                        FulfillmentService service = FulfillmentService.getInstance();
                        service.fetchLibrary(new LibraryUpdater(service), false);
                    }
                }
            });
    }
}
