/*
 * Carries a single slide id, which VerticalListElement fills from the id attribute of a slide
 * element.
 */
package com.alvavex.svenbenny.mibkit.model;

/** One slide of a deck; its image is slides/&lt;id&gt;.png in the vertical's folder. */
public class Slide {
    public String id;
}
