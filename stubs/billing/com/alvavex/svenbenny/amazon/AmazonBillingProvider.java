/*
 * Stand-in for Amazon in-app purchasing, which is not rebuilt here: see StandInBillingProvider.
 */
package com.alvavex.svenbenny.amazon;

import com.alvavex.svenbenny.store.StandInBillingProvider;

public class AmazonBillingProvider extends StandInBillingProvider {
}
