/*
 * Shows a deck as swipeable images. setDeck installs an adapter that builds one ImageView per page
 * on demand and loads the slide's PNG through MibUtils, so an encrypted file is first decrypted to
 * a temporary file. getCurrentSlide maps the pager's position back to its slide.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvavex.svenbenny.mibkit.model.Deck;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;

import java.io.File;

/** The slides of a vertical's deck, each its image slides/&lt;id&gt;.png in the vertical's folder. */
public class DeckViewPager extends ViewPager {
    private Deck deck;

    public DeckViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * The adapter reads the deck passed in, not the field, so both refer to the same deck only
     * through this call. key is null for plain issues.
     */
    public void setDeck(final Deck deck, final String folder, final String key) {
        this.deck = deck;
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return deck.slides.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are keyed by the ImageView itself, which instantiateItem returns.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(container.getContext());
                String path = folder + File.separator + "slides" + File.separator + deck.slides.get(position).id + ".png";
                // Decoding runs on the calling thread every time a page is created. A file that
                // fails to decode gives a null bitmap and an empty page.
                image.setImageBitmap(BitmapFactory.decodeFile(MibUtils.getDecryptedPath(path, key)));
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    /**
     * Valid only after setDeck; before it the deck field is null.
     */
    public Slide getCurrentSlide() {
        return deck.slides.get(getCurrentItem());
    }
}
