/*
 * Checks that Json parses to maps, lists, Long and other values, and that pretty and write both
 * give text that parses back to the same tree, with key order and nulls kept.
 */
package com.ixrolio.velocityprime.internal;

import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JsonTest {

    @Test
    void prettyOutputParsesBackToTheSameTree() {
        String text = "{\"z\":1,\"a\":[true,null,2.5,\"\\u00e9\\ud83d\\ude00\\n\"],\"m\":{},\"n\":-32}";
        Object tree = Json.parse(text);
        assertEquals(tree, Json.parse(Json.pretty(tree)));
        assertEquals(text.replace("\\u00e9\\ud83d\\ude00", "\u00e9\ud83d\ude00"), Json.write(tree));
        assertEquals(32L, Json.parseObject("{\"n\":32}").get("n"));
    }

    @Test
    void objectsKeepDocumentOrderAndNullValues() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("video", "v");
        m.put("audio", null);
        // NaN has no JSON form and is written as null.
        m.put("rate", Double.NaN);
        assertEquals("{\"video\":\"v\",\"audio\":null,\"rate\":null}", Json.write(m));
        assertEquals(List.of("c", "a", "b"), List.copyOf(Json.parseObject("{\"c\":0,\"a\":0,\"b\":0}").keySet()));
    }

    @Test
    void malformedInputIsRejected() {
        // Trailing text, a missing value, a trailing comma, an unclosed string, single quotes and
        // empty input must all throw IllegalArgumentException.
        for (String bad : List.of("{\"a\":1} x", "{\"a\":}", "[1,]", "\"open", "{'a':1}", "")) {
            assertThrows(IllegalArgumentException.class, () -> Json.parse(bad), bad);
        }
        assertThrows(IllegalArgumentException.class, () -> Json.parseObject("[1]"));
    }
}
