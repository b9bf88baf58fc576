package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** STAND-IN for the Mixin library's injection point, such as "HEAD". */
@Retention(RetentionPolicy.RUNTIME)
public @interface At {
    String value();
}
