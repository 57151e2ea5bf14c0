/*
 * Calls finishMigration, which deletes the old database. The old folders stay where they were and
 * are not listed again.
 */
package com.alvavex.svenbenny.whitelabelapplication.migration;

import android.content.DialogInterface;

/** The user declines the migration: it ends without moving anything. */
public final class MigrateCancelListener implements DialogInterface.OnClickListener {
    final IssueMigrator migrator;

    public MigrateCancelListener(IssueMigrator migrator) {
        this.migrator = migrator;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        migrator.finishMigration();
    }
}
