/*
 * Shows products one per page in a dialog pager and starts on a focused product, identified by id
 * and type. Without a category, the adapter's product filter receives the integer filter. With a
 * category id, the adapter's filter is set to 0, the categories are loaded from the fulfillment
 * service, and categoryFilter then narrows the displayed products to that category's issue ids.
 * The focus follows page swipes. After every adapter data change, adapterObserver moves the pager
 * back to the focused product. The focus is also saved in the instance state so that recreation
 * restores it.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.app.Dialog;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import com.jnlcom.FFANewHorizons.R;
import com.alvavex.fulfillmentkit.model.Category;
import com.alvavex.svenbenny.applib.schedulers.AppSchedulers;
import com.alvavex.svenbenny.applib.util.ValueFilter;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.ProductCollection;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuePreviewAdapter;
import com.alvavex.svenbenny.whitelabelapplication.adapters.ProductComparators;
import com.alvavex.svenbenny.whitelabelapplication.views.IssuePreviewPageContainer;

import java.util.Collections;
import java.util.TreeSet;

import rx.Observable;
import rx.Subscription;

public final class IssuePreviewFragment extends DialogFragment {
    static final String TAG = IssuePreviewAdapter.class.getSimpleName();

    ViewPager pager;
    IssuePreviewAdapter adapter;

    /**
     * Together with focusedProductType, this picks the page to show. It is updated on every page
     * selection, so filtering and refreshes return to the product the user is on.
     */
    long focusedProductId;

    int focusedProductType;

    private long categoryId;
    /**
     * The presence of the key decides category mode, because getLong yields 0 when the key is
     * missing, so categoryId alone cannot show whether a category was given.
     */
    private boolean hasCategoryFilter;

    /**
     * Registered on the shared product collection in onCreate and removed in onDestroy.
     * ProductSetRefresher reaches this fragment through the observer to rebuild the adapter.
     */
    private DataSetObserver productSetObserver = new ProductSetObserver(this);
    /**
     * Stays null unless a category load was started, which is why onDestroy checks it before
     * unsubscribing.
     */
    private Subscription categorySubscription;
    private int filter;

    /**
     * Builds a plain filtered preview. No category_id is stored, so onCreate treats this instance
     * as having no category filter.
     */
    public static IssuePreviewFragment newInstance(final int filter, long focusedProductId, int focusedProductType) {
        IssuePreviewFragment f = new IssuePreviewFragment();
        f.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.IssuePreviewStyle);

        Bundle b = new Bundle();
        b.putInt("filter", filter);
        b.putLong("focused_product_id", focusedProductId);
        b.putInt("focused_product_type", focusedProductType);
        f.setArguments(b);

        return f;
    }

    /**
     * Only the category's id is stored, and the category is looked up again from the service in
     * onCreate. The category must not be null.
     */
    public static IssuePreviewFragment newInstance(final Category category, long focusedProductId, int focusedProductType) {
        IssuePreviewFragment f = new IssuePreviewFragment();
        f.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.IssuePreviewStyle);

        Bundle b = new Bundle();
        b.putLong("category_id", category.getId());
        b.putLong("focused_product_id", focusedProductId);
        b.putInt("focused_product_type", focusedProductType);
        f.setArguments(b);

        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments, so the product the user last viewed survives
        // recreation. A category instance never stores "filter", so it reads 0 here.
        if (savedInstanceState != null) {
            filter = savedInstanceState.getInt("filter");
            hasCategoryFilter = savedInstanceState.containsKey("category_id");
            categoryId = savedInstanceState.getLong("category_id");
            focusedProductId = savedInstanceState.getLong("focused_product_id");
            focusedProductType = savedInstanceState.getInt("focused_product_type");
        } else {
            final Bundle b = getArguments();
            filter = b.getInt("filter");
            hasCategoryFilter = b.containsKey("category_id");
            categoryId = b.getLong("category_id");
            focusedProductId = b.getLong("focused_product_id");
            focusedProductType = b.getInt("focused_product_type");
        }

        final ProductCollection products = IssueManager.getInstance().products;
        // The adapter gets a read-only view of the shared product set, along with the starting
        // focus.
        adapter = new IssuePreviewAdapter(getActivity(), Collections.unmodifiableSet(products.productSet), focusedProductId, focusedProductType);

        if (!hasCategoryFilter) {
            adapter.productFilter.setFilter(filter);
        } else {
            // In category mode, the product filter is set to 0 and the actual narrowing waits for
            // the category to arrive. With no service instance, no narrowing ever happens.
            adapter.productFilter.setFilter(0);
            FulfillmentService service = FulfillmentService.getInstance();
            if (service != null) {
                // Loads categories asynchronously and keeps only the one whose id matches. The
                // adapter is touched only after delivery on the main thread; errors are only
                // logged. onDestroy stops a load still running.
                categorySubscription = service.getCategories()
                    .flatMap(categories -> Observable.from(categories.getCategories()))
                    .filter(category -> category.getId() == categoryId)
                    .observeOn(AppSchedulers.mainThread()).subscribe(category -> {
                            // The category goes through categoryFilter, whose overrides below
                            // rebuild displayedProducts.
                            categoryFilter.filterValue(category);
                            adapter.notifyDataSetChanged();
                        }, throwable -> LogUtils.logException(TAG, "Unable to get categories", throwable));
            }
        }

        // Registered only after the adapter exists, since a product set change rebuilds that
        // adapter.
        products.addObserver(productSetObserver);
    }

    @Override
    public void onDetach() {
        if (getActivity() != null) {
            super.onDetach();
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration made in onCreateView, so a later data change never moves a pager
        // that no longer exists.
        adapter.unregisterDataSetObserver(adapterObserver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Removing the observer and cancelling the category load keep either source from touching
        // this adapter after destroy.
        IssueManager.getInstance().products.removeObserver(productSetObserver);
        if (categorySubscription != null) {
            categorySubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Makes the dialog window transparent, so only the inflated layout is visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.issue_preview_fragment, container, false);
        pager = (ViewPager) v.findViewById(R.id.issue_preview_item_pager);
        // Registered before the adapter is attached, so every later data change snaps the pager
        // back to the focused product.
        adapter.registerDataSetObserver(adapterObserver);
        pager.setAdapter(adapter);
        // Keeps two pages on each side of the current one alive while swiping.
        pager.setOffscreenPageLimit(2);

        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                // Records the product under the new page as the focus, which adapterObserver and
                // the saved state then rely on.
                ProductInfo product = adapter.getProduct(position);
                focusedProductId = product.productId;
                focusedProductType = product.productType;
            }
        });

        // The page margin comes from a dimension resource. The optional page container is given
        // the pager only when the layout has one.
        pager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.issue_preview_negative_page_margin));
        IssuePreviewPageContainer pageContainer = (IssuePreviewPageContainer) v.findViewById(R.id.pager_container);
        if (pageContainer != null) {
            pageContainer.setViewPager(pager);
        }

        // Opens on the page where the focused id and type currently sit in the adapter.
        pager.setCurrentItem(adapter.getPosition(focusedProductId, focusedProductType));

        return v;
    }

    /**
     * After filtering or a refresh, the same index may hold another product, so each change looks
     * up the focused product's new position and jumps there.
     */
    private DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            int idx = adapter.getPosition(focusedProductId, focusedProductType);
            pager.setCurrentItem(idx);
        }
    };

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("filter", filter);
        if (hasCategoryFilter) {
            outState.putLong("category_id", categoryId);
        }
        // Saves the product actually under the pager rather than the fields. If getProduct returns
        // null, the keys are skipped and restoration reads 0 for both.
        ProductInfo info = adapter.getProduct(pager.getCurrentItem());
        if (info != null) {
            outState.putLong("focused_product_id", info.productId);
            outState.putInt("focused_product_type", info.productType);
        }
    }

    /**
     * Narrows the shown products to those whose productId is among the category's issue ids,
     * sorted by the default product order. For example, displayed ids 5, 7 and 9 with issue ids
     * {7, 9, 12} give 2 products, 7 and 9, and a count of 2.
     */
    ValueFilter<Category> categoryFilter = new ValueFilter<Category>() {

        private Category pendingCategory;

        @Override
        protected Filter.FilterResults performValueFiltering(Object argument) {
            pendingCategory = (Category) argument;

            Filter.FilterResults results = new Filter.FilterResults();
            // An empty list, a null category or null issue ids give a count of 0 and no values, so
            // publishing leaves the list empty.
            if (adapter.displayedProducts.isEmpty() || pendingCategory == null || pendingCategory.getIssueIds() == null) {
                results.count = 0;
            } else {
                // Built as a TreeSet, so entries that the comparator rates equal appear once.
                TreeSet<ProductInfo> issues = new TreeSet<>(ProductComparators.defaultOrder());
                for (ProductInfo pi : adapter.displayedProducts) {
                    if (pendingCategory.getIssueIds().contains(pi.productId)) {
                        issues.add(pi);
                    }
                }
                results.count = issues.size();
                results.values = issues;
            }
            return results;
        }

        @Override
        protected void publishValueResults(final Object argument, final Filter.FilterResults filterResults) {
            // The list is cleared first and refilled only when values are present. The data change
            // notification then lets adapterObserver re-center on the focused product.
            adapter.displayedProducts.clear();
            if (filterResults.count != -1 && filterResults.values != null) {
                adapter.displayedProducts.addAll((TreeSet<ProductInfo>) filterResults.values);
            }

            adapter.notifyDataSetChanged();
        }
    };
}
