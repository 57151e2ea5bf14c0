/*
 * An immutable event carrying only the number of the screen to switch to.
 */
package com.alvavex.svenbenny.applib.events;

/** Shows the screen of this fragment number (WhiteLabelActivity.FRAGMENT_...). */
public class SwitchFragmentEvent {
    public final int mFragment;

    public SwitchFragmentEvent(int fragment) {
        mFragment = fragment;
    }
}
