package com.ralritec.core.room;

import java.util.Arrays;
import java.util.List;

public class StringListConverter {

    /**
     * Whitespace around each comma is dropped, and so are trailing empty parts, so "a, b," gives
     * [a, b]. The result is fixed-size, and s must not be null.
     */
    public static List<String> splitCommaSeparated(String s) {
        return Arrays.asList(s.split("\\s*,\\s*"));
    }

    // Every element is followed by a comma, including the last one
    public static String joinCommaSeparated(List<String> list) {
        // An empty list gives "", and [a, b] gives "a,b,", which splitCommaSeparated turns back
        // into [a, b].
        String joined = "";
        for (String s : list) {
            joined += s + ",";
        }
        return joined;
    }
}
