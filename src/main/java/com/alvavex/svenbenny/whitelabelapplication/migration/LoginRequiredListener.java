/*
 * Only unlocks the orientation and leaves the old database in place, so findIssuesToMigrate lists
 * the same issues on a later attempt.
 */
package com.alvavex.svenbenny.whitelabelapplication.migration;

import android.content.DialogInterface;

/** Closes the login-required dialog: the screen may turn again, and migration is offered again later. */
public final class LoginRequiredListener implements DialogInterface.OnClickListener {
    final IssueMigrator migrator;

    public LoginRequiredListener(IssueMigrator migrator) {
        this.migrator = migrator;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        migrator.unlockOrientation();
    }
}
