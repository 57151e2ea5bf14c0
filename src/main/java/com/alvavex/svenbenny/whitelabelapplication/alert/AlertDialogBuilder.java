/*
 * Collects an alert's texts and product into an Intent and starts the chosen alert activity with
 * them. Callers set the four resource fields and may call withProduct before start. start copies
 * the gathered extras at the moment it runs, so later changes don't reach an alert that has
 * already been started.
 */
package com.alvavex.svenbenny.whitelabelapplication.alert;

import android.content.Context;
import android.content.Intent;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

/** Starts an alert activity with its texts and the product it asks about. */
public final class AlertDialogBuilder {
    public int titleRes;
    public int messageRes;
    public int positiveRes;
    public int negativeRes;
    private final Intent extras = new Intent();

    public AlertDialogBuilder withProduct(String key, ProductInfo product) {
        // The type goes under the key with ".type" appended, so key "product" yields the extras
        // "product" and "product.type".
        extras.putExtra(key, product.productId).putExtra(key + ".type", product.productType);
        return this;
    }

    public void start(Context context, Class<? extends AlertActivity> activityClass) {
        // Copying extras into a new Intent keeps repeated starts from sharing one Intent. NEW_TASK
        // lets a context that is not an activity start it.
        context.startActivity(new Intent(extras).setClass(context, activityClass)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("title", titleRes).putExtra("message", messageRes)
                .putExtra("positive", positiveRes).putExtra("negative", negativeRes));
    }
}
