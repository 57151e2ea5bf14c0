/*
 * Holds every product in a thread-safe set, plus a separately locked list of those whose titles
 * match the search text. refresh merges the fulfillment service's library into the set, marks
 * never-seen ids as new, then rebuilds the list. The Filter does the same rebuild for a new search
 * text on its worker thread and publishes the result on the UI thread. Every rebuild ends in
 * notifyChanged, which posts the observers' callback to the main looper. Readers of items should
 * hold lock, as setItems does when writing.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.widget.Filter;
import android.widget.Filterable;

import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.pojos.Library;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * IssueManager's products: every product (productSet), and the listed ones (items), which the
 * search text narrows to the titles that hold it. Observers hear of changes on the main thread.
 */
public class ProductCollection implements Iterable<ProductInfo>, Filterable {
    /**
     * Iteration sees a snapshot, so find and listed can run while products are added. ProductInfo
     * defines no equals, so the set tells objects apart by identity. add itself does not check id
     * and type; addProducts does.
     */
    public final Set<ProductInfo> productSet = new CopyOnWriteArraySet<>();
    /**
     * setItems replaces the contents under lock.
     */
    public final List<ProductInfo> items = new ArrayList<>();
    public final Object lock = new Object();
    private final DataSetObservable observers = new DataSetObservable();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the lowercased search text. It is volatile because performFiltering writes it on the
     * filter thread while listed reads it from refresh.
     */
    private volatile String searchText = "";

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Lowercased in the default locale, the same as the titles in listed, so matching
            // ignores case. A null constraint clears the search.
            searchText = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
            FilterResults results = new FilterResults();
            // The list is only built here and handed to publishResults, which swaps it into items
            // on the UI thread.
            results.values = listed();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            setItems((List<ProductInfo>) results.values);
        }
    };

    @Override
    public Iterator<ProductInfo> iterator() {
        return productSet.iterator();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Linear search on the id and type pair, because one id can belong to both an issue and a
     * subscription. Returns null when absent.
     */
    public ProductInfo find(long id, int type) {
        for (ProductInfo info : productSet) {
            if (info.productId == id && info.productType == type) {
                return info;
            }
        }
        return null;
    }

    /**
     * path must not be null. Products with no path never match.
     */
    public ProductInfo findByPath(String path) {
        for (ProductInfo info : productSet) {
            if (path.equals(info.path)) {
                return info;
            }
        }
        return null;
    }

    public void add(ProductInfo info) {
        productSet.add(info);
    }

    /** Adds the products not held yet (by id and type). */
    public void addProducts(Collection<ProductInfo> products) {
        for (ProductInfo info : products) {
            // Deduplicates by id and type, not by object. A repeat within the same collection is
            // skipped too, because its first copy was already added.
            if (find(info.productId, info.productType) == null) {
                add(info);
            }
        }
    }

    /**
     * Merges the service's library into the products: each available product is added or updated,
     * and owned when the library entitles to it (IssueManager.reset takes ownership back). A product the device has not seen raises the "new"
     * badge. Then the listed items are rebuilt and the observers told.
     */
    public void refresh() {
        // With no service instance or no library, only the list is rebuilt and the observers told.
        FulfillmentService service = FulfillmentService.getInstance();
        Library library = service == null ? null : service.library;
        // IssueManager's context must be set before a refresh that has a library, because the
        // badge preferences come from it. WhiteLabelActivity.onCreate sets it.
        Context context = IssueManager.getInstance().context;
        if (library != null) {
            SharedPreferences badges = context.getSharedPreferences("Badge New", Context.MODE_PRIVATE);
            SharedPreferences.Editor newBadges = badges.edit();
            // Counts every id that has ever been given a mark; it only grows here.
            int badgeCount = badges.getInt("Badge Count", 0);
            for (Map.Entry<Long, Library.Issue> entry : library.getAvailableIssues().entrySet()) {
                long id = entry.getKey();
                Library.Issue issue = entry.getValue();
                int type = ProductInfo.parseType(issue.type);
                ProductInfo info = find(id, type);
                if (info == null) {
                    // A new product's folder is the issues path with the id appended, for example
                    // issuesPath followed by 42.
                    info = new ProductInfo(id, type);
                    info.path = service.issuesPath + id;
                    add(info);
                }
                // Any stored key, true or false, means the id was seen, so a cleared mark is not
                // raised again. The count rises by one per new id: 3 before and two new ids give
                // 5.
                if (!badges.contains(String.valueOf(id))) {
                    newBadges.putBoolean(String.valueOf(id), true).putInt("Badge Count", ++badgeCount);
                }
                info.title = issue.title;
                info.sku = issue.sku;
                info.version = issue.version;
                info.downloadUrl = issue.downloadUrl;
                // setPurchased changes only status 0, so a downloading or downloaded issue keeps
                // its status here.
                if (library.getEntitlements().contains(id)) {
                    info.setPurchased(true);
                }
            }
            // apply writes all the batched marks asynchronously, once for the whole loop.
            newBadges.apply();
        }
        // Runs even without a library, so products added by other means still reach the list.
        setItems(listed());
    }

    /** The products whose titles hold the search text. */
    private List<ProductInfo> listed() {
        List<ProductInfo> listed = new ArrayList<>();
        for (ProductInfo info : productSet) {
            // Products with no title yet are never listed, whatever the search.
            if (info.title != null && info.title.toLowerCase(Locale.getDefault()).contains(searchText)) {
                listed.add(info);
            }
        }
        return listed;
    }

    private void setItems(List<ProductInfo> listed) {
        // The lock covers only the swap. notifyChanged, which only posts, runs after the lock is
        // released.
        synchronized (lock) {
            items.clear();
            items.addAll(listed);
        }
        notifyChanged();
    }

    /** Tells the observers, on the main thread, that the products changed. */
    public void notifyChanged() {
        // Posting, even from the main thread, means the observers run after the current call
        // returns, and always on the main looper.
        mainHandler.post(observers::notifyChanged);
    }

    public void addObserver(DataSetObserver observer) {
        observers.registerObserver(observer);
    }

    public void removeObserver(DataSetObserver observer) {
        observers.unregisterObserver(observer);
    }
}
