/*
 * VerticalFragment removes the sticky copy of this event once mPosition matches its own position.
 */
package com.alvavex.svenbenny.mibkit.events;

/** Scrolls the vertical at mPosition to a block, and runs the block's action when there is one. */
public class ScrollToBlockEvent {
    public int mPosition;
    public String mBlockID;
    public String mAction;
}
