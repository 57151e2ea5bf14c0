/*
 * Makes the preview filter's package-private code readable from other packages.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters;

public final class IssuePageHelper {
    private IssuePageHelper() {
    }

    /** The filter code that the preview's products are shown with now. */
    public static int currentFilter(IssuePreviewAdapter.ProductFilter filter) {
        return filter.code;
    }
}
