package com.alvavex.svenbenny.mibkit;

/** mibkit's layout resources. */
public final class Layouts {
    public static final int scrubber_thumbnail = R.layout.scrubber_thumbnail;

    private Layouts() {
    }
}
