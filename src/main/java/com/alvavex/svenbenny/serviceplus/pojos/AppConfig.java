/*
 * Read-only holder of the config values for the live window, the my-account view and the banners,
 * exposed through getters only. With no setters or constructor logic, a value never supplied stays
 * null or false.
 */
package com.alvavex.svenbenny.serviceplus.pojos;

import java.util.List;

/** The application config that the backend serves. */
public class AppConfig {
    private String liveWindowUrl;
    private boolean liveWindowExternalBrowserButton;
    private String myAccountViewUrl;
    private boolean myAccountViewInitialLaunch;
    private List<Banner> banners;

    public String getLiveWindowUrl() {
        return liveWindowUrl;
    }

    public boolean showLiveWindowExternalBrowserButton() {
        return liveWindowExternalBrowserButton;
    }

    public String getMyAccountViewUrl() {
        return myAccountViewUrl;
    }

    public boolean isMyAccountViewInitialLaunch() {
        return myAccountViewInitialLaunch;
    }

    public List<Banner> getBanners() {
        return banners;
    }
}
