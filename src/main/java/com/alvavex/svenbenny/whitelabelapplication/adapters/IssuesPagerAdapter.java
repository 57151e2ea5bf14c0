/*
 * Drives the tab pager of the issues screen. Position 0 is all issues, the following positions are
 * the categories in order, and a last search tab exists only while searchOpen is set. Both setters
 * call notifyDataSetChanged.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.jnlcom.FFANewHorizons.R;
import com.alvavex.fulfillmentkit.model.Categories;
import com.alvavex.fulfillmentkit.model.Category;
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.AllIssuesFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.CategoryIssuesFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.SearchIssuesFragment;

import java.util.ArrayList;
import java.util.List;

/** The tabs of the issues screen: all issues, one per category, and the search while it is open. */
public class IssuesPagerAdapter extends FragmentStatePagerAdapter {
    private final Activity activity;
    private final List<Category> categories = new ArrayList<>();
    private boolean searchOpen;

    public IssuesPagerAdapter(Activity activity, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.activity = activity;
    }

    /**
     * Replaces the category tabs. An open search tab moves to just after the last category.
     */
    public void setCategories(Categories categories) {
        this.categories.clear();
        this.categories.addAll(categories.getCategories());
        notifyDataSetChanged();
    }

    public void setSearchOpen(boolean open) {
        searchOpen = open;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // For example, three categories with search open give 1 + 3 + 1 = 5 tabs, with search at
        // position 4.
        return 1 + categories.size() + (searchOpen ? 1 : 0);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new AllIssuesFragment();
        } else if (position <= categories.size()) {
            return CategoryIssuesFragment.newInstance(categories.get(position - 1));
        }
        return new SearchIssuesFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? activity.getString(R.string.all_issues)
                : position <= categories.size() ? categories.get(position - 1).getName() : activity.getString(R.string.search);
    }

    /** Tabs come and go, so every page is made again on a change. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
