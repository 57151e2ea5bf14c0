package com.alvavex.svenbenny.mibkit.events;

/** A tap outside the hot zones: shows or hides the scrubber. */
public class SingleTapEvent {
}
