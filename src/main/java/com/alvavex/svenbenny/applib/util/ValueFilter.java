/*
 * Adapts android.widget.Filter so that subclasses filter a typed value through the same two hooks.
 */
package com.alvavex.svenbenny.applib.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Filter;

/**
 * A Filter of any value: filterValue(value) runs performValueFiltering off the main thread and
 * hands its results to publishValueResults on the main thread.
 */
public abstract class ValueFilter<T> extends Filter {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected abstract FilterResults performValueFiltering(Object argument);

    protected abstract void publishValueResults(Object argument, FilterResults results);

    /**
     * The CharSequence path of Filter.filter feeds the same hooks, so the argument a subclass
     * receives may be a CharSequence as well as a T.
     */
    @Override
    protected final FilterResults performFiltering(CharSequence constraint) {
        return performValueFiltering(constraint);
    }

    @Override
    protected final void publishResults(CharSequence constraint, FilterResults results) {
        publishValueResults(constraint, results);
    }

    public final void filterValue(final T argument) {
        // Each call starts a new thread of its own; nothing orders or merges overlapping calls.
        new Thread(() -> {
            final FilterResults results = performValueFiltering(argument);
            // Posting to mainHandler makes publishValueResults run on the main thread, where views
            // may be touched.
            mainHandler.post(() -> publishValueResults(argument, results));
        }).start();
    }
}
