/*
 * Base class of the issue tabs. Each subclass supplies products, and this class shows them in a
 * ListView through a single ProductAdapter. The list is filled when the view is created and again
 * whenever IssueManager's products notify the observer. The observer is registered in onCreateView
 * and removed in onDestroyView, so a torn-down view stops getting updates.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.issues;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.alvavex.svenbenny.whitelabelapplication.ProductAdapter;

import java.util.Collection;

/** A tab of the issues screen: rows of its products, made again when the products change. */
public abstract class IssueListFragment extends Fragment {
    final ProductAdapter adapter = new ProductAdapter();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The subclass is asked again on every change, so filtering or newly loaded products
            // show up in the rows.
            adapter.setProducts(products());
        }
    };

    /** The products of this tab. */
    abstract Collection<ProductInfo> products();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setAdapter(adapter);
        // The list is filled before the observer is registered, so rows show even if no change
        // ever arrives.
        adapter.setProducts(products());
        IssueManager.getInstance().products.addObserver(observer);
        return list;
    }

    @Override
    public void onDestroyView() {
        // Removed before super, while the view still exists, so an old observer doesn't keep
        // refilling the adapter after the view is gone.
        IssueManager.getInstance().products.removeObserver(observer);
        super.onDestroyView();
    }
}
