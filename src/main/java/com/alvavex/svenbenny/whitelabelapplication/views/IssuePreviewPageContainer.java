/*
 * Turns off child clipping on itself and on the pager, so pages beside the current one draw
 * outside the pager's bounds. Touches that reach the container are passed to the pager, so swiping
 * over the side pages turns them.
 */
package com.alvavex.svenbenny.whitelabelapplication.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/** Holds the preview's pager so that its neighbouring pages show, and hands it the touches around it. */
public class IssuePreviewPageContainer extends FrameLayout {
    private ViewPager pager;

    public IssuePreviewPageContainer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setClipChildren(false);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.setClipChildren(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before setViewPager is called, the container returns false and takes no touches.
        return pager != null && pager.dispatchTouchEvent(event);
    }
}
