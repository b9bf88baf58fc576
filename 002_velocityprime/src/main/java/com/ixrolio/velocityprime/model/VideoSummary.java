/*
 * Holds a video's identity metadata and turns it into an insertion-ordered map for JSON output,
 * adding a watch URL built from the id.
 */
package com.ixrolio.velocityprime.model;

import com.ixrolio.velocityprime.internal.Json;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Identity metadata for a video, without any playback information.
 */
public record VideoSummary(
        String id,
        String title,
        String author,
        String channelId,
        long durationSeconds,
        long viewCount,
        String published,
        boolean live,
        List<Thumbnail> thumbnails
) implements Json.JsonWritable {

    /**
     * Built by plain concatenation, so a null id yields a URL ending in the text null.
     */
    public String url() {
        return "https://www.youtube.com/watch?v=" + id;
    }

    @Override
    public Object toJson() {
        // LinkedHashMap keeps insertion order, so keys come out in the order they are put.
        var m = new LinkedHashMap<String, Object>();
        m.put("id", id);
        m.put("url", url());
        m.put("title", title);
        m.put("author", author);
        m.put("channelId", channelId);
        m.put("durationSeconds", durationSeconds);
        m.put("viewCount", viewCount);
        m.put("published", published);
        m.put("live", live);
        m.put("thumbnails", thumbnails);
        return m;
    }
}
