/*
 * Handles a click on a product's cancel-download control: when a product is set, it reports the
 * action through ProductActions, then fills an AlertDialogBuilder with the cancel title, text and
 * yes/no button strings and starts CancelAlertActivity with the product attached, so the download
 * itself is not touched here.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.view.View;

import com.jnlcom.FFANewHorizons.R;
import com.alvavex.svenbenny.whitelabelapplication.alert.AlertDialogBuilder;
import com.alvavex.svenbenny.whitelabelapplication.alert.CancelAlertActivity;

/**
 * Listener that asks whether to cancel a product's download
 */
public final class CancelDownloadClickListener extends ProductActionListener {
    public CancelDownloadClickListener(ProductInfo productInfo, View intoView) {
        super(productInfo, intoView);
    }

    @Override
    public final void onClick(View v) {
        // With no product the click does nothing at all, neither reporting the action nor showing
        // the dialog.
        if (product == null) {
            return;
        }
        ProductActions.onAction(product, view);
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder();
        alertDialogBuilder.titleRes = R.string.cancel_dialog_title;
        alertDialogBuilder.messageRes = R.string.cancel_dialog_text;
        alertDialogBuilder.positiveRes = R.string.dialog_button_YES;
        alertDialogBuilder.negativeRes = R.string.dialog_button_NO;
        // Start cancel alert activity
        alertDialogBuilder.withProduct(CancelAlertActivity.EXTRA_PRODUCT, product)
                .start(v.getContext(), CancelAlertActivity.class);
    }
}
