package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.webkit.WebView;

import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent;
import com.alvavex.svenbenny.applib.fragments.BaseWebViewClient;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import de.greenrobot.event.EventBus;

public final class MyAccountWebViewClient extends BaseWebViewClient {
    final MyAccountFragment fragment;

    protected MyAccountWebViewClient(MyAccountFragment fragment) {
        super(fragment);
        this.fragment = fragment;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        boolean result;
        // Matched on the prefix first and then on the full pattern. With no config, or nothing
        // after "login/", it returns false and leaves the URL to the web view.
        if (url.startsWith("readerapp://myaccountview/login/")) {
            if (fragment.config == null) {
                result = false;
            } else {
                Matcher matcher = MyAccountFragment.LOGIN_URL_PATTERN.matcher(url);
                if (!matcher.matches()) {
                    result = false;
                } else {
                    String sessionToken = matcher.group(1);

                    Map<String, String> params = new HashMap<>();
                    params.put("session_token", sessionToken);

                    // The service user agent is set before the load, and onPageFinished puts the
                    // saved one back.
                    fragment.webView.getSettings().setUserAgentString(FulfillmentService.getInstance().userAgent);

                    String accountUrl = fragment.config.getMyAccountViewUrl();
                    fragment.webView.loadUrl(MyAccountFragment.appendQueryParams(accountUrl, params));

                    fragment.app.account.setSessionToken(sessionToken);
                    // Resetting and stopping listening go together, and IssuesFragment.onResume
                    // switches listening back on.
                    IssueManager.getInstance().reset();
                    IssueManager.getInstance().setListening(false);

                    EventBus.getDefault().post(new SwitchFragmentEvent(WhiteLabelActivity.FRAGMENT_AFTER_ACCOUNT_CHANGE));
                    result = true;
                }
            }
        } else {
            // Logout never sets the result itself. After its side effects, the URL falls through
            // to the close check and then to the base client.
            if (url.startsWith("readerapp://myaccountview/logout")) {
                fragment.app.account.setSessionToken(null);

                for (final ProductInfo pi : IssueManager.getInstance().products) {
                    // Only products of type 0 in subscription state 1 are changed, and they are
                    // set to state 0.
                    if (pi.productType == 0 && pi.subscriptionState == 1)
                        pi.setSubscriptionState(0);
                }

                IssueManager.getInstance().reset();
                IssueManager.getInstance().setListening(false);

                fragment.webView.getSettings().setUserAgentString(FulfillmentService.getInstance().userAgent);

                EventBus.getDefault().post(new SwitchFragmentEvent(WhiteLabelActivity.FRAGMENT_AFTER_ACCOUNT_CHANGE));
            }

            if (url.startsWith("readerapp://myaccountview/close")) {

                EventBus.getDefault().post(new SwitchFragmentEvent(WhiteLabelActivity.FRAGMENT_AFTER_CLOSE));
                result = true;
            } else {
                result = super.shouldOverrideUrlLoading(view, url);
            }
        }
        return result;
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
        // Restores the user agent that MyAccountFragment saved before it replaced it.
        fragment.webView.getSettings().setUserAgentString(fragment.savedUserAgent);
    }
}
