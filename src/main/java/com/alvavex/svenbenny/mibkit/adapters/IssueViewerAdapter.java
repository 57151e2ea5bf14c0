/*
 * Feeds the issue pager one VerticalFragment per vertical, built by position. It mirrors the
 * pager's live fragments in a SparseArray: instantiateItem adds them and destroyItem drops them.
 * That lets getFragment reach any page the pager currently holds.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.alvavex.svenbenny.mibkit.fragments.VerticalFragment;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;

/** The pages of an issue: a VerticalFragment per vertical. */
public class IssueViewerAdapter extends FragmentStatePagerAdapter {
    /**
     * Package-visible, so that OverlayAdapter can read the issue's overlay.
     */
    final MIBIssue issue;
    private final SparseArray<VerticalFragment> fragments = new SparseArray<>();

    public IssueViewerAdapter(FragmentManager fragmentManager, MIBIssue issue) {
        super(fragmentManager);
        this.issue = issue;
    }

    @Override
    public Fragment getItem(int position) {
        // Called only when the FragmentManager has no fragment for the position. The false flag
        // marks a normal vertical.
        return VerticalFragment.newInstance(position, false);
    }

    @Override
    public int getCount() {
        return issue.verticals.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super returns either a restored fragment or one from getItem, so recording here catches
        // both.
        VerticalFragment fragment = (VerticalFragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        // Dropped before super removes the fragment, so getFragment never returns a page the pager
        // has let go.
        super.destroyItem(container, position, object);
    }

    /** The live fragment of a position, or null when the pager holds none there. */
    public VerticalFragment getFragment(int position) {
        return fragments.get(position);
    }
}
