/*
 * Needs issuesToMigrate to be set on the migrator before the dialog is confirmed. Every target
 * folder is the issues path followed directly by the id.
 */
package com.alvavex.svenbenny.whitelabelapplication.migration;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

import java.io.File;
import java.util.Collection;
import java.util.Map;

/**
 * The user agrees to migrate. Without a session the login-required dialog shows; with one, each
 * old issue's folder moves to its folder under the issues path and shows as downloaded, the products are refreshed, and
 * the migration ends.
 */
public final class MigrateConfirmListener implements DialogInterface.OnClickListener {
    final IssueMigrator migrator;
    final AlertDialog.Builder loginRequiredBuilder;

    public MigrateConfirmListener(IssueMigrator migrator, AlertDialog.Builder loginRequiredBuilder) {
        this.migrator = migrator;
        this.loginRequiredBuilder = loginRequiredBuilder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Without a session token nothing is moved and the old database stays, so the migration
        // can be offered again after login.
        if (FulfillmentService.getInstance().sessionToken == null) {
            loginRequiredBuilder.show();
            return;
        }
        for (Map.Entry<Long, File> issue : migrator.issuesToMigrate.entrySet()) {
            // The new folder is the issues path followed by the id: path /data/issues/ and id 12
            // give /data/issues/12.
            issue.getValue().renameTo(new File(migrator.issuesPath + issue.getKey()));
        }
        IssueManager manager = IssueManager.getInstance();
        Collection<ProductInfo> downloaded = manager.getDownloadedProducts();
        for (ProductInfo info : downloaded) {
            // Only products whose id was migrated get status 4. Other downloaded products are
            // added back unchanged.
            if (migrator.issuesToMigrate.containsKey(info.productId)) {
                info.setStatus(4);
            }
        }
        manager.products.addProducts(downloaded);
        manager.products.refresh();
        // Runs last, so the old database is deleted only after every folder has been moved and the
        // products refreshed.
        migrator.finishMigration();
    }
}
