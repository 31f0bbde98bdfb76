package app.bundle;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Text checks and formatting shared by the screens: blank tests, compact counts, bidi clean-up of
 * user names and small string builders.
 */
public final class StringUtils {

    private static final String[] COMPACT_SUFFIXES = {"", "K", "M", "B"};

    private StringUtils() {
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(CharSequence text) {
        if (text == null) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * Shortens a count with K, M or B, e.g. 950 stays "950", 1234 gives "1.2K" and 45678 gives
     * "46K". A decimal is kept only below 10 of a unit, unless detailed is set, which keeps one
     * decimal at every size ("45.7K").
     */
    public static String formatCompact(long value, boolean detailed) {
        long abs = Math.abs(value);
        if (abs < 1000) {
            return Long.toString(value);
        }
        int unit = 0;
        double scaled = abs;
        while (scaled >= 1000 && unit < COMPACT_SUFFIXES.length - 1) {
            scaled /= 1000;
            unit++;
        }
        String number;
        if (detailed || scaled < 10) {
            // Truncated rather than rounded, so 1999 reads "1.9K" and never "2.0K".
            double truncated = Math.floor(scaled * 10) / 10;
            number = truncated == Math.floor(truncated)
                    ? Long.toString((long) truncated)
                    : String.format(Locale.US, "%.1f", truncated);
        } else {
            number = Long.toString((long) Math.floor(scaled));
        }
        return (value < 0 ? "-" : "") + number + COMPACT_SUFFIXES[unit];
    }

    /**
     * Counts under 10,000 keep every digit with locale grouping ("1,234"); larger ones are
     * shortened as in formatCompact.
     */
    public static String formatCount(int count) {
        if (Math.abs(count) < 10000) {
            return NumberFormat.getIntegerInstance().format(count);
        }
        return formatCompact(count, false);
    }

    /**
     * Removes the Unicode direction controls (embeddings, overrides, isolates and marks) that a
     * user could put in a name to reorder the text around it. Null stays null.
     */
    public static String sanitizeBidi(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder builder = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (isBidiControl(c)) {
                if (builder == null) {
                    builder = new StringBuilder(text.length());
                    builder.append(text, 0, i);
                }
            } else if (builder != null) {
                builder.append(c);
            }
        }
        return builder == null ? text : builder.toString();
    }

    private static boolean isBidiControl(char c) {
        return c == '\u200E' || c == '\u200F' || c == '\u061C'
                || (c >= '\u202A' && c <= '\u202E')
                || (c >= '\u2066' && c <= '\u2069');
    }

    /**
     * Turns a class-style name into words: "LessonCommentPage" gives "Lesson Comment Page". No
     * space is added at the start or where one is already present.
     */
    public static String spaceBeforeCapitals(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (i > 0 && Character.isUpperCase(c) && text.charAt(i - 1) != ' ') {
                builder.append(' ');
            }
            builder.append(c);
        }
        return builder.toString().trim();
    }

    /**
     * The 1-based line that holds the given character index, the numbering a WebView console
     * reports. An index past the end counts the whole text.
     */
    public static int lineNumberAt(String text, int index) {
        int line = 1;
        int end = Math.min(index, text.length());
        for (int i = 0; i < end; i++) {
            if (text.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }

    /**
     * A run of count spaces; zero or a negative count gives "".
     */
    public static String blankString(int count) {
        if (count <= 0) {
            return "";
        }
        char[] chars = new char[count];
        java.util.Arrays.fill(chars, ' ');
        return new String(chars);
    }

    /**
     * True for characters that show as text: letters, digits, punctuation, symbols and the plain
     * space. Controls, line breaks, format characters and unassigned code points are refused.
     */
    public static boolean isPrintable(char c) {
        if (c == ' ') {
            return true;
        }
        if (Character.isISOControl(c) || Character.isWhitespace(c)) {
            return false;
        }
        int type = Character.getType(c);
        return type != Character.FORMAT && type != Character.UNASSIGNED
                && type != Character.PRIVATE_USE && type != Character.SURROGATE;
    }

    /**
     * Keeps the first occurrence of each item, in the original order. Null gives an empty list.
     */
    public static <T> List<T> removeDuplicates(List<T> items) {
        if (items == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(new LinkedHashSet<>(items));
    }

    /**
     * Keeps only ASCII letters and digits.
     */
    public static String alphanumericOnly(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Upper-cases the first character and leaves the rest as it is.
     */
    public static String capitalize(String text) {
        if (isEmpty(text)) {
            return text;
        }
        char first = text.charAt(0);
        if (Character.isUpperCase(first)) {
            return text;
        }
        return Character.toUpperCase(first) + text.substring(1);
    }
}
