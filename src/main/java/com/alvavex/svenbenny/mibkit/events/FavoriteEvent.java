/*
 * Posted by ContentFragment after it toggles a favourite.
 */
package com.alvavex.svenbenny.mibkit.events;

/** Shows (mType 1) or hides the bookmark icon of the vertical at mVerticalPosition. */
public class FavoriteEvent {
    public int mVerticalPosition;
    public int mType;
}
