package com.ixrolio.dungeonconfig.api;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The mod's record of the keys it holds down, so that all of them can be let go at once. */
public final class ModKeys {
    private static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    private ModKeys() {
    }

    /** Holds {@code key} (a GLFW key code) down until it is released. */
    public static void press(int key) {
        HELD.add(key);
    }

    public static boolean isDown(int key) {
        return HELD.contains(key);
    }

    /** Releases every key the mod holds down, as when the window loses focus. */
    public static void releaseAll() {
        HELD.clear();
    }
}
