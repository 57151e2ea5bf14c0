/*
 * Pages through the verticals of an MIBIssue and turns EventBus events into navigation. The pager
 * registers with the bus when attached to a window and unregisters when detached. While
 * registered, its main-thread handlers map jump, hot-zone, popup, media, trigger and favorite
 * events onto page changes, or onto calls to the current VerticalFragment and, when visible, a
 * sibling overlay pager. Settled page changes are announced as sticky VerticalSelectedEvents, and
 * lastPosition holds the last one announced. The issue must be set through setMIBIssue before
 * paging, since setCurrentItem and several handlers read it without a null check.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.IssueViewerAdapter;
import com.alvavex.svenbenny.mibkit.adapters.OverlayAdapter;
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent;
import com.alvavex.svenbenny.mibkit.events.HotZoneEvent;
import com.alvavex.svenbenny.mibkit.events.IssueSelectedEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.events.MediaEvent;
import com.alvavex.svenbenny.mibkit.events.PopupEvent;
import com.alvavex.svenbenny.mibkit.events.ScrollToBlockEvent;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.events.TriggerEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalDownloadedEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.fragments.VerticalFragment;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.utils.Logger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class IssueViewPager extends ViewPager
{
    /**
     * Stays -1 until onAttachedToWindow records the first page, and notifyPageSelected ignores
     * every change while it is -1.
     */
    private int lastPosition = -1;
    private MIBIssue issue;
    /**
     * Set by setUserCanSwipe; when false, both touch callbacks return false and the user cannot
     * swipe between pages.
     */
    private boolean swipeEnabled = true;
    
    
    /**
     * notifyDataSetChanged lets the adapter refresh its pages after a vertical finishes
     * downloading.
     */
    public void onEventMainThread(VerticalDownloadedEvent event) {
    	this.getAdapter().notifyDataSetChanged();
    }

    /**
     * For this pager's own issue, the reply carries the last announced page; any other GUID gets
     * position -1.
     */
    public void onEventMainThread(IssueSelectedEvent event) {
        if (this.issue.guid.equals(event.mIssueGUID)) {
            VerticalSelectedEvent evt = new VerticalSelectedEvent();
            evt.mPosition = this.lastPosition;
            evt.mIssueGUID = event.mIssueGUID;
            EventBus.getDefault().post(evt);
        } else {
            VerticalSelectedEvent evt = new VerticalSelectedEvent();
            evt.mPosition = -1;
            evt.mIssueGUID = event.mIssueGUID;
            EventBus.getDefault().post(evt);
        }
    }

    public IssueViewPager(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        boolean retval = false;

        if (this.swipeEnabled) {
            try {
                retval = super.onInterceptTouchEvent(event);
            }
            // treat a rejected event as not intercepted
            catch (IllegalArgumentException e) {
                retval = false;
            }
        }

        return retval;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent)
    {
        boolean handled = false;
        if (this.swipeEnabled) {
            handled = super.onTouchEvent(motionEvent);
        } 
        return handled;
    }

    @Override
