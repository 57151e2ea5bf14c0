/*
 * A WebViewClient base that keeps its fragment, so subclasses can reach its config, web view and
 * menu.
 */
package com.alvavex.svenbenny.applib.fragments;

import android.webkit.WebViewClient;

/** The client of a BaseWebFragment's web view. */
public class BaseWebViewClient extends WebViewClient {
    protected final BaseWebFragment baseFragment;

    protected BaseWebViewClient(BaseWebFragment fragment) {
        this.baseFragment = fragment;
    }
}
