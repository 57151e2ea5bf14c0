package c.a.a;

import android.os.Handler;
import android.os.Looper;
import android.widget.Filter;

/**
 * A Filter of any value: b(value) runs a(Object) off the main thread and hands its results to
 * a(Object, FilterResults) on the main thread.
 */
public abstract class a<T> extends Filter {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected abstract FilterResults a(Object argument);

    protected abstract void a(Object argument, FilterResults results);

    @Override
    protected final FilterResults performFiltering(CharSequence constraint) {
        return a(constraint);
    }

    @Override
    protected final void publishResults(CharSequence constraint, FilterResults results) {
        a(constraint, results);
    }

    public final void b(final T argument) {
        new Thread(() -> {
            final FilterResults results = a((Object) argument);
            mainHandler.post(() -> a(argument, results));
        }).start();
    }
}
