/*
 * Holds the state of moving issues out of an earlier app version. findIssuesToMigrate lists the
 * old issues whose folders still exist, and the caller stores that result in issuesToMigrate for
 * the confirm listener. finishMigration deletes the old database and lets the screen turn again.
 * The listeners in this package call these methods from the migration dialogs.
 */
package com.alvavex.svenbenny.whitelabelapplication.migration;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Moves the issues of an earlier version of the app into the issues folder. That version listed
 * them in its elMorro.sqlite database: table issues (id, folder).
 */
public class IssueMigrator {
    public static final String TAG = IssueMigrator.class.getSimpleName();
    public final Context context;
    final String issuesPath;
    /** By id, the folders of the old issues to move. */
    public Map<Long, File> issuesToMigrate;

    public IssueMigrator(Context context, String issuesPath) {
        this.context = context;
        this.issuesPath = issuesPath;
    }

    /** The issues that the old database lists and whose folders are still there. */
    public Map<Long, File> findIssuesToMigrate() {
        // A LinkedHashMap keeps the rows in query order, so folders are moved in that order. A
        // repeated id keeps its last folder.
        Map<Long, File> issues = new LinkedHashMap<>();
        // The database is opened read-only. try-with-resources closes the cursor and the database
        // even if reading a row throws.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("elMorro.sqlite").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT id, folder FROM issues", null)) {
            while (cursor.moveToNext()) {
                File folder = new File(cursor.getString(1));
                // Rows whose folder is gone, or is a plain file, are skipped, so they are not
                // offered for moving.
                if (folder.isDirectory()) {
                    issues.put(cursor.getLong(0), folder);
                }
            }
        }
        return issues;
    }

    /** Removes the old database, so that migration is not offered again, and lets the screen turn again. */
    public void finishMigration() {
        context.deleteDatabase("elMorro.sqlite");
        unlockOrientation();
    }

    /** Lets the screen turn again after the migration dialogs locked it. */
    void unlockOrientation() {
        // Only an Activity can set its orientation; with any other Context this does nothing.
        if (context instanceof Activity) {
            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
