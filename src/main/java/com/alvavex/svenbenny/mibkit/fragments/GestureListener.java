/*
 * Turns gestures on a VerticalFragment's page into EventBus events. A confirmed single tap is
 * mapped to a hot-zone value from the display metrics, the fragment's page size and its zone
 * offset, and a long press posts a LongPressEvent.
 */
package com.alvavex.svenbenny.mibkit.fragments;

import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.alvavex.svenbenny.mibkit.events.HotZoneEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;

import de.greenrobot.event.EventBus;

final class GestureListener extends GestureDetector.SimpleOnGestureListener
{
    final VerticalFragment fragment;
    
    GestureListener(VerticalFragment verticalFragment)
    {
        this.fragment = verticalFragment;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent event)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        // Fills the metrics from the default display, which requires the fragment to be attached
        // to an activity.
        this.fragment.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int zone = MibUtils.getHotZone(event, metrics, this.fragment.pageWidth, this.fragment.pageHeight, this.fragment.zoneOffset);
        
        HotZoneEvent hotZoneEvent = new HotZoneEvent();
        hotZoneEvent.mZone = zone;
        EventBus.getDefault().post(hotZoneEvent);
        // Returning true marks the tap as consumed.
        return true;
    }

    @Override
    public final void onLongPress(MotionEvent evt)
    {
        LongPressEvent lpe = new LongPressEvent();
        EventBus.getDefault().post(lpe);
    }
}
