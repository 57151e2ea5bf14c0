/*
 * Stand-in for Google Play billing, which is not rebuilt here: see StandInBillingProvider.
 */
package com.alvavex.svenbenny.google;

import com.alvavex.svenbenny.store.StandInBillingProvider;

public class GoogleBillingProvider extends StandInBillingProvider {
    /** The app's Play license key; the stand-in checks nothing with it. */
    public static String licenseKey;
}
