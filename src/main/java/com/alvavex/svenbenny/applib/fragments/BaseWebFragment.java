/*
 * A base fragment for web pages driven by the app config. onCreate stores the FulfillmentService
 * in the application. It takes the config at once when it is loaded, or else registers
 * configListener, which stores the config and calls loadContent once a web view exists.
 * loadContent only installs the client from createWebViewClient; subclasses override it to load
 * their page, and may override the factory to use their own client. onDestroy removes the
 * listener, so the service no longer calls back into a destroyed fragment.
 */
package com.alvavex.svenbenny.applib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jnlcom.FFANewHorizons.R;
import com.alvavex.svenbenny.applib.BaseApplication;
import com.alvavex.svenbenny.serviceplus.AppConfigListener;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;

/**
 * A screen that shows a page of the app config in a web view. Until the config has loaded, it
 * waits for it, then loads its content again. Its options menu holds the hidden externalBrowser
 * item.
 */
public class BaseWebFragment extends AppBaseFragment {
    public AppConfig config;
    public WebView webView;
    public Menu optionsMenu;
    public BaseApplication app;

    /**
     * When this fires before webView is set, only config is kept, and no page is loaded from here.
     */
    private final AppConfigListener configListener = appConfig -> {
        config = appConfig;
        if (webView != null) {
            loadContent();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        FulfillmentService service = FulfillmentService.getInstance();
        app = (BaseApplication) getActivity().getApplication();
        app.account = service;
        // A config loaded earlier is used directly, with no listener registered.
        if (service.configLoaded) {
            config = service.appConfig;
        } else {
            service.fetchConfig(configListener);
        }
    }

    @Override
    public void onDestroy() {
        FulfillmentService.getInstance().removeListener(configListener);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The inflated menu is kept in optionsMenu so its items can be reached later.
        inflater.inflate(R.menu.web_menu, menu);
        optionsMenu = menu;
    }

    protected View inflateLayout(int layoutRes, ViewGroup container, boolean attachToRoot) {
        return LayoutInflater.from(getActivity()).inflate(layoutRes, container, attachToRoot);
    }

    /** Gives the web view its client; subclasses then load their page. */
    protected void loadContent() {
        webView.setWebViewClient(createWebViewClient());
    }

    protected WebViewClient createWebViewClient() {
        return new BaseWebViewClient(this);
    }
}
