package com.ixrolio.velocityprime.model;

import com.ixrolio.velocityprime.internal.Json;

import java.util.LinkedHashMap;
import java.util.Map;

/** One thumbnail image of a video. */
public record Thumbnail(String url, int width, int height) implements Json.JsonWritable {

    @Override
    public Object toJson() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("url", url);
        m.put("width", width);
        m.put("height", height);
        return m;
    }
}
