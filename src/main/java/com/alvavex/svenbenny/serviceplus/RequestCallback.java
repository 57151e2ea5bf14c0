/*
 * Callback told that a backend request has ended; SubscriptionsCallback routes both of its answers
 * here.
 */
package com.alvavex.svenbenny.serviceplus;

public interface RequestCallback {
    void onFinished();
}
