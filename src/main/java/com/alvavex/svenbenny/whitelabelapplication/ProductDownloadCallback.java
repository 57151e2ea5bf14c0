/*
 * Stored in ProductAdapter.callbacks under the download URL. It removes itself once the status
 * leaves the active ones.
 */
package com.alvavex.svenbenny.whitelabelapplication;

/**
 * Run on the main thread each time a product's download moves: refreshes the product rows, and
 * leaves its adapter's callbacks once the download is over.
 */
public final class ProductDownloadCallback implements Runnable {
    final ProductAdapter adapter;
    final ProductInfo info;

    public ProductDownloadCallback(ProductAdapter adapter, ProductInfo info) {
        this.adapter = adapter;
        this.info = info;
    }

    @Override
    public void run() {
        // Statuses 2, 3 and 5 mean the download is still going; any other status ends it.
        if (info.status != 2 && info.status != 3 && info.status != 5) {
            adapter.callbacks.remove(info.downloadUrl);
        }
        IssueManager.getInstance().products.notifyChanged();
    }
}
