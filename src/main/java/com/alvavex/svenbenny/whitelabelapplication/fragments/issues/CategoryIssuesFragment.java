/*
 * Lists a category's issues. newInstance copies the category's issue ids into the fragment's
 * arguments, and products looks each id up as a type 0 product in IssueManager on every refresh.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.issues;

import android.os.Bundle;

import com.alvavex.fulfillmentkit.model.Category;
import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The tab of a category's issues. */
public class CategoryIssuesFragment extends IssueListFragment {
    public static CategoryIssuesFragment newInstance(Category category) {
        // The ids are unboxed into a long array because a Bundle can hold a long[] directly.
        // Arguments kept in a Bundle come back when the fragment is recreated.
        long[] ids = new long[category.getIssueIds().size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = category.getIssueIds().get(i);
        }
        Bundle arguments = new Bundle();
        arguments.putLongArray("issue_ids", ids);
        CategoryIssuesFragment fragment = new CategoryIssuesFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    Collection<ProductInfo> products() {
        List<ProductInfo> issues = new ArrayList<>();
        for (long id : getArguments().getLongArray("issue_ids")) {
            // An id with no type 0 product is skipped. For example, ids [7, 9] where only 9 is
            // found give one row.
            ProductInfo product = IssueManager.getInstance().products.find(id, 0);
            if (product != null) {
                issues.add(product);
            }
        }
        return issues;
    }
}
