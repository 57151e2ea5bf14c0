/*
 * Two public string fields, both null until set, for example by BannerTypeAdapter.
 */
package com.alvavex.svenbenny.serviceplus.pojos;

/** A promotional banner of the config: an image and where a tap on it leads. */
public class Banner {
    public String imageUrl;
    public String targetUrl;
}
