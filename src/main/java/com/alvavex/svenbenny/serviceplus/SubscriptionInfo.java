/*
 * Plain data holder whose only accessor is getId; title and sku have no getters here.
 */
package com.alvavex.svenbenny.serviceplus;

/** A subscription product as the backend describes it. */
public class SubscriptionInfo {
    private long id;
    private String title;
    private String sku;

    public long getId() {
        return id;
    }
}
