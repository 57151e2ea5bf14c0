/*
 * Each change of the search text goes straight to IssueManager's filter, so results follow the
 * typing. A submit is handled as one more change.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.widget.SearchView;

import com.alvavex.svenbenny.whitelabelapplication.IssueManager;

/** Filters the products by the text typed in the search view. */
final class IssuesSearchQueryListener implements SearchView.OnQueryTextListener {
    final IssuesFragment fragment;

    IssuesSearchQueryListener(IssuesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning true here keeps the SearchView from running its default submit action.
        return onQueryTextChange(query);
    }

    @Override
    public boolean onQueryTextChange(String text) {
        IssueManager.getInstance().filter(text);
        // Returning true marks the change as handled, so the SearchView shows no suggestions of
        // its own.
        return true;
    }
}
