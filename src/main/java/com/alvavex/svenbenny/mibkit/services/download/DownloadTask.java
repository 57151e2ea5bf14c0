/*
 * Runs one download on an executor thread. It streams the HTTP body into the archive file with
 * progress reports, unpacks the archive into the issue folder while posting DecompressEvents, then
 * reports the outcome to the callback. cancel may come from any thread; it sets volatile fields
 * that both copy loops check, and it can disconnect the live connection. On every exit run drops
 * the task from the service's map, and a cancelled task also deletes its archive and folder before
 * reporting its reason.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.os.StatFs;

import com.alvavex.svenbenny.mibkit.events.DecompressEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import de.greenrobot.event.EventBus;

/** Fetches one issue archive to its folder's path plus ".mib", then unpacks it into the folder. */
public class DownloadTask implements Runnable {
    public static final int FAILED = 1;
    public static final int NO_SPACE = 2;

    final MIBDownloadService service;
    final String key;
    final String url;
    final String userAgent;
    final String path;
    /**
     * Volatile because MIBDownloadService.setCallback can swap it from another thread
     * mid-download.
     */
    volatile DownloadListener callback;
    private volatile boolean cancelled;
    /**
     * Written before the volatile cancelled flag, so a thread that sees the flag also sees this
     * reason.
     */
    private volatile int reason;
    private volatile HttpURLConnection connection;

    DownloadTask(MIBDownloadService service, String key, String url, String userAgent, String path, DownloadListener callback) {
        this.service = service;
        this.key = key;
        this.url = url;
        this.userAgent = userAgent;
        this.path = path;
        this.callback = callback;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Stops the download or its unpacking, breaking off its connection if it may; the archive and
     * the issue folder go, and its callback hears reason as the failure.
     */
    public void cancel(boolean mayInterrupt, int reason) {
        this.reason = reason;
        cancelled = true;
        // Read once into a local, so the null check and the disconnect see the same connection.
        HttpURLConnection running = connection;
        if (mayInterrupt && running != null) {
            running.disconnect();
        }
    }

    @Override
    public void run() {
        File archive = new File(path + ".mib");
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            long total = connection.getContentLengthLong();
            archive.getParentFile().mkdirs();
            // The content length is compared with the free space where the archive will go. An
            // unknown length of -1 always passes.
            if (total > new StatFs(archive.getParent()).getAvailableBytes()) {
                callback.onFailed(NO_SPACE);
                return;
            }
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(archive)) {
                byte[] buffer = new byte[8192];
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    callback.onProgress(done, total);
                }
            }
            // A cancel during the copy skips unpacking, and a cancel during unpacking suppresses
            // onFinished, leaving the report to the finally block.
            if (!cancelled) {
                unpack(archive);
            }
            if (!cancelled) {
                callback.onFinished(path, done);
            }
        } catch (IOException e) {
            // A failure after a cancel, such as one caused by the disconnect, is not reported as
            // FAILED; finally reports the cancel reason instead.
            if (!cancelled) {
                callback.onFailed(FAILED);
            }
        } finally {
            service.tasks.remove(key);
            if (cancelled) {
                archive.delete();
                // Removing the folder also removes entries already unpacked, so neither a partial
                // nor a complete issue is left.
                FileUtils.deleteQuietly(new File(path));
                callback.onFailed(reason);
            }
        }
    }

    /**
     * Unpacks the archive into the issue folder, telling the bus how far it is, then deletes it. A
     * cancel stops it between entries.
     */
    private void unpack(File archive) throws IOException {
        DecompressEvent event = new DecompressEvent();
        event.mMIBPath = archive.getAbsolutePath();
        event.mDecompressPath = path;
        try (ZipFile zip = new ZipFile(archive)) {
            event.mNumOfEntries = zip.size();
            event.isStarted = true;
            EventBus.getDefault().post(event);
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); !cancelled && entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                File file = new File(path, entry.getName());
                file.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
                    IOUtils.copy(in, out);
                }
                // Each post gets a fresh copy, so a subscriber that kept an earlier event does not
                // see it change. copy drops the flags, which are set again here.
                event = copy(event);
                event.isStarted = false;
                event.mProgress++;
                EventBus.getDefault().post(event);
            }
            // On cancel the archive stays for run's finally block, which deletes it together with
            // the folder.
            if (cancelled) {
                return;
            }
            // The issue is complete once its archive is gone (MIBDownloadService.isDownloaded).
            archive.delete();
            event = copy(event);
            event.isDone = true;
            event.result = true;
            EventBus.getDefault().post(event);
        } catch (IOException e) {
            if (!cancelled) {
                event = copy(event);
                event.isStarted = false;
                event.isDone = true;
                EventBus.getDefault().post(event);
            }
            throw e;
        }
    }

    /**
     * Carries the paths, entry count and progress only; isStarted, isDone and result keep a new
     * event's initial values.
     */
    private static DecompressEvent copy(DecompressEvent from) {
        DecompressEvent event = new DecompressEvent();
        event.mMIBPath = from.mMIBPath;
        event.mDecompressPath = from.mDecompressPath;
        event.mNumOfEntries = from.mNumOfEntries;
        event.mProgress = from.mProgress;
        return event;
    }
}
