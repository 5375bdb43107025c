package text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class StringExtensions {

    private StringExtensions() {
    }

    public static boolean contains(String s, String other, boolean ignoreCase) {
        return ignoreCase ? s.toLowerCase(Locale.ROOT).contains(other.toLowerCase(Locale.ROOT)) : s.contains(other);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** n spaces. */
    public static String spaces(int n) {
        return " ".repeat(n);
    }

    /** The parts of s between the delimiters, each delimiter taken literally. */
    public static List<String> split(String s, String[] delimiters) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        while (true) {
            int at = -1;
            String found = null;
            for (String delimiter : delimiters) {
                int index = s.indexOf(delimiter, start);
                if (index >= 0 && (at < 0 || index < at)) {
                    at = index;
                    found = delimiter;
                }
            }
            if (found == null) break;
            parts.add(s.substring(start, at));
            start = at + found.length();
        }
        parts.add(s.substring(start));
        return parts;
    }

    public static Integer toIntOrNull(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** s with every occurrence of oldValue replaced, literally. */
    public static String replace(String s, String oldValue, String newValue) {
        return s.replace(oldValue, newValue);
    }
}
