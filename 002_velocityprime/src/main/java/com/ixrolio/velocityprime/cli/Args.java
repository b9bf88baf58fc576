/*
 * Splits a command line once, in the constructor, into positional arguments, option values,
 * boolean flags and everything after a bare "--". Typed lookups then read these and accept several
 * alias names. Each lookup records the name it matched in used, so unknown() lists only options
 * that no lookup has read, and it has to be called after all the lookups. Times accept plain
 * seconds, colon clock forms or h/m/s unit suffixes.
 */
package com.ixrolio.velocityprime.cli;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tiny dependency-free argument parser. Understands {@code --key value},
 * {@code --key=value}, {@code --flag}, and positional arguments.
 */
final class Args {

    private final List<String> positional = new ArrayList<>();
    private final Map<String, String> values = new HashMap<>();
    private final java.util.Set<String> flags = new java.util.HashSet<>();
    private final List<String> rest = new ArrayList<>();
    /**
     * Holds the names a lookup has matched; unknown() reports every stored key that is missing
     * from here.
     */
    private final java.util.Set<String> used = new java.util.HashSet<>();

    /**
     * Tokens in booleanFlags never take a value, so "--verbose file" leaves file positional. Any
     * other option takes the text after "=", or else the next token whatever it starts with, so
     * "--offset -5" stores -5. A repeated key keeps its last value.
     */
    Args(String[] argv, Set<String> booleanFlags) {
        int i = 0;
        while (i < argv.length) {
            String a = argv[i];
            // Everything after a bare "--" goes to rest untouched, even tokens that look like
            // options.
            if (a.equals("--")) {
                for (int j = i + 1; j < argv.length; j++) rest.add(argv[j]);
                break;
            }
            // A lone "-" and negative numbers such as -3 or -1.5 stay positional rather than being
            // read as options.
            if (a.startsWith("-") && a.length() > 1 && !isNumber(a)) {
                // One or two leading dashes are stripped, so -t and --t name the same key.
                String key = a.replaceFirst("^--?", "");
                String value = null;
                int eq = key.indexOf('=');
                if (eq >= 0) {
                    value = key.substring(eq + 1);
                    key = key.substring(0, eq);
                }
                // A boolean flag given as --flag=x is still just set, and the text after "=" is
                // dropped.
                if (booleanFlags.contains(key)) {
                    flags.add(key);
                } else if (value != null) {
                    values.put(key, value);
                } else if (i + 1 < argv.length) {
                    values.put(key, argv[++i]);
                } else {
                    throw new IllegalArgumentException("Missing value for " + a);
                }
            } else {
                positional.add(a);
            }
            i++;
        }
    }

    private static boolean isNumber(String s) {
        return s.matches("-\\d+(\\.\\d+)?");
    }

    List<String> positional() {
        return positional;
    }

    /**
     * Returns null rather than throwing when fewer than i+1 positionals were given.
     */
    String positional(int i) {
        return i < positional.size() ? positional.get(i) : null;
    }

    List<String> rest() {
        return rest;
    }

    /**
     * Checks the names in order and marks only the first one present as used.
     */
    boolean flag(String... names) {
        for (String n : names) {
            if (flags.contains(n)) {
                used.add(n);
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first alias found is marked used, so a second alias also given on the command line
     * stays unused and is listed by unknown().
     */
    String get(String... names) {
        for (String n : names) {
            if (values.containsKey(n)) {
                used.add(n);
                return values.get(n);
            }
        }
        return null;
    }

    String getOr(String def, String... names) {
        String v = get(names);
        return v == null ? def : v;
    }

    int getInt(int def, String... names) {
        String v = get(names);
        if (v == null) return def;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            // The message names only the first alias, even if another alias matched.
            throw new IllegalArgumentException("Expected a number for --" + names[0] + ", got '" + v + "'");
        }
    }

    /** Parse a time like {@code 90}, {@code 1:30}, {@code 1:02:30}, {@code 1m30s}. Seconds. */
    double getTime(double def, String... names) {
        String v = get(names);
        return v == null ? def : parseTime(v);
    }

    double getDouble(double def, String... names) {
        String v = get(names);
        if (v == null) return def;
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Expected a number for --" + names[0] + ", got '" + v + "'");
        }
    }

    /**
     * Tries the forms in order: plain seconds, then colon clock form, then summed unit pairs.
     */
    static double parseTime(String v) {
        String s = v.trim();
        // Blank input means zero seconds rather than an error.
        if (s.isEmpty()) return 0;
        if (s.matches("\\d+(\\.\\d+)?")) return Double.parseDouble(s);
        // Allows at most three colon-separated parts, and each step multiplies by 60, so 1:02:30
        // gives (1*60+2)*60+30 = 3750.
        if (s.matches("(\\d+:)?\\d{1,2}:\\d{1,2}(\\.\\d+)?")) {
            double t = 0;
            for (String p : s.split(":")) t = t * 60 + Double.parseDouble(p);
            return t;
        }
        // Every number-unit pair found is summed and text between pairs is skipped, so 1m30s gives
        // 60+30 = 90, while 1h30 gives 3600 because the trailing 30 has no unit.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+(?:\\.\\d+)?)([hms])").matcher(s);
        double t = 0;
        boolean any = false;
        while (m.find()) {
            any = true;
            double x = Double.parseDouble(m.group(1));
            t += switch (m.group(2)) {
                case "h" -> x * 3600;
                case "m" -> x * 60;
                default -> x;
            };
        }
        // Throws only when no pair matched at all.
        if (!any) throw new IllegalArgumentException("Bad time '" + v + "'. Use 90, 1:30 or 1m30s");
        return t;
    }

    /** Any {@code --flags} Velocity did not recognise — typos should not be silent. */
    List<String> unknown() {
        // Covers both value options and flags; the order follows the hash collections and is not
        // stable between runs.
        List<String> out = new ArrayList<>();
        for (String k : values.keySet()) if (!used.contains(k)) out.add("--" + k);
        for (String k : flags) if (!used.contains(k)) out.add("--" + k);
        return out;
    }
}
