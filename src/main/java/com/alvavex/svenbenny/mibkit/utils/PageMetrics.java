/*
 * Computes once, in the constructor, how far a thumbnail overhangs its page on each side, after
 * picking the page's width and height from the orientation. Example: a 400 by 300 thumbnail on a
 * 768 by 1024 portrait page scales to about 1365.3 units wide, giving (1365.3 - 768) / 2, about
 * 298.7.
 */
package com.alvavex.svenbenny.mibkit.utils;

/**
 * A thumbnail set against the page it shows. The page stands upright in portrait (orientation 1)
 * and on its side otherwise.
 */
public final class PageMetrics {
    /**
     * In page units, how far each side of the thumbnail reaches past the page when the thumbnail
     * is scaled to the page's height; 0 when it is no wider than the page.
     */
    public final float scaledWidth;

    public PageMetrics(int thumbWidth, int thumbHeight, int orientation, int pageWidth, int pageHeight) {
        int width = orientation == 1 ? Math.min(pageWidth, pageHeight) : Math.max(pageWidth, pageHeight);
        int height = orientation == 1 ? Math.max(pageWidth, pageHeight) : Math.min(pageWidth, pageHeight);
        float widthOnPage = thumbWidth * (float) height / thumbHeight;
        scaledWidth = Math.max(0F, (widthOnPage - width) / 2F);
    }
}
