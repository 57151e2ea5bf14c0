/*
 * An immutable event with the response code that a store provider's init ended with.
 */
package com.alvavex.svenbenny.billing.events;

/** A store provider's init ended with this response code (0: ready). */
public class BillingManagerInitCompleteEvent {
    public final int mResponscode;

    public BillingManagerInitCompleteEvent(int responseCode) {
        mResponscode = responseCode;
    }
}
