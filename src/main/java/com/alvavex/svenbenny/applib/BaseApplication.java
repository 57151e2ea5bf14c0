/*
 * The Application subclass. BaseWebFragment fills its public account field with the
 * FulfillmentService instance.
 */
package com.alvavex.svenbenny.applib;

import android.app.Application;

import com.alvavex.svenbenny.serviceplus.FulfillmentService;

/** The app. Its account, where the account page stores the session token, is the running FulfillmentService. */
public class BaseApplication extends Application {
    public FulfillmentService account;
}
