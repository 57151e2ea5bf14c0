/*
 * Opens the system share chooser for a product when its share control is clicked.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Intent;
import android.view.View;

import com.jnlcom.FFANewHorizons.R;

public final class ShareClickListener extends ProductActionListener {
    public ShareClickListener(ProductInfo productInfo, View intoView) {
        super(productInfo, intoView);
    }

    @Override
    public final void onClick(View v) {
        // Wraps the product's own share intent in a chooser; product is used without a null check.
        final Intent intent = Intent
                .createChooser(product.getShareIntent(v.getContext()), v.getResources()
                        .getString(R.string.shareactionprovider_share_with_application));
        v.getContext().startActivity(intent);
    }
}
