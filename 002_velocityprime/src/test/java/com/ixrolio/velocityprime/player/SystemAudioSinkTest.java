package com.ixrolio.velocityprime.player;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SystemAudioSinkTest {

    @Test
    void withoutWasapiOutputGoesThroughJavaSoundNamingTheReason() {
        assertFalse(WasapiAudioSink.available());
        assertEquals("Java Sound (" + WasapiAudioSink.error() + ")", SystemAudioSink.backend());
        assertTrue(WasapiAudioSink.error().contains("Windows only"));
        try (SystemAudioSink sink = new SystemAudioSink()) {
            try {
                sink.open(48000, 2);
                assertEquals("Java Sound", sink.activeBackend());
            } catch (Exception noDevice) {
                // A machine without a sound card: the failure must come from Java Sound.
                assertTrue(Arrays.stream(noDevice.getStackTrace())
                        .anyMatch(e -> e.getClassName().equals(JavaSoundAudioSink.class.getName())), noDevice.toString());
            }
        }
    }
}
