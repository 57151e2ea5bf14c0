/*
 * A page change listener for a vertical's deck that keeps the page script's slide state in step
 * with the pager. Each time a slide is selected, and only while the fragment is active and has a
 * deck, it resets slides through VerticalFragment.resetSlide. It then starts the pager's current
 * slide with startSlide, which also records that slide as currentSlideId.
 */
package com.alvavex.svenbenny.mibkit.fragments;

import android.support.v4.view.ViewPager;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.views.DeckViewPager;

/**
 * Reacts to a slide change in the fragment's deck. It does nothing until the fragment is active
 * and its deck is loaded.
 */
final class SlideChangeListener extends ViewPager.SimpleOnPageChangeListener
{
    final VerticalFragment fragment;
    
    SlideChangeListener( VerticalFragment verticalFragment )
    {
        this.fragment = verticalFragment;
    }

    @Override
    public final void onPageSelected(int newSlide)
    {
        if ((this.fragment.active) && (this.fragment.element.getDeck() != null))
        {
            Logger.debug(VerticalFragment.TAG, "Slide is now: " + newSlide);
            
            // The slide comes from the DeckViewPager itself rather than from the newSlide index.
            Slide currentSlide = ( (DeckViewPager) this.fragment.getView().findViewById(R.id.deckViewPager)).getCurrentSlide();
            // Every slide whose id differs from the stored currentSlideId is reset. The slide shown
            // by the pager is then started.
            for (Slide slide : this.fragment.element.getDeck().slides)
            {
                if ( !slide.id.equals(this.fragment.currentSlideId)) VerticalFragment.resetSlide(this.fragment, slide);
            }
            // startSlide runs after the loop, so during the loop currentSlideId still names the
            // slide started before.
            VerticalFragment.startSlide(this.fragment, currentSlide);
        }
    }
}
