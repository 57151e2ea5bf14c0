/*
 * Read-only view of a session's library held in private fields, with accessors that unwrap the
 * expired-products map and the nested featured item. Issue fields are public and read directly,
 * while Featured stays package-private behind three accessors.
 */
package com.alvavex.svenbenny.serviceplus.pojos;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the backend holds for a session: every available issue by id, the ids the user is entitled
 * to, the expired products with their expiry dates, and the featured content.
 */
public class Library {
    private Map<Long, Issue> availableIssues;
    private List<Long> entitlements;
    private Map<Long, String> expiredProducts;
    private Featured featuredContent;

    /** One available product. */
    public static class Issue {
        public String title;
        public String sku;
        public String type;
        public int version;
        public String downloadUrl;
    }

    static class Featured {
        long id;
        String type;
    }

    public Map<Long, Issue> getAvailableIssues() {
        return availableIssues;
    }

    public List<Long> getEntitlements() {
        return entitlements;
    }

    /** The ids of the expired products, or null when the backend lists none. */
    public Set<Long> getExpiredProducts() {
        // Returns the map's live key set, which reflects the map rather than a copy of it.
        return expiredProducts == null ? null : expiredProducts.keySet();
    }

    public String getExpiredProductExpiryDate(long id) {
        // Call only when getExpiredProducts is not null. An id missing from the map gives null.
        return expiredProducts.get(id);
    }

    public boolean hasFeaturedContent() {
        return featuredContent != null;
    }

    /**
     * Call only when hasFeaturedContent is true; featuredContent is null otherwise.
     */
    public long getFeaturedContentId() {
        return featuredContent.id;
    }

    public String getFeaturedContentType() {
        return featuredContent.type;
    }
}
