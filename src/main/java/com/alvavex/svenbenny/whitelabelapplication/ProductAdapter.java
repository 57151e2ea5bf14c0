/*
 * Backs a list of products and builds each row. setProducts replaces the rows, and getView
 * inflates or reuses a product_row view and hands it to bind. bind fills in the title, the state
 * text and the "new" mark, and shows only the buttons that the product's status and type allow.
 * Each click first runs ProductActions.onAction, then either posts its event on the default bus
 * (purchase, read, preview) or runs a listener class (download, cancel, share). bind is static, so
 * the preview pages reuse it on their own views.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.jnlcom.FFANewHorizons.R;
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.greenrobot.event.EventBus;

/** Rows of products: title, state, "new" mark, and the actions that the product's status allows. */
public class ProductAdapter extends BaseAdapter {
    /** By download URL, the callback of each download that IssueManager started. */
    public final Map<String, ProductDownloadCallback> callbacks = new ConcurrentHashMap<>();
    /**
     * Holds references to the products, so their field changes show on the next redraw. Adding or
     * removing products needs another setProducts call.
     */
    private final List<ProductInfo> rows = new ArrayList<>();

    public void setProducts(Collection<ProductInfo> products) {
        rows.clear();
        rows.addAll(products);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public ProductInfo getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The product id is the row id, so an issue and a subscription with the same id get equal
        // row ids.
        return rows.get(position).productId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is rebound in full, because bind sets every text, visibility and listener
        // again.
        View row = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.product_row, parent, false);
        bind(row, getItem(position));
        return row;
    }

    /** Shows a product in a product_row view, with its actions. */
    public static void bind(View view, final ProductInfo product) {
        Context context = view.getContext();
        int status = product.status;
        // Status indexes the product_status array directly, and 99 (failed) maps to entry 6. The
        // array therefore needs at least seven entries, and statuses 0 to 5 keep their own index.
        String state = context.getResources().getStringArray(R.array.product_status)[status == 99 ? 6 : status];
        // While downloading with a known total, a percentage is appended. For example, progress
        // 300 of total 1200 gives 100*300/1200 = 25, shown as "... 25%". A zero total skips the
        // division.
        if (status == 2 && product.total > 0) {
            state += " " + (100 * product.progress / product.total) + "%";
        }
        ((TextView) view.findViewById(R.id.title)).setText(product.title);
        ((TextView) view.findViewById(R.id.state)).setText(state);
        view.findViewById(R.id.new_mark).setVisibility(context.getSharedPreferences("Badge New", Context.MODE_PRIVATE)
                .getBoolean(String.valueOf(product.productId), false) ? View.VISIBLE : View.GONE);
        // Button rules: buy for status 0; download for an issue that is owned but not on the
        // device, or whose download failed; cancel while downloading, partly downloaded or
        // unpacking; read for a downloaded issue; share and preview always.
        action(view, R.id.buy, status == 0, v -> {
            ProductActions.onAction(product, v);
            EventBus.getDefault().post(new PurchaseProductEvent(product));
        });
        ((Button) view.findViewById(R.id.buy)).setText(product.price != null ? product.price : context.getString(R.string.buy));
        boolean issue = product.productType == 0;
        action(view, R.id.download, issue && (status == 1 || status == 99), new DownloadClickListener(product, view));
        action(view, R.id.cancel_download, status == 2 || status == 3 || status == 5, new CancelDownloadClickListener(product, view));
        action(view, R.id.read, issue && status == 4, v -> {
            ProductActions.onAction(product, v);
            EventBus.getDefault().post(new LoadNewMIBEvent(product.path));
        });
        action(view, R.id.share, true, new ShareClickListener(product, view));
        action(view, R.id.preview, true, v -> {
            ProductActions.onAction(product, v);
            EventBus.getDefault().postSticky(new IssuePreviewEvent(product, false));
        });
    }

    /**
     * Every button gets its listener even when hidden, so a reused row never keeps an earlier
     * product's listener.
     */
    private static void action(View row, int id, boolean shown, View.OnClickListener listener) {
        View button = row.findViewById(id);
        button.setVisibility(shown ? View.VISIBLE : View.GONE);
        button.setOnClickListener(listener);
    }
}
