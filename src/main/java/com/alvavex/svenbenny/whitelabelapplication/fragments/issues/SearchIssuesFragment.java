/*
 * Shows every item the shared product collection holds right now. The items are copied under the
 * collection's lock, so a change made at the same time can't break the copy.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.issues;

import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.ProductCollection;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

import java.util.ArrayList;
import java.util.Collection;

/** The tab of the current search results. */
public class SearchIssuesFragment extends IssueListFragment {
    /** The preview filter of the search results. */
    public final int filter = 2;

    @Override
    Collection<ProductInfo> products() {
        ProductCollection products = IssueManager.getInstance().products;
        synchronized (products.lock) {
            // The copy is what gets returned, so the adapter goes through it after the lock is
            // released.
            return new ArrayList<>(products.items);
        }
    }
}
