/*
 * A mutable event, posted by a page's script bridge, that carries a trigger id.
 */
package com.alvavex.svenbenny.mibkit.events;

/** Fires a trigger of the current page. */
public class TriggerEvent {
    public String mTriggerId;
}
