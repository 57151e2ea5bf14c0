/*
 * Exposes a Messenger whose handler runs on the main thread and handles one message, which removes
 * one entry from the favourites preferences. Every bind gets the binder of that same messenger.
 */
package com.alvavex.svenbenny.mibkit.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

import com.alvavex.svenbenny.mibkit.ContentFragment;

/** The reader's service, driven by messages. Message 4 drops the favourites of the issue folder favoriteName. */
public class MIBService extends Service {
    public static final int MSG_REMOVE_FAVORITES = 4;

    /**
     * Any other what returns false, which leaves the message unhandled. The preference removed is
     * the one keyed by the favoriteName string in the message's data bundle, and apply writes the
     * change asynchronously.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), message -> {
        if (message.what == MSG_REMOVE_FAVORITES) {
            getSharedPreferences(ContentFragment.FAVORITES, Context.MODE_PRIVATE).edit()
                    .remove(message.getData().getString("favoriteName")).apply();
            return true;
        }
        return false;
    }));

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
