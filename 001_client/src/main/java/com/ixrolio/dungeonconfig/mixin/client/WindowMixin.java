/*
 * Hooks the game window's focus callback so that losing focus calls ModKeys.releaseAll.
 */
package com.ixrolio.dungeonconfig.mixin.client;

import com.ixrolio.dungeonconfig.api.ModKeys;
import com.mojang.blaze3d.platform.Window;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Window.class)
public abstract class WindowMixin {
    /**
     * Injected at HEAD, so this runs before the window's own focus handling.
     */
    @Inject(method = "onFocus", at = @At("HEAD"))
    private void dungeonconfig$focus(long handle, boolean focused, CallbackInfo ci) {
        // Regaining focus does nothing here.
        if (!focused) ModKeys.releaseAll();
    }
}
