package com.alvavex.svenbenny.whitelabelapplication;

import android.widget.Toast;

import com.jnlcom.FFANewHorizons.R;

/** Shows an insufficient space toast. */
final class InsufficientSpaceToast implements Runnable {
    /** The owner instance. */
    private final DownloadProgressCallback owner;

    @Override
    public final void run() {
        // Uses the context of the owner's IssueManager, which must already be set when this
        // Runnable runs.
        Toast.makeText(this.owner.manager.context, R.string.download_error_insufficient_space,
                Toast.LENGTH_LONG).show();
    }

    /** Creates an insufficient space toast runnable with the specified owner. */
    public static Runnable create(DownloadProgressCallback owner) {
        return new InsufficientSpaceToast(owner);
    }

    /** Creates with the specified arguments. */
    private InsufficientSpaceToast(DownloadProgressCallback owner) {
        this.owner = owner;
    }
}
