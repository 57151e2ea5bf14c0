/*
 * Base for confirm dialogs about one product. The intent carries the product's id and type, plus
 * string resource ids for the title, message and buttons. The product is looked up in
 * IssueManager's collection, and a yes runs the subclass's onConfirm.
 */
package com.alvavex.svenbenny.whitelabelapplication.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

/** Asks about the product of its intent in a dialog; yes runs onConfirm. It ends with the dialog. */
public abstract class AlertActivity extends Activity {
    public static final String EXTRA_PRODUCT = "product";
    AlertDialog dialog;

    protected abstract void onConfirm(ProductInfo product);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras default to id 0 and type 0. If no product matches, the dialog still
        // shows, but yes does nothing.
        final ProductInfo product = IssueManager.getInstance().products.find(
                getIntent().getLongExtra(EXTRA_PRODUCT, 0), getIntent().getIntExtra(EXTRA_PRODUCT + ".type", 0));
        // Either button or a cancel dismisses the dialog, and dismissal finishes the activity, so
        // it never stays open without its dialog.
        dialog = new AlertDialog.Builder(this)
                .setTitle(getIntent().getIntExtra("title", 0))
                .setMessage(getIntent().getIntExtra("message", 0))
                .setPositiveButton(getIntent().getIntExtra("positive", 0), (d, which) -> {
                    if (product != null) {
                        onConfirm(product);
                    }
                })
                .setNegativeButton(getIntent().getIntExtra("negative", 0), null)
                .setOnDismissListener(d -> finish())
                .show();
    }
}
