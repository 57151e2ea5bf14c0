/*
 * Binder carrying a reference to the FulfillmentService instance, so a client bound in the same
 * process can call the service directly.
 */
package com.alvavex.svenbenny.serviceplus;

import android.os.Binder;

/** What FulfillmentService.onBind returns: a handle on the running service. */
public final class ServiceBinder extends Binder {
    public final FulfillmentService service;

    ServiceBinder(FulfillmentService service) {
        this.service = service;
    }
}
