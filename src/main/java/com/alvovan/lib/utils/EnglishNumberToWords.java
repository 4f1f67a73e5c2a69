/*
 * Spells an int in English by splitting its magnitude into groups of three digits, lowest first.
 * Each nonzero group is worded by convertLessThanOneThousand, given its scale word, and put in
 * front of the words built so far. A minus prefix is added at the end.
 */
package com.alvovan.lib.utils;

/**
 * Spells an int in English words, e.g. 1234 gives "one thousand two hundred thirty four" and -7
 * gives "minus seven".
 */
public class EnglishNumberToWords {

    private static final String[] UNITS = {"zero", "one", "two", "three", "four", "five", "six",
            "seven", "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen",
            "sixteen", "seventeen", "eighteen", "nineteen"};
    private static final String[] TENS = {"", "", "twenty", "thirty", "forty", "fifty", "sixty",
            "seventy", "eighty", "ninety"};
    private static final String[] SCALES = {"", " thousand", " million", " billion"};

    public static String convert(int number) {
        if (number == 0) {
            return UNITS[0];
        }
        // The value is widened to long before it is negated, so Integer.MIN_VALUE (-2147483648)
        // becomes 2147483648 instead of staying negative.
        long n = number;
        String prefix = "";
        if (n < 0) {
            prefix = "minus ";
            n = -n;
        }
        StringBuilder words = new StringBuilder();
        // Each pass takes the lowest three digits: 1002003 gives chunk 3 at scale 0, chunk 2 at
        // scale 1 ("two thousand") and chunk 1 at scale 2, which reads "one million two thousand
        // three". Zero chunks are skipped, so a scale word never stands alone.
        for (int scale = 0; n > 0; scale++, n /= 1000) {
            int chunk = (int) (n % 1000);
            if (chunk != 0) {
                String part = convertLessThanOneThousand(chunk) + SCALES[scale];
                words.insert(0, words.length() == 0 ? part : part + " ");
            }
        }
        return prefix + words;
    }

    private static String convertLessThanOneThousand(int number) {
        StringBuilder words = new StringBuilder();
        if (number >= 100) {
            words.append(UNITS[number / 100]).append(" hundred");
            number %= 100;
        }
        if (number > 0) {
            if (words.length() > 0) {
                words.append(' ');
            }
            if (number < 20) {
                words.append(UNITS[number]);
            } else {
                words.append(TENS[number / 10]);
                if (number % 10 != 0) {
                    words.append(' ').append(UNITS[number % 10]);
                }
            }
        }
        return words.toString();
    }
}
