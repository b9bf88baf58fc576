package com.ixrolio.velocityprime.model;

import com.ixrolio.velocityprime.internal.Json;

import java.util.LinkedHashMap;
import java.util.Map;

/** One chapter of a video, in seconds from its start. */
public record Chapter(String title, double startSeconds, double endSeconds) implements Json.JsonWritable {

    @Override
    public Object toJson() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("title", title);
        m.put("startSeconds", startSeconds);
        m.put("endSeconds", endSeconds);
        return m;
    }
}
