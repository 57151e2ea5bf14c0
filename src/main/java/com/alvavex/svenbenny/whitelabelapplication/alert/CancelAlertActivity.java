/*
 * Overrides the AlertActivity confirm hook, so the product it receives is handed to the shared
 * IssueManager's cancelDownload.
 */
package com.alvavex.svenbenny.whitelabelapplication.alert;

import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

/** Asks whether to cancel the product's download; yes cancels it. */
public class CancelAlertActivity extends AlertActivity {
    @Override
    protected void onConfirm(ProductInfo product) {
        IssueManager.getInstance().cancelDownload(product);
    }
}
