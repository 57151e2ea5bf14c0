/*
 * Rebuilds the preview adapter from the shared product set and then reapplies the adapter's
 * current filter. It does nothing while the fragment has no adapter.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuePageHelper;

import java.util.Collections;

final class ProductSetRefresher implements Runnable {
    final ProductSetObserver observer;

    ProductSetRefresher(ProductSetObserver observer) {
        this.observer = observer;
    }

    @Override
    public final void run() {
        IssuePreviewFragment fragment = observer.fragment;
        if (fragment.adapter != null) {
            // The items are cleared under the adapter's lock, and the products are set afterwards
            // outside that lock.
            synchronized (fragment.adapter.lock) {
                fragment.adapter.items.clear();
            }
            fragment.adapter.setProducts(Collections.unmodifiableSet(IssueManager.getInstance().products.productSet));

            // Reapplying the current filter rebuilds the displayed products from the new set.
            fragment.adapter.productFilter.setFilter(IssuePageHelper.currentFilter(fragment.adapter.productFilter));
        }
    }
}
