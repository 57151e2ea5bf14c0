/*
 * Callback contract of DownloadTask: progress for each chunk written, then a finished or failed
 * report.
 */
package com.alvavex.svenbenny.mibkit.services.download;

/** What a DownloadTask reports, from its own thread. */
public interface DownloadListener {
    /**
     * total is the response's content length, which is -1 when the server sends none.
     */
    void onProgress(long done, long total);

    /** The archive arrived and is unpacked into path. */
    void onFinished(String path, long size);

    /** The download ended without an issue: DownloadTask.FAILED, NO_SPACE, or the reason it was cancelled with. */
    void onFailed(int reason);
}
