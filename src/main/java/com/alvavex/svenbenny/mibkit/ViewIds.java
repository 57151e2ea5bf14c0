package com.alvavex.svenbenny.mibkit;

/** mibkit's view ids. */
public final class ViewIds {
    public static final int deckViewPager = R.id.deckViewPager;
    public static final int bookmarkIcon = R.id.bookmarkIcon;
    public static final int overlay = R.id.overlay;

    private ViewIds() {
    }
}
