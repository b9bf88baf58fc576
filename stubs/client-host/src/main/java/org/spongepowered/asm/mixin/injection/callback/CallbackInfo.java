package org.spongepowered.asm.mixin.injection.callback;

/** STAND-IN for the Mixin library's callback handle passed to each injected handler. */
public class CallbackInfo {
}
