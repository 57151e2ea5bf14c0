/*
 * Loads the live window URL from the config into a web view. When the config allows it, the
 * fragment reveals an external browser menu item that opens the same URL with an ACTION_VIEW
 * intent. Both onCreateOptionsMenu and loadContent reveal the item, so it appears whichever of
 * them runs once a config and a menu are both present.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jnlcom.FFANewHorizons.R;
import com.alvavex.svenbenny.applib.fragments.BaseWebFragment;

public final class LiveFragment extends BaseWebFragment {
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (config != null && config.showLiveWindowExternalBrowserButton()) {
            MenuItem item = menu.findItem(R.id.externalBrowser);
            if (item != null) {
                item.setVisible(true);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;

        // The click counts as handled even without a config, in which case nothing is opened.
        if (item.getItemId() == R.id.externalBrowser) {
            if (config != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.getLiveWindowUrl()));
                getActivity().startActivity(intent);
            }
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setActionBarTitle(R.string.live_title);
        View v = inflateLayout(R.layout.live_fragment, container, false);
        webView = (WebView) v.findViewById(R.id.live_webview);
        // Called only after webView is assigned, since loadContent loads the URL into it.
        loadContent();
        return v;
    }

    @Override
    protected void loadContent() {
        super.loadContent();
        if (config != null) {
            // The menu may be null if it has not been created yet, and then onCreateOptionsMenu
            // reveals the item instead.
            if (optionsMenu != null && config.showLiveWindowExternalBrowserButton()) {
                MenuItem item = optionsMenu.findItem(R.id.externalBrowser);
                if (item != null) {
                    item.setVisible(true);
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            }

            webView.loadUrl(config.getLiveWindowUrl());
        }
    }
}
