/*
 * Turns download reports into product state. Each report finds the product by id, updates it, then
 * posts that product's registered ProductDownloadCallback to the main thread. Completion also
 * records the issue folder's name as unread in preferences and notifies the backend on the main
 * thread.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alvavex.svenbenny.mibkit.services.download.DownloadListener;
import com.alvavex.svenbenny.mibkit.services.download.DownloadTask;

import java.io.File;

/** Hears a product's download from the download service, on the download's thread. */
public final class DownloadProgressCallback implements DownloadListener {
    final IssueManager manager;
    final long productId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DownloadProgressCallback(IssueManager manager, long productId) {
        this.manager = manager;
        this.productId = productId;
    }

    @Override
    public void onProgress(long done, long total) {
        ProductInfo info = manager.products.find(productId, 0);
        info.setProgress(done, total);
        moved(info);
    }

    /** Tells the backend, and marks the issue unread until it is opened. */
    @Override
    public void onFinished(final String path, final long size) {
        manager.context.getSharedPreferences("UnreadIssues", Context.MODE_PRIVATE).edit()
                .putBoolean(new File(path).getName(), true).apply();
        // The backend call is made on the main thread, and its answer is ignored.
        mainHandler.post(() -> manager.servicePlus.service.notifyDownloadComplete(productId, (int) size, (ok, created) -> { }));
        moved(manager.products.find(productId, 0));
    }

    @Override
    public void onFailed(int reason) {
        // Only NO_SPACE shows a toast. FAILED and NO_SPACE both set the product's status, while a
        // cancel reason leaves the status alone and only refreshes listeners.
        if (reason == DownloadTask.NO_SPACE) {
            mainHandler.post(InsufficientSpaceToast.create(this));
        }
        ProductInfo info = manager.products.find(productId, 0);
        if (reason == DownloadTask.FAILED || reason == DownloadTask.NO_SPACE) {
            info.setStatus(99);
        }
        moved(info);
    }

    private void moved(ProductInfo info) {
        // Looked up by the product's download URL. With nothing registered, the product changes
        // without anyone being told.
        ProductDownloadCallback callback = manager.pendingDownloads.callbacks.get(info.downloadUrl);
        if (callback != null) {
            mainHandler.post(callback);
        }
    }
}
