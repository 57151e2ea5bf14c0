package com.alvavex.svenbenny.mibkit.model;

import java.util.ArrayList;

/** The slides of a vertical, shown one at a time in a DeckViewPager. */
public class Deck {
    public final ArrayList<Slide> slides = new ArrayList<>();
}
