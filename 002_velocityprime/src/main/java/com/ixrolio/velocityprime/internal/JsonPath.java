/*
 * Reads trees of Map, List, String, Number and Boolean values as a JSON parser yields them. get()
 * follows a path of keys and indices and returns null on any mismatch. The typed accessors build
 * on get() and turn wrong or missing values into null, an empty list or a caller default. text()
 * flattens the common text-node shapes. findAll() and findFirst() share walk(), which gathers
 * every value stored under a key in depth-first document order before handing them to a sink.
 */
package com.ixrolio.velocityprime.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Safe walking of parsed JSON trees, plus a field finder by key name. */
public final class JsonPath {
    private JsonPath() {
    }

    /** Walks a parsed JSON tree; keys are String, indices are Integer. Null if any step is missing. */
    public static Object get(Object root, Object... path) {
        Object cur = root;
        for (Object p : path) {
            if (cur == null) {
                return null;
            }
            if (p instanceof String && cur instanceof Map) {
                cur = ((Map<?, ?>) cur).get(p);
            } else if (p instanceof Integer && cur instanceof List) {
                List<?> l = (List<?>) cur;
                int idx = (Integer) p;
                if (idx < 0) {
                    // A negative index counts from the end, so -1 picks the last element and -5 on
                    // a 3-element list gives null.
                    idx += l.size();
                }
                cur = idx >= 0 && idx < l.size() ? l.get(idx) : null;
            } else {
                // A key on a List, an index on a Map, or any other step type ends the walk with
                // null.
                return null;
            }
        }
        return cur;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> obj(Object root, Object... path) {
        Object o = get(root, path);
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> list(Object root, Object... path) {
        Object o = get(root, path);
        // Returns an empty list rather than null so callers can iterate without a check.
        return o instanceof List ? (List<Object>) o : Collections.emptyList();
    }

    public static String str(Object root, Object... path) {
        Object o = get(root, path);
        if (o == null) {
            return null;
        }
        if (o instanceof String) {
            return (String) o;
        }
        // Numbers and booleans come back as their toString(), while maps and lists give null.
        return (o instanceof Number || o instanceof Boolean) ? o.toString() : null;
    }

    public static long lng(Object root, long def, Object... path) {
        Object o = get(root, path);
        if (o instanceof Number) {
            // Fractional numbers truncate, so 3.9 gives 3.
            return ((Number) o).longValue();
        }
        if (o instanceof String) {
            try {
                // Numeric strings are accepted after trimming, and an unparsable string falls back
                // to def.
                return Long.parseLong(((String) o).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return def;
    }

    public static double dbl(Object root, double def, Object... path) {
        Object o = get(root, path);
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        if (o instanceof String) {
            try {
                return Double.parseDouble(((String) o).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return def;
    }

    public static boolean bool(Object root, boolean def, Object... path) {
        Object o = get(root, path);
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        // Any string other than "true" (case ignored) gives false, not def.
        return o instanceof String ? Boolean.parseBoolean((String) o) : def;
    }

    /**
     * Text of a node shaped as a plain string, {@code {simpleText}},
     * {@code {content}} or {@code {runs:[{text}]}}.
     */
    public static String text(Object node) {
        if (node == null) {
            return null;
        }
        if (node instanceof String) {
            return (String) node;
        }
        // simpleText is tried before content, and content before runs. Because str() also converts
        // numbers and booleans, a numeric simpleText still counts as text.
        String simple = str(node, "simpleText");
        if (simple != null) {
            return simple;
        }
        String content = str(node, "content");
        if (content != null) {
            return content;
        }
        List<Object> runs = list(node, "runs");
        if (runs.isEmpty()) {
            return null;
        }
        // Runs without a text value are skipped, so runs that hold no text give an empty string,
        // not null.
        StringBuilder b = new StringBuilder();
        for (Object r : runs) {
            String t = str(r, "text");
            if (t != null) {
                b.append(t);
            }
        }
        return b.toString();
    }

    /** All maps keyed {@code key} anywhere beneath {@code root}, in document order. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> findAll(Object root, String key) {
        List<Map<String, Object>> out = new ArrayList<>();
        walk(root, key, o -> {
            // Hits that are not maps are dropped.
            if (o instanceof Map) {
                out.add((Map<String, Object>) o);
            }
        });
        return out;
    }

    /** First non-null value keyed {@code key} beneath {@code root}, or {@code null}. */
    public static Object findFirst(Object root, String key) {
        Object[] hit = new Object[1];
        walk(root, key, o -> {
            // walk() passes only non-null hits, in document order, so the first one is the
            // earliest match. The one-slot array lets the lambda store it.
            if (hit[0] == null) {
                hit[0] = o;
            }
        });
        return hit[0];
    }

    @SuppressWarnings("unchecked")
    private static void walk(Object node, String key, Consumer<Object> sink) {
        // Document order: an explicit stack (depth-first), matched on values
        // found during the descent. JSON trees are shallow, but malformed input
        // must not be able to blow the stack.
        ArrayList<Object> stack = new ArrayList<>();
        stack.add(node);
        List<Object> ordered = new ArrayList<>();
        while (!stack.isEmpty()) {
            // Popping from the end while pushing children in reverse makes the first child come
            // off next, which gives a pre-order traversal.
            Object cur = stack.remove(stack.size() - 1);
            if (cur instanceof Map) {
                Map<String, Object> m = (Map<String, Object>) cur;
                // A map's own match is recorded before any match in its descendants. If the
                // matched value is itself a container, it is also descended, so nested matches
                // under the same key are found too.
                Object hit = m.get(key);
                if (hit != null) {
                    ordered.add(hit);
                }
                // The values are copied so they can be indexed backwards. Sibling order follows
                // the map's own iteration order.
                List<Object> kids = new ArrayList<>(m.values());
                for (int k = kids.size() - 1; k >= 0; k--) {
                    Object v = kids.get(k);
                    if (v instanceof Map || v instanceof List) {
                        stack.add(v);
                    }
                }
            } else if (cur instanceof List) {
                List<Object> l = (List<Object>) cur;
                for (int k = l.size() - 1; k >= 0; k--) {
                    Object v = l.get(k);
                    if (v instanceof Map || v instanceof List) {
                        stack.add(v);
                    }
                }
            }
        }
        // The sink runs only after the whole traversal, in the order the hits were collected.
        ordered.forEach(sink);
    }
}
