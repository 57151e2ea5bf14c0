package com.alvavex.svenbenny.mibkit;

/** mibkit's dimension resources. */
public final class Dimens {
    public static final int default_scrubber_preview_height = R.dimen.default_scrubber_preview_height;
    public static final int default_scrubber_preview_width = R.dimen.default_scrubber_preview_width;

    private Dimens() {
    }
}
