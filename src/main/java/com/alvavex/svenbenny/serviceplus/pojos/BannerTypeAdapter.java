/*
 * Gson adapter that maps a Banner's two fields to the JSON names image and url, in both
 * directions.
 */
package com.alvavex.svenbenny.serviceplus.pojos;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/** Reads and writes a Banner as {"image": url, "url": target}. */
public class BannerTypeAdapter extends TypeAdapter<Banner> {
    @Override
    public void write(JsonWriter out, Banner banner) throws IOException {
        out.beginObject().name("image").value(banner.imageUrl).name("url").value(banner.targetUrl).endObject();
    }

    @Override
    public Banner read(JsonReader in) throws IOException {
        Banner banner = new Banner();
        // Names other than image and url are passed over with skipValue, so extra fields do not
        // break parsing. A missing name leaves its field null.
        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            if (name.equals("image")) {
                banner.imageUrl = in.nextString();
            } else if (name.equals("url")) {
                banner.targetUrl = in.nextString();
            } else {
                in.skipValue();
            }
        }
        in.endObject();
        return banner;
    }
}
