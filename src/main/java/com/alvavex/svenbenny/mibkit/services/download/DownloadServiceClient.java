/*
 * Binder that hands clients the service and starts downloads on its executor. It registers each
 * task under its URL so that setCallback can find it.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.os.Binder;

/** What MIBDownloadService.onBind returns. */
public class DownloadServiceClient extends Binder {
    public final MIBDownloadService service;

    DownloadServiceClient(MIBDownloadService service) {
        this.service = service;
    }

    /** Downloads the archive at url into the issue folder path, reporting to callback. */
    public void download(String url, String userAgent, String path, DownloadListener callback) {
        // The key drops the query, so "a/b.mib?t=1" is stored as "a/b.mib", and a URL without "?"
        // is used whole. A second download with the same key replaces the map entry.
        String key = url.split("\\?")[0];
        DownloadTask task = new DownloadTask(service, key, url, userAgent, path, callback);
        service.tasks.put(key, task);
        service.executor.execute(task);
    }
}
