package com.mojang.blaze3d.platform;

/**
 * STAND-IN for the Minecraft client's game window, with only what 001_client's mixin targets. The
 * game's own focus handling is not rebuilt: the Mixin runtime injects handlers at its head.
 */
public class Window {

    /** GLFW's focus callback for the window {@code handle}. */
    public void onFocus(long handle, boolean focused) {
    }
}
