/*
 * A ViewPager with no behaviour of its own beyond the XML inflation constructor, which passes the
 * attributes on to ViewPager.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The pager of the overlay vertical, laid above the IssueViewPager. */
public class OverlayViewPager extends ViewPager {
    public OverlayViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
