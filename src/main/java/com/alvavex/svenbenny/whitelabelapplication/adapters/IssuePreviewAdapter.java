/*
 * Pages of the issue preview. setProducts stores every candidate under lock.
 * ProductFilter.setFilter picks those its code allows, sorts them in the default order and swaps
 * them into displayedProducts, which drives the pages. Each page is a product_row view filled by
 * ProductAdapter.bind, so pages offer the same buttons as list rows. Nothing is shown until
 * setFilter is called.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jnlcom.FFANewHorizons.R;
import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.ProductAdapter;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * The preview's pages: a product each (title, state and the row's actions), of the products that
 * the filter shows, in the default order.
 */
public class IssuePreviewAdapter extends PagerAdapter {
    /**
     * Every candidate product, guarded by lock.
     */
    public final List<ProductInfo> items = new ArrayList<>();
    public final Object lock = new Object();
    /**
     * The filtered, sorted products, one per page. setFilter rebuilds it without taking the lock.
     */
    public final List<ProductInfo> displayedProducts = new ArrayList<>();
    public final ProductFilter productFilter = new ProductFilter();
    private final Context context;
    /**
     * The product that filter 3 shows alone, named by its id and type.
     */
    private final long focusedId;
    private final int focusedType;

    /**
     * Shows items by filter code: 0 every product, 1 the issues, 2 the current search results,
     * 3 only the focused product.
     */
    public final class ProductFilter {
        /**
         * Stays 0 until setFilter is first called. Read through IssuePageHelper.
         */
        int code;

        public void setFilter(int code) {
            this.code = code;
            // A TreeSet sorts and also drops entries the comparator calls equal. defaultOrder
            // compares type, then id, so two objects with the same id and type get a single page.
            TreeSet<ProductInfo> shown = new TreeSet<>(ProductComparators.defaultOrder());
            synchronized (lock) {
                for (ProductInfo product : items) {
                    // Filter 2 tests membership in the collection's searched items. That test
                    // matches by object, because ProductInfo defines no equals.
                    if (code == 0 || (code == 1 && product.productType == 0)
                            || (code == 2 && IssueManager.getInstance().products.items.contains(product))
                            || (code == 3 && product.productId == focusedId && product.productType == focusedType)) {
                        shown.add(product);
                    }
                }
            }
            // displayedProducts is updated before notifyDataSetChanged, so the count already
            // matches when the pager asks for pages.
            displayedProducts.clear();
            displayedProducts.addAll(shown);
            notifyDataSetChanged();
        }
    }

    public IssuePreviewAdapter(Context context, Collection<ProductInfo> products, long focusedId, int focusedType) {
        this.context = context;
        this.focusedId = focusedId;
        this.focusedType = focusedType;
        setProducts(products);
    }

    /**
     * Does not change the shown pages; call setFilter afterwards to apply the new products.
     */
    public void setProducts(Collection<ProductInfo> products) {
        synchronized (lock) {
            items.clear();
            items.addAll(products);
        }
    }

    /** The product shown at a position, or null when there is none. */
    public ProductInfo getProduct(int position) {
        // Bounds-checked, so a position from before a filter change gives null instead of
        // throwing.
        return position >= 0 && position < displayedProducts.size() ? displayedProducts.get(position) : null;
    }

    /** The position of a product, or 0 when it is not shown. */
    public int getPosition(long id, int type) {
        for (int i = 0; i < displayedProducts.size(); i++) {
            if (displayedProducts.get(i).productId == id && displayedProducts.get(i).productType == type) {
                return i;
            }
        }
        // 0 also means not found, so a missing product is indistinguishable from the first page.
        return 0;
    }

    @Override
    public int getCount() {
        return displayedProducts.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.product_row, container, false);
        // Each page is a new view, and bind attaches click listeners for this page's product.
        ProductAdapter.bind(page, displayedProducts.get(position));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and recreate every page on notifyDataSetChanged,
        // so pages stay right after the filter reorders or removes products.
        return POSITION_NONE;
    }
}
