/*
 * Fixes the edge cases of the chapter, caption and view-count parsers with literal inputs and
 * exact expected values, so any change to the parsing rules shows up here.
 */
package com.ixrolio.velocityprime.youtube;

import com.ixrolio.velocityprime.model.Chapter;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules that info, captions and search output rest on. */
class ParsingRulesTest {

    @Test
    void chaptersNeedTwoIncreasingStampsFromZero() {
        // 1:30 gives 90 s and ends the Intro chapter, and the last chapter runs to the 300 s
        // length. The later "1:00" line is dropped because it is not after 1:30.
        assertEquals(List.of(new Chapter("Intro", 0, 90), new Chapter("Main", 90, 300)),
                PlayerParser.chaptersFromDescription("0:00 Intro\n1:30 Main\n1:00 skipped", 300));
        // No chapters are produced when the first stamp is not 0:00, or when only one stamp is
        // present.
        assertTrue(PlayerParser.chaptersFromDescription("0:10 Late\n1:30 Main", 300).isEmpty());
        assertTrue(PlayerParser.chaptersFromDescription("0:00 Only one", 300).isEmpty());
    }

    @Test
    void overlappingCuesAreCutAndTheLegacyLayoutIsRead() {
        // Times are in milliseconds and become seconds. The first cue would run to 2.5 s but is
        // cut at 1 s, where the next cue starts. Entities are decoded and <br /> becomes a
        // newline.
        assertEquals(List.of(new Captions.Cue(0, 1, "a & b"), new Captions.Cue(1, 3, "line\nbreak")),
                Captions.parse("<p t=\"0\" d=\"2500\">a &amp; b</p><p t=\"1000\" d=\"2000\">line<br />break</p>"));
        assertEquals(List.of(new Captions.Cue(1.5, 2, "old")),
                Captions.parse("<transcript><text start=\"1.5\" dur=\"0.5\">old</text></transcript>"));
    }

    @Test
    void viewCountsReadPlainAndAbbreviatedText() {
        assertEquals(1_234_567, Listings.digits("1,234,567 views"));
        assertEquals(1_200_000, Listings.digits("1.2M views"));
        assertEquals(0, Listings.digits("No views"));
        // Text that holds no number gives -1, which keeps it apart from "No views", which reads as
        // 0.
        assertEquals(-1, Listings.digits("views"));
    }
}
