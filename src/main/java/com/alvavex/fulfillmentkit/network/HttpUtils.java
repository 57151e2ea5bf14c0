/*
 * Static helpers for the OkHttp client: one removes cached responses by URL pattern, and one joins
 * ids into a single query value.
 */
package com.alvavex.fulfillmentkit.network;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cache;

public final class HttpUtils {
    private HttpUtils() {
    }

    /**
     * Drops the cached responses whose whole URL matches the given regular expression.
     */
    public static void clearCache(Cache cache, String urlPattern) {
        try {
            for (Iterator<String> urls = cache.urls(); urls.hasNext(); ) {
                // String.matches needs the whole URL to match, so a pattern for one path needs .*
                // around it. Removing through the iterator evicts that entry from the cache.
                if (urls.next().matches(urlPattern)) {
                    urls.remove();
                }
            }
        } catch (IOException e) {
            // A failing cache read is only logged. Entries that were already removed stay removed.
            Log.w("HttpUtils", "Unable to clear the cache", e);
        }
    }

    /** Joins ids with commas: [1, 2, 3] gives "1,2,3". */
    public static String joinIds(List<Long> ids) {
        return TextUtils.join(",", ids);
    }
}
