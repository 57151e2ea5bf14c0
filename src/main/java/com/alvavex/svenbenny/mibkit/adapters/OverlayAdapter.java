/*
 * Reuses IssueViewerAdapter's fragment tracking for the overlay pager, which holds zero or one
 * page.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.alvavex.svenbenny.mibkit.fragments.VerticalFragment;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;

/** The one page of the overlay pager: the issue's overlay vertical. */
public class OverlayAdapter extends IssueViewerAdapter {
    public OverlayAdapter(FragmentManager fragmentManager, MIBIssue issue) {
        super(fragmentManager, issue);
    }

    @Override
    public Fragment getItem(int position) {
        // The true flag makes VerticalFragment take issue.overlay and position -1, whatever
        // position it is given.
        return VerticalFragment.newInstance(position, true);
    }

    @Override
    public int getCount() {
        return issue.overlay == null ? 0 : 1;
    }
}