protected void onAttachedToWindow() {
    EventBus.getDefault().register(this);
    super.onAttachedToWindow();
    
    // A pending sticky jump is taken off the bus and applied here. On the first attach, its
    // setCurrentItem is not announced because lastPosition is still -1, so the page it lands on is
    // recorded and announced once below.
    JumpEvent ev = EventBus.getDefault().removeStickyEvent(JumpEvent.class);
    if (ev != null) {
        onEventMainThread(ev);
    }
    
    // Only the first attach with an issue set goes on; a later reattach keeps the existing
    // lastPosition and posts nothing.
    if (this.lastPosition >= 0 || this.issue == null) {
        return;
    }
    
    this.lastPosition = getCurrentItem();

    VerticalSelectedEvent evt = new VerticalSelectedEvent();
    evt.mPosition = lastPosition;
    evt.mIssueGUID = this.issue.guid;
    // Because the event is sticky, subscribers that register later still receive the current page.
    EventBus.getDefault().postSticky(evt);
}

    public void onEventMainThread(FavoriteEvent event) {
        VerticalFragment vf = ((IssueViewerAdapter) getAdapter())
                .getFragment(event.mVerticalPosition);

        if (vf != null) {
            // The bookmark icon is shown when mType is 1 and hidden through zero alpha otherwise.
            // A position whose fragment the adapter does not hold is skipped.
            vf.getView().findViewById(R.id.bookmarkIcon).setAlpha( ((event.mType == 1) ? 1.0F : 0.0F));
        }

    }

    public void onEventMainThread(PopupEvent event) {
        ((IssueViewerAdapter) getAdapter()).getFragment
                (getCurrentItem()).handlePopup(event.mPopup, event.mAction);

        // A visible overlay receives the same popup as the current page.
        if (this.issue.overlay != null) {
            // The overlay pager is looked up by id in this pager's parent, so it must be a sibling
            // view.
            OverlayViewPager ovp = (OverlayViewPager) ((View) getParent())
                    .findViewById(R.id.overlay);
            if ((ovp != null) && (ovp.getVisibility() == View.VISIBLE)) {
                VerticalFragment overlayPage = ((OverlayAdapter) ovp.getAdapter())
                        .getFragment(ovp.getCurrentItem());
                if (overlayPage != null) overlayPage.handlePopup(event.mPopup, event.mAction);
            }
        }
    }


    /**
     * Uses the same routing as popups: the current page first, then the current page of the
     * overlay pager if that pager is visible.
     */
    public void onEventMainThread(MediaEvent event) {
        ((IssueViewerAdapter) getAdapter()).getFragment
                (getCurrentItem()).handleMedia(event.mMediaId, event.mAction);

        if (this.issue.overlay != null) {
            OverlayViewPager ovp = (OverlayViewPager) ((View) getParent())
                    .findViewById(R.id.overlay);
            if ((ovp != null) && (ovp.getVisibility() == View.VISIBLE)) {
                VerticalFragment overlayPage = ((OverlayAdapter) ovp.getAdapter())
                        .getFragment(ovp.getCurrentItem());
                if (overlayPage != null) overlayPage.handleMedia(event.mMediaId, event.mAction);
            }
        }
    }
    
    public void onEventMainThread(JumpEvent event) {
    	Logger.debug("JumpEvent", "path: " + event.mPath);

        // Forms are tried in order: a bare index, "/", "//block", then
        // "/vertical[/block[/action]]". A null path with an invalid index falls through to the
        // isEmpty check below and is ignored.
        boolean processed = false;

        // A bare index jump is honoured only when it is at least 0 and below getCount().
        if ((event.mPath == null) && (event.mVerticalPosition != -1) && (event.mVerticalPosition >= 0)
                && (event.mVerticalPosition < getAdapter().getCount()))
        {
            setCurrentItem(event.mVerticalPosition);
            processed = true;
        }

        if (!processed)
        {
            if ((event.mPath != null) && (event.mPath.equals("/")))
            {
                ((IssueViewerAdapter) getAdapter())
                        .getFragment(getCurrentItem()).scrollToBlock("$top");

                return;
            }
        }

        if (!processed)
        {
            // Example: "//intro" split on "//" gives ["", "intro"], so index 1 is the block id. A
            // bare "//" gives no block id and is ignored.
            if ((event.mPath != null) && (event.mPath.startsWith("//")))
            {
                String[] pathComps = event.mPath.split("//");
                if (pathComps.length > 1)
                {
                    ((IssueViewerAdapter) getAdapter())
                            .getFragment(getCurrentItem()).scrollToBlock(pathComps[1]);
                }
            }
            else
            {
                // Also rejects a null path, since TextUtils.isEmpty treats null as empty.
                if ((TextUtils.isEmpty(event.mPath)) || (!event.mPath.substring(0, 1).equals("/"))) {
                    return;
                }

                int pageIdx = findPageIndex(event);

                // No page matched, so the first path component is compared with the overlay's
                // vertical id. The event is dropped if there is no overlay or the ids differ, and
                // a match leaves the pager where it is.
                if (pageIdx < 0)
                {
                    VerticalListElement vle = this.issue.overlay;
                    String overlayPath = event.mPath.split("/")[1];
                    if ((vle == null) || (overlayPath == null) || (!vle.verticalId.equals(overlayPath))) {
                        return;
                    }

                }
                else
                {
                    // Example: "/v12/intro/open" splits into ["", "v12", "intro", "open"], so
                    // index 2 is the block id and index 3 is the action.
                    String[] pathComps = event.mPath.split("/");
                    setCurrentItem(pageIdx);

                    if ((pathComps.length > 2) && (pathComps[2] != null))
                    {
                        ScrollToBlockEvent evt = new ScrollToBlockEvent();
                        evt.mPosition = pageIdx;
                        evt.mBlockID = pathComps[2];

                        if (pathComps.length > 3)
                        {
                            evt.mAction = pathComps[3];
                        }
                        // Being sticky, the scroll request stays on the bus for subscribers that
                        // register after the page change.
                        EventBus.getDefault().postSticky(evt);
                    }
                    return;
                }
            }
        }
    }

    public void onEventMainThread(TriggerEvent event) {
        Logger.debug("TriggerEvent", "triggerId: " + event.mTriggerId);

        ((IssueViewerAdapter) getAdapter())
                .getFragment(getCurrentItem()).handleTrigger(event.mTriggerId);

        if (this.issue.overlay != null) {
            OverlayViewPager ovp = (OverlayViewPager) ((View) getParent())
                    .findViewById(R.id.overlay);

            if (ovp != null) {
                if (ovp.getVisibility() == View.VISIBLE) {
                    VerticalFragment overlayPage = ((OverlayAdapter) ovp.getAdapter()).getFragment
                            (ovp.getCurrentItem());
                    if (overlayPage != null) overlayPage.handleTrigger(event.mTriggerId);
                }
            }
        }
    }

    public void onEventMainThread(HotZoneEvent hotZoneEvent) {

        // issue.hotZones is a bit mask of enabled zones. Bits are tested in the order 0x4, 0x1,
        // 0x2, so a value with both 0x4 and 0x1 set moves forward. A tap outside the enabled zones
        // becomes a SingleTapEvent.
        if ((this.issue.hotZones & hotZoneEvent.mZone) != 0)
        {
            Logger.debug("HotZoneEvent", "got hot-zone event: " + hotZoneEvent.mZone);

            if ((hotZoneEvent.mZone & 0x4) != 0)
            {
                // Moves relative to lastPosition rather than getCurrentItem(). A target outside 0
                // to getCount()-1 is not announced, because notifyPageSelected rejects it.
                setCurrentItem(this.lastPosition + 1);
            }
            else if ((hotZoneEvent.mZone & 0x1) != 0)
            {
                setCurrentItem(this.lastPosition - 1);
            }
            else if ((hotZoneEvent.mZone & 0x2) != 0)
            {
                ((IssueViewerAdapter) getAdapter())
                        .getFragment(getCurrentItem()).scrollToBlock("$top");

            }
        }
        else
        {
            SingleTapEvent evt = new SingleTapEvent();
            EventBus.getDefault().post(evt);
        }
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
        // The preferences file is cleared before it is rewritten, so only pages whose fragments
        // the adapter still holds keep a saved slide.
        SharedPreferences prefs = getContext()
                .getSharedPreferences("com.alvavex.svenbenny.mibkit.VerticalFragment", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();


        IssueViewerAdapter va = (IssueViewerAdapter) getAdapter();
        int count = va.getCount();
        for (int i = 0; i < count; i++) {
            VerticalFragment vf = va.getFragment(i);
            if (vf == null) {
                continue;
            }

            boolean saveSlide = false;

            if ((vf.element != null)&&(vf.element.saveSlidePosition)) {
                saveSlide = true;
            }

            if (saveSlide) {
                String currentSlide = vf.currentSlideId;
                if ((currentSlide != null) && (!currentSlide.equals(""))) {
                    // For the page at position 3 the key is vertical_3_currentSlideId. Null or
                    // empty slide ids are not stored.
                    edit.putString("vertical_" + vf.position + "_currentSlideId", currentSlide);
                }
            }

        }

        // apply commits in memory at once and writes to disk in the background.
        edit.apply();
    }

    /**
     * Resolves the first path component. $current, $next, $previous, $first and $last are relative
     * keywords: $next stays on the current page when it is the last one, and $previous stops at 0.
     * Anything else is matched against verticalId, and -1 means no match. On an empty adapter,
     * $last yields -1 and so falls through to the id search.
     */
    private int findPageIndex(JumpEvent event) {
        String verticalId = event.mPath.split("/")[1];
        int pageIndex = -1;

        if (verticalId.equals("$current")) {
            pageIndex = getCurrentItem();
        } else if (verticalId.equals("$next")) {
            pageIndex = getCurrentItem() + 1;
            if (getAdapter().getCount() <= pageIndex) {
                pageIndex = getCurrentItem();
            }
        } else if (verticalId.equals("$previous")) {
            pageIndex = getCurrentItem() - 1;
            if (pageIndex < 0) {
                pageIndex = 0;
            }
        } else if (verticalId.equals("$first")) {
            pageIndex = 0;
        } else if (verticalId.equals("$last")) {
            pageIndex = getAdapter().getCount() - 1;
        }

        // not a keyword: look the vertical up by its id
        if (pageIndex == -1) {
            ArrayList<VerticalListElement> verticals = this.issue.verticals;
            for (int i = 0; i < verticals.size(); i++) {
                if (verticals.get(i).verticalId.equals(verticalId)) {
                    return i;
                }
            }
        }

        return pageIndex;
    }

    private void notifyPageSelected(int position, float offset) {
        // Announces only settled moves to a new, in-range page after initialization.
        // onPageScrolled passes a non-zero offset while the pager is between pages, so a swipe is
        // announced once, when it comes to rest at offset 0.
        if ((this.lastPosition == -1) || (position < 0)
                || (position >= getAdapter().getCount())
                || (this.lastPosition == position)
                || (offset != 0.0F)) {
            return;
        }
        this.lastPosition = position;

        VerticalSelectedEvent evt = new VerticalSelectedEvent();
        evt.mPosition = position;
        evt.mIssueGUID = this.issue.guid;
        EventBus.getDefault().postSticky(evt);
    }

    @Override
    public final void setCurrentItem(int position, boolean smoothScroll) {
        // instantPaging overrides smoothScroll, so such issues jump without animation.
        super.setCurrentItem(position, !this.issue.instantPaging && smoothScroll);
        notifyPageSelected(position, 0.0F);
    }

    @Override
    public void setCurrentItem(int position) {
        if (this.issue.instantPaging) {
            super.setCurrentItem(position, false);
        } else {
            super.setCurrentItem(position);
        }
        notifyPageSelected(position, 0.0F);
    }

    @Override
    protected final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        notifyPageSelected(position, positionOffset);
    }

    public void setUserCanSwipe(boolean userCanSwipe) {
        this.swipeEnabled = userCanSwipe;
    }

    public void setMIBIssue(MIBIssue mibIssue) {
        this.issue = mibIssue;
    }

    @Override
    public void setAdapter(PagerAdapter pagerAdapter) {
        // The fragment lookups in this class cast getAdapter() to IssueViewerAdapter, so any other
        // adapter is rejected here; isInstance lets subclasses through.
        if (!IssueViewerAdapter.class.isInstance(pagerAdapter)) {
            throw new IllegalArgumentException(
                    "Adapter must be of type IssueViewerAdapter");
        }

        super.setAdapter(pagerAdapter);
    }
}
