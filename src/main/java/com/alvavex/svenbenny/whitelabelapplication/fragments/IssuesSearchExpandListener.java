/*
 * Ties the search action item to the issues pager. Expanding it switches the pager adapter into
 * search mode and jumps to the last page. Collapsing it empties IssueManager's filter and then
 * leaves search mode.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.jnlcom.FFANewHorizons.R;
import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuesPagerAdapter;

/** Opens the search tab while the search view is expanded; collapsing it clears the search. */
final class IssuesSearchExpandListener implements MenuItem.OnActionExpandListener {
    final IssuesFragment fragment;

    IssuesSearchExpandListener(IssuesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        ViewPager pager = (ViewPager) fragment.getView().findViewById(R.id.viewPager);
        ((IssuesPagerAdapter) pager.getAdapter()).setSearchOpen(true);
        // getCount is read after setSearchOpen(true), so the index is taken in search mode. With
        // three pages, the pager goes to index 2.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        // Returning true lets the action view expand; returning false would suppress the
        // expansion.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        ViewPager pager = (ViewPager) fragment.getView().findViewById(R.id.viewPager);
        IssueManager.getInstance().filter("");
        ((IssuesPagerAdapter) pager.getAdapter()).setSearchOpen(false);
        // Returning true lets the action view collapse as usual.
        return true;
    }
}
