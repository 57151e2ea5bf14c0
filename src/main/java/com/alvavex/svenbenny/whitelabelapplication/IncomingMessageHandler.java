/*
 * Receives messages on the main thread and only logs each message's what code under IssueManager's
 * tag. Nothing else is done with them.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvavex.svenbenny.mibkit.utils.Logger;

/** Handles the replies of the MIB service to IssueManager's messages. */
final class IncomingMessageHandler extends Handler {
    final IssueManager manager;

    IncomingMessageHandler(IssueManager manager) {
        // Bound to the main looper, so handleMessage always runs on the UI thread, whatever thread
        // built the handler.
        super(Looper.getMainLooper());
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message message) {
        Logger.debug(IssueManager.TAG, "MIB service replied " + message.what);
    }
}
