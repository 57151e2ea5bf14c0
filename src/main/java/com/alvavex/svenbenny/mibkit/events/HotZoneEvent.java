/*
 * A mutable event whose one field holds zone bits.
 */
package com.alvavex.svenbenny.mibkit.events;

/** A tap on a page, with the hot zone bits (MibUtils.getHotZone) where it fell. */
public class HotZoneEvent {
    public int mZone;
}
