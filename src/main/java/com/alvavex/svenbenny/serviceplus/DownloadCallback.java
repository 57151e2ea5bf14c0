/*
 * Callback receiving the outcome of telling the backend that a download finished.
 */
package com.alvavex.svenbenny.serviceplus;

public interface DownloadCallback {
    /** Flags of the answer to a download-complete notice: status 200, status 201. */
    void onDownloadCallback(boolean ok, boolean created);
}
