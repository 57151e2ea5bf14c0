package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jnlcom.FFANewHorizons.R;
import com.alvavex.svenbenny.applib.fragments.BaseWebFragment;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class MyAccountFragment extends BaseWebFragment {
    private static final String TAG = MyAccountFragment.class.getSimpleName();
    private static final String PREFS_NAME = MyAccountFragment.class.getSimpleName();
    /**
     * Group 1 captures everything after "login/", and it must hold at least one character.
     */
    static final Pattern LOGIN_URL_PATTERN = Pattern.compile("^readerapp://myaccountview/login/(.+)$");
    String savedUserAgent;

    /**
     * Appends each pair as key=value, exactly as given, and a null value becomes "key=". An empty
     * map returns url unchanged, and a null url returns null. Example: "page" plus {t=9} gives
     * "page?t=9"; "page?b=1" and "page?b=1&" give "page?b=1&t=9". Pairs follow HashMap iteration
     * order.
     */
    static String appendQueryParams(String url, Map<String, String> params) {
        if (params.isEmpty()) {
            return url;
        }

        if (url == null) {
            url = null;
        } else {
            boolean foundOne = url.contains("?");
            String separator;

            if (foundOne && !url.endsWith("&")) {
                separator = "&";
            } else if (foundOne) {
                url = url.substring(0, url.length() - 1);
                separator = "&";
            } else {
                separator = "?";
            }

            for (Map.Entry<String, String> e : params.entrySet()) {
                // On the first pair, the separator already ends in "?" or "&", so nothing is
                // added, and later pairs get "&". For example, {a=1, b=2} on "page" builds
                // "?a=1&b=2".
                if (!separator.endsWith("&") && !separator.endsWith("?")) {
                    separator += "&";
                }
                separator += e.getKey() + "=" + ((e.getValue() != null) ? e.getValue() : "");
            }
            url += separator;
        }
        return url;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setActionBarTitle(R.string.myaccount_title);
        setHasOptionsMenu(true);
        View v = inflateLayout(R.layout.myaccount_fragment, container, false);
        webView = (WebView) v.findViewById(R.id.myaccount_webview);
        loadContent();
        return v;
    }

    @Override
    protected final void loadContent() {
        super.loadContent();

        // The web view's own user agent is kept here before it is replaced, so the client can
        // restore it after each page finishes.
        savedUserAgent = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(FulfillmentService.getInstance().userAgent);

        if (config != null) {
            String myAccountUrl = config.getMyAccountViewUrl();
            Map<String, String> params = new HashMap<>();
            params.put("session_token", FulfillmentService.getInstance().sessionToken);

            // initial_launch is sent only when the config asks for it and the flag has not been
            // stored yet.
            if (config.isMyAccountViewInitialLaunch()) {
                SharedPreferences sharedPrefs = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

                if (!sharedPrefs.getBoolean("has_been_shown", false)) {
                    params.put("initial_launch", "1");
                }
            }

            webView.loadUrl(appendQueryParams(myAccountUrl, params));

            // Stored after every load that has a config, so later loads never send initial_launch
            // again.
            SharedPreferences sharedPrefs = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            sharedPrefs.edit().putBoolean("has_been_shown", true).apply();
        }
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new MyAccountWebViewClient(this);
    }
}
