/*
 * An OkHttp interceptor that rebuilds each request with the given User-Agent before passing it
 * down the chain.
 */
package com.alvavex.fulfillmentkit.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/** Sets the User-Agent header of every request. */
public final class UserAgentInterceptor implements Interceptor {
    private final String userAgent;

    public UserAgentInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header replaces any User-Agent already set, rather than adding a second one.
        return chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build());
    }
}
