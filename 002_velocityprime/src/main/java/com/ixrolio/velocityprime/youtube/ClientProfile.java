package com.ixrolio.velocityprime.youtube;

import com.ixrolio.velocityprime.internal.Json;
import com.ixrolio.velocityprime.internal.JsonPath;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * ClientProfile — the InnerTube client identities VelocityPrime can speak as.
 *
 * <p>A profile is the <em>whole</em> identity sent to YouTube: the JSON
 * {@code context.client} block, the {@code User-Agent} and the
 * {@code X-Youtube-Client-*} headers. Profiles are data-driven — load a JSON
 * file with {@link #fromFile} to provide your own clients.
 */
public record ClientProfile(
        String key,
        String clientName,
        String clientVersion,
        int clientId,
        String userAgent,
        Map<String, Object> context,
        boolean streams,
        boolean captions,
        boolean metadata) {

    /**
     * key, clientName, clientVersion and userAgent are required. A null context becomes empty.
     * Map.copyOf makes the map immutable, rejects null keys and values, and does not keep
     * insertion order.
     */
    public ClientProfile {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(clientName, "clientName");
        Objects.requireNonNull(clientVersion, "clientVersion");
        Objects.requireNonNull(userAgent, "userAgent");
        context = context == null ? Map.of() : Map.copyOf(context);
    }

    /** visionOS: streams only. */
    public static final ClientProfile VISIONOS = new ClientProfile("visionos", "VISIONOS", "1.02", 101,
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 15_7_3) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/26.0 Safari/605.1.15",
        Map.of("deviceMake", "Apple", "deviceModel", "RealityDevice17,1", "osName", "visionOS", "osVersion", "26.5.23O471"),
        true, false, false);

    /** Android VR: streams and captions; also used to download caption tracks. */
    public static final ClientProfile ANDROID_VR = new ClientProfile("android_vr", "ANDROID_VR", "1.65.10", 28,
        "com.google.android.apps.youtube.vr.oculus/1.65.10 (Linux; U; Android 12L; eureka-user Build/SQ3A.220605.009.A1) gzip",
        Map.of("deviceMake", "Oculus", "deviceModel", "Quest 3", "androidSdkVersion", 32L, "osName", "Android", "osVersion", "12L"),
        true, true, false);

    /** Android: streams and captions. */
    public static final ClientProfile ANDROID = new ClientProfile("android", "ANDROID", "21.26.364", 3,
        "com.google.android.youtube/21.26.364 (Linux; U; Android 11) gzip",
        Map.of("androidSdkVersion", 30L, "osName", "Android", "osVersion", "11"),
        true, true, false);

    /** iOS: streams only. */
    public static final ClientProfile IOS = new ClientProfile("ios", "IOS", "21.26.4", 5,
        "com.google.ios.youtube/21.26.4 (iPhone16,2; U; CPU iOS 18_3_2 like Mac OS X;)",
        Map.of("deviceMake", "Apple", "deviceModel", "iPhone16,2", "osName", "iPhone", "osVersion", "18.3.2.22D82"),
        true, false, false);

    /** Web: search, browse, next — and the visitor-data bootstrap. */
    public static final ClientProfile WEB = new ClientProfile("web", "WEB", "2.20260708.00.00", 1,
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/141.0.0.0 Safari/537.36,gzip(gfe)",
        Map.of(), false, false, true);

    /** Default list: visionOS first, then android_vr, android, ios, then web. */
    public static List<ClientProfile> defaults() {
        // The list is immutable; callers must copy it before changing it.
        return List.of(VISIONOS, ANDROID_VR, ANDROID, IOS, WEB);
    }

    /** Load client profiles from a {@code clients.json} (array, or {@code {"clients":[...]}}). */
    public static List<ClientProfile> fromFile(Path file) throws IOException {
        return fromJson(Files.readString(file, StandardCharsets.UTF_8));
    }

    /** Parse client profiles from JSON text (same schema as {@link #fromFile}). */
    public static List<ClientProfile> fromJson(String json) {
        Object root = Json.parse(json);
        // A bare top-level array is used directly. Otherwise the profiles come from the "clients"
        // member.
        List<Object> items = root instanceof List ? JsonPath.list(root) : JsonPath.list(root, "clients");
        List<ClientProfile> out = new ArrayList<>();
        for (Object o : items) {
            Map<String, Object> ctx = JsonPath.obj(o, "context");
            out.add(new ClientProfile(
                    req(o, "key"), req(o, "clientName"), req(o, "clientVersion"),
                    (int) JsonPath.lng(o, 0L, "clientId"), req(o, "userAgent"),
                    ctx == null ? Map.of() : new LinkedHashMap<>(ctx),
                    JsonPath.bool(o, true, "streams"),
                    JsonPath.bool(o, false, "captions"),
                    JsonPath.bool(o, false, "metadata")));
        }
        return out;
    }

    /** Serialize a profile list to {@code clients.json}. */
    public static String toJson(List<ClientProfile> profiles) {
        List<Object> list = new ArrayList<>();
        for (ClientProfile p : profiles) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("key", p.key);
            m.put("clientName", p.clientName);
            m.put("clientVersion", p.clientVersion);
            m.put("clientId", p.clientId);
            m.put("userAgent", p.userAgent);
            m.put("context", p.context);
            m.put("streams", p.streams);
            m.put("captions", p.captions);
            m.put("metadata", p.metadata);
            list.add(m);
        }
        // Always writes the wrapped {"clients":[...]} form, which fromJson reads back.
        return Json.pretty(Map.of("clients", list));
    }

    private static String req(Object o, String key) {
        String v = JsonPath.str(o, key);
        // One missing required field fails the whole load and names the field.
        if (v == null) throw new IllegalArgumentException("Client profile missing '" + key + "'");
        return v;
    }
}
