/*
 * Handles a click on a product's download control. It reports the action through ProductActions,
 * then checks connectivity: when offline it shows a long toast; on a metered network it starts
 * DownloadAlertActivity with a confirmation dialog and the product attached; otherwise it hands
 * the product straight to IssueManager.startDownload.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.v4.net.ConnectivityManagerCompat;
import android.view.View;
import android.widget.Toast;

import com.jnlcom.FFANewHorizons.R;
import com.alvavex.svenbenny.applib.util.NetworkUtils;
import com.alvavex.svenbenny.whitelabelapplication.alert.AlertDialogBuilder;
import com.alvavex.svenbenny.whitelabelapplication.alert.DownloadAlertActivity;

/**
 * Listener that starts a product's download, asking first on a metered network
 */
public final class DownloadClickListener extends ProductActionListener {
	public DownloadClickListener(ProductInfo productInfo, View intoView) {
		super(productInfo,intoView);
	}

	@Override
	public final void onClick(View v) {
        // The action is reported before any check, so it is reported even when offline or when
        // product is null.
        ProductActions.onAction(product, view);
        Context context=v.getContext();
		if (!NetworkUtils.isConnected(context)) {
			Toast.makeText(context,R.string.no_internet_connection, Toast.LENGTH_LONG).show();
        } else {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean metered;
            // ConnectivityManager.isActiveNetworkMetered exists only from API 16 (Jelly Bean);
            // older devices use the support-library ConnectivityManagerCompat version instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                metered = cm.isActiveNetworkMetered();
            } else {
                metered = ConnectivityManagerCompat.isActiveNetworkMetered(cm);
            }
            if (metered) {
                AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder();
                alertDialogBuilder.titleRes = R.string.metered_download_dialog_title;
                alertDialogBuilder.messageRes = R.string.metered_download_dialog_text;
                alertDialogBuilder.positiveRes = R.string.metered_download_dialog_positive_button;
                alertDialogBuilder.negativeRes = R.string.metered_download_dialog_negative_button;
                // Start download alert activity
                alertDialogBuilder.withProduct(DownloadAlertActivity.EXTRA_PRODUCT, product)
                        .start(context, DownloadAlertActivity.class);
            } else {
                // Unlike the metered path, which passes product to the dialog unchecked, a direct
                // download is skipped when product is null.
                if (product != null) {
                    IssueManager.getInstance().startDownload(product);
                }
            }
		}
	}
}
