/*
 * Mutable record of one product, built either from a library entry in ProductCollection.refresh or
 * from a folder on the device. status decides which buttons ProductAdapter shows, and progress and
 * total feed its percentage. These three fields are volatile, so a write from any thread is seen
 * by the UI thread on its next redraw.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Context;
import android.content.Intent;

import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;

import java.io.File;

/**
 * One product of the library or of the device. Types: 0 issue, 1 subscription. Status: 0 not
 * owned, 1 owned and not on the device, 2 downloading, 3 partly downloaded, 4 downloaded,
 * 5 unpacking, 99 failed.
 */
public class ProductInfo {
    /**
     * Id and type together name a product, because the same id can exist for both an issue and a
     * subscription.
     */
    public final long productId;
    public final int productType;
    public String title;
    public String sku;
    public int version;
    public String downloadUrl;
    /** The issue folder: the issues path followed by the id. */
    public String path;
    public volatile int status;
    public boolean downloadLocked;
    public int subscriptionState;
    /** The store's price, once its product details arrived. */
    public String price;
    public volatile long progress;
    public volatile long total;

    public ProductInfo(long productId, int productType) {
        this.productId = productId;
        this.productType = productType;
    }

    /** An issue folder found on the device, named by its id. */
    public ProductInfo(File folder, Context context) {
        // Folder 1234 gives id 1234, and folder abc gives id 0. The type is always 0 (issue). A
        // digit string beyond the long range makes parseLong throw NumberFormatException.
        this(folder.getName().matches("[0-9]+") ? Long.parseLong(folder.getName()) : 0, 0);
        title = folder.getName();
        path = folder.getAbsolutePath();
        // Fully downloaded wins over partly downloaded. A folder that is neither counts as owned
        // but not on the device (1).
        status = MIBDownloadService.isDownloaded(path) ? 4 : MIBDownloadService.isPartiallyDownloaded(path) ? 3 : 1;
    }

    /** Type 1 for "subscription", else 0 (an issue). */
    public static int parseType(String type) {
        // Any other string, including null, is an issue. Calling equals on the literal avoids a
        // null check.
        return "subscription".equals(type) ? 1 : 0;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** An issue not owned becomes owned (status 1) and back; other statuses stay. */
    public void setPurchased(boolean purchased) {
        // For example, setPurchased(false) on status 4 leaves it at 4.
        if (purchased && status == 0) {
            status = 1;
        } else if (!purchased && status == 1) {
            status = 0;
        }
    }

    public void setSubscriptionState(int subscriptionState) {
        this.subscriptionState = subscriptionState;
    }

    public void setProgress(long progress, long total) {
        this.progress = progress;
        this.total = total;
    }

    public Intent getShareIntent(Context context) {
        // The subject is the title. The text is the title, a dash and the app's brand name. A null
        // title appears as the text null.
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, title + " - " + context.getString(com.jnlcom.FFANewHorizons.R.string.brand_app_name));
    }
}
