/*
 * Lists, for its tab, the products in IssueManager whose type is 0, in the order the shared
 * collection yields them.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.issues;

import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The tab of every issue. */
public class AllIssuesFragment extends IssueListFragment {
    @Override
    Collection<ProductInfo> products() {
        // A new list is built on each call, so the adapter gets a separate copy rather than the
        // shared collection. Products of other types are left out.
        List<ProductInfo> issues = new ArrayList<>();
        for (ProductInfo product : IssueManager.getInstance().products) {
            if (product.productType == 0) {
                issues.add(product);
            }
        }
        return issues;
    }
}
