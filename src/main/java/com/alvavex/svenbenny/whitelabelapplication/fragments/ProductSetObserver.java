/*
 * Whatever thread reports a change, the refresh of the fragment is posted to the main looper as a
 * ProductSetRefresher, where views may be touched.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;

/** Refreshes the preview's products, on the main thread, when IssueManager's products change. */
final class ProductSetObserver extends DataSetObserver {
    final IssuePreviewFragment fragment;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    ProductSetObserver(IssuePreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged() {
        // A new refresher is posted for each change, so two quick changes run two refreshes, in
        // order.
        mainHandler.post(new ProductSetRefresher(this));
    }
}
