/*
 * Holds the shared state of downloads: the map of running tasks, which DownloadServiceClient fills
 * and each task empties on exit, and a cached thread pool that gives every download its own
 * thread. The static checks read only the file system, so they work without binding.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads issue archives into their folders, one task per download URL (without its query),
 * and unpacks them. An issue folder's download is partial while its archive, the folder's path
 * plus ".mib", is there.
 */
public class MIBDownloadService extends Service {
    public final Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();
    /**
     * onDestroy's shutdownNow interrupts the workers without calling cancel on their tasks.
     */
    final ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    public IBinder onBind(Intent intent) {
        return new DownloadServiceClient(this);
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    /** Sends a running download's reports to another callback. */
    public void setCallback(String url, DownloadListener callback) {
        // Looked up by the query-less URL that DownloadServiceClient used as the key. An unknown
        // or finished download is ignored.
        DownloadTask task = tasks.get(url);
        if (task != null) {
            task.callback = callback;
        }
    }

    public static boolean isDownloaded(String path) {
        // A folder counts only when export.xml is in it and its archive is gone. unpack arranges
        // this by deleting the archive after the last entry.
        return path != null && new File(path, "export.xml").isFile() && !isPartiallyDownloaded(path);
    }

    public static boolean isPartiallyDownloaded(String path) {
        return path != null && new File(path + ".mib").isFile();
    }
}
