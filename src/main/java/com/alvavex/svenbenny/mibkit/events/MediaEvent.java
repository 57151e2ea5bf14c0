/*
 * A mutable event pairing a media element id with an action.
 */
package com.alvavex.svenbenny.mibkit.events;

/** An action (such as play) on a media element of the current page. */
public class MediaEvent {
    public String mMediaId;
    public String mAction;
}
