/*
 * Abstract callback whose two result hooks both call onFinished. An override that does not call
 * super also skips that call.
 */
package com.alvavex.svenbenny.serviceplus;

import java.util.List;

/** Both answers of a subscriptions fetch end with onFinished. */
public abstract class SubscriptionsCallback implements RequestCallback {
    public void onNoSubscriptions() {
        onFinished();
    }

    public void onSubscriptionsLoaded(List<SubscriptionInfo> subscriptions) {
        onFinished();
    }
}
