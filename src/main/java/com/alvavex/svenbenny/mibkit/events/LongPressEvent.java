package com.alvavex.svenbenny.mibkit.events;

/** A long press on a page: the reader marks or unmarks the current vertical as a favourite. */
public class LongPressEvent {
}
