/*
 * A mutable event pairing a popup id with an action.
 */
package com.alvavex.svenbenny.mibkit.events;

/** An action (such as show) on a popup of the current page. */
public class PopupEvent {
    public String mPopup;
    public String mAction;
}
