/*
 * Callback that receives the application config once it has been obtained.
 */
package com.alvavex.svenbenny.serviceplus;

import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;

public interface AppConfigListener {
    void onConfig(AppConfig config);
}
