package com.ixrolio.dungeonconfig.mixin.client;

import com.ixrolio.dungeonconfig.api.ModKeys;
import com.mojang.blaze3d.platform.Window;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Does the host's part and no more: reads the mod's mixin config, finds the handler that
 * WindowMixin injects at the head of Window.onFocus, and runs a focus change through it the way
 * the Mixin runtime would, printing the mod's key state before and after each change.
 */
public final class FocusExample {
    static final int KEY_W = 87; // GLFW_KEY_W

    public static void main(String[] args) throws Exception {
        run(System.out);
    }

    static void run(PrintStream out) throws Exception {
        Method handler = headOfOnFocus(mixinClass());
        Window window = new Window();
        Object merged = new WindowMixin() { };
        ModKeys.press(KEY_W);
        for (boolean focused : new boolean[]{false, true}) {
            out.println("before " + (focused ? "gaining" : "losing") + " focus: W " + state());
            handler.invoke(merged, 1L, focused, new CallbackInfo("onFocus", false));
            window.onFocus(1L, focused);
            out.println("after " + (focused ? "gaining" : "losing") + " focus: W " + state());
            if (!focused) ModKeys.press(KEY_W); // the player holds W again once back in the game
        }
    }

    private static String state() {
        return ModKeys.isDown(KEY_W) ? "down" : "up";
    }

    /** The client mixin named in dungeonconfig.mixins.json. */
    private static Class<?> mixinClass() throws Exception {
        String config;
        try (InputStream in = FocusExample.class.getResourceAsStream("/dungeonconfig.mixins.json")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher pkg = Pattern.compile("\"package\"\\s*:\\s*\"([^\"]+)\"").matcher(config);
        Matcher client = Pattern.compile("\"client\"\\s*:\\s*\\[\\s*\"([^\"]+)\"").matcher(config);
        if (!pkg.find() || !client.find()) throw new IllegalStateException("no client mixin in the config");
        return Class.forName(pkg.group(1) + "." + client.group(1));
    }

    private static Method headOfOnFocus(Class<?> mixin) {
        for (Method m : mixin.getDeclaredMethods()) {
            Inject inject = m.getAnnotation(Inject.class);
            if (inject != null && Arrays.asList(inject.method()).contains("onFocus")
                    && inject.at()[0].value().equals("HEAD")) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new IllegalStateException("no handler at the head of onFocus");
    }
}
