/*
 * Overrides the AlertActivity confirm hook, so the product it receives is handed to the shared
 * IssueManager's startDownload and nothing else runs.
 */
package com.alvavex.svenbenny.whitelabelapplication.alert;

import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

/** Asks whether to download the product on a metered network; yes starts the download. */
public class DownloadAlertActivity extends AlertActivity {
    @Override
    protected void onConfirm(ProductInfo product) {
        IssueManager.getInstance().startDownload(product);
    }
}
