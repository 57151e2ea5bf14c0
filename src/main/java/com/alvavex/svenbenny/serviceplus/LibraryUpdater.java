/*
 * Stores each library passed to onLibrary in the given service's library field, replacing the one
 * held before.
 */
package com.alvavex.svenbenny.serviceplus;

import com.alvavex.svenbenny.serviceplus.pojos.Library;

public final class LibraryUpdater implements LibraryCallback {

    final FulfillmentService service;

    public LibraryUpdater(FulfillmentService service) {
        this.service = service;
    }

    @Override
    public final void onLibrary(Library library) {
        this.service.library = library;
    }
}
