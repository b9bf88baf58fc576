package com.ixrolio.velocityprime.model;

import com.ixrolio.velocityprime.internal.Json;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A playlist and the videos read from it.
 *
 * @param videoCount the count the playlist states, or -1 when unknown.
 */
public record Playlist(String id, String title, String author, long videoCount,
                       List<VideoSummary> videos) implements Json.JsonWritable {

    @Override
    public Object toJson() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("title", title);
        m.put("author", author);
        m.put("videoCount", videoCount);
        m.put("videos", videos);
        return m;
    }
}
