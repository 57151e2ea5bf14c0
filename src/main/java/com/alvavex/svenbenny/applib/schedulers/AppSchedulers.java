/*
 * Gives an RxJava Scheduler that runs work by posting it to a Handler on the main looper.
 */
package com.alvavex.svenbenny.applib.schedulers;

import android.os.Handler;
import android.os.Looper;

import rx.Scheduler;
import rx.schedulers.Schedulers;

public final class AppSchedulers {
    /**
     * Built once. Schedulers.from wraps the Handler's post method as an Executor.
     */
    private static final Scheduler MAIN_THREAD = Schedulers.from(new Handler(Looper.getMainLooper())::post);

    private AppSchedulers() {
    }

    /** Runs on the main looper. */
    public static Scheduler mainThread() {
        return MAIN_THREAD;
    }
}
