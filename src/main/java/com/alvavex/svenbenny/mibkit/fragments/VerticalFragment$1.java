package com.alvavex.svenbenny.mibkit.fragments;

import android.support.v4.view.ViewPager;

import com.alvavex.svenbenny.mibkit.ViewIds;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.views.DeckViewPager;

/**
 * Reacts to a slide change in the fragment's deck. It does nothing until the fragment is active
 * and its deck is loaded.
 */
final class VerticalFragment$1 extends ViewPager.SimpleOnPageChangeListener
{
    final VerticalFragment fragment;
    
    VerticalFragment$1( VerticalFragment verticalFragment )
    {
        this.fragment = verticalFragment;
    }

    @Override
    public final void onPageSelected(int newSlide)
    {
        if ((this.fragment.active) && (this.fragment.element.getDeck() != null))
        {
            Logger.debug(VerticalFragment.TAG, "Slide is now: " + newSlide);
            
            Slide currentSlide = ( (DeckViewPager) this.fragment.getView().findViewById(ViewIds.deckViewPager)).getCurrentSlide();
            // Every slide whose id differs from the stored currentSlideId goes through
            // access$3000. The slide shown by the pager then goes through access$3300.
            for (Slide slide : this.fragment.element.getDeck().slides)
            {
                if ( !slide.id.equals(this.fragment.currentSlideId)) VerticalFragment.access$3000(this.fragment, slide);
            }
            VerticalFragment.access$3300(this.fragment, currentSlide);
        }
    }
}
