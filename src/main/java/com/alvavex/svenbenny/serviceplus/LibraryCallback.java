/*
 * Callback for a library fetch: onLibrary must be implemented, while the error and finish handlers
 * default to doing nothing.
 */
package com.alvavex.svenbenny.serviceplus;

import com.alvavex.svenbenny.serviceplus.pojos.Library;

public interface LibraryCallback {
    void onLibrary(Library library);

    default void onError(String result) {
    }

    default void onFinished() {
    }
}
