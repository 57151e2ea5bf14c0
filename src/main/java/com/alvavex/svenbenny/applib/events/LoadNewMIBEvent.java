/*
 * An immutable event carrying one issue folder path for the reader to open.
 */
package com.alvavex.svenbenny.applib.events;

/** Opens the downloaded issue of this folder in the reader. */
public class LoadNewMIBEvent {
    public final String mMIBPath;

    public LoadNewMIBEvent(String mibPath) {
        mMIBPath = mibPath;
    }
}
