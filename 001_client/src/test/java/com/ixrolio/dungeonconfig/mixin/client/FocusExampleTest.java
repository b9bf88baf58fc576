package com.ixrolio.dungeonconfig.mixin.client;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FocusExampleTest {

    @Test
    void onlyLosingFocusReleasesTheHeldKey() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FocusExample.run(new PrintStream(out, true));
        assertEquals("""
                before losing focus: W down
                after losing focus: W up
                before gaining focus: W down
                after gaining focus: W down
                """, out.toString().replace(System.lineSeparator(), "\n"));
    }
}
