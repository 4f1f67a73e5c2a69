package com.alvovan.lib.utils;

/**
 * Small text helpers for captions and user names.
 */
public class StringUtils {

    /**
     * Number of times sub occurs in text, without overlaps. A null or empty text gives 0.
     */
    public static int countOccurencies(String text, String sub) {
        if (text == null || text.isEmpty() || sub == null || sub.isEmpty()) {
            return 0;
        }
        int count = 0;
        int index = text.indexOf(sub);
        while (index != -1) {
            count++;
            index = text.indexOf(sub, index + sub.length());
        }
        return count;
    }

    /**
     * The name with the first letter of each word in upper case, for example "anna maria" gives
     * "Anna Maria". A null or empty name is returned as it is.
     */
    public static String nameCapInitials(String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }
        StringBuilder result = new StringBuilder(name.length());
        boolean wordStart = true;
        for (char c : name.toCharArray()) {
            result.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = Character.isWhitespace(c) || c == '-';
        }
        return result.toString();
    }
}
