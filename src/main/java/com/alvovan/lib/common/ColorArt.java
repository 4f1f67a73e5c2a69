package com.alvovan.lib.common;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

/**
 * Colours taken from a picture, for text drawn over or beside it: the background colour is the
 * most frequent colour of the picture's edges, the primary colour the most frequent colour of the
 * whole picture that stands out against it (black or white when none does).
 */
public class ColorArt {

    private static final int SCALED = 120;
    private final int mBackgroundColor;
    private final int mPrimaryColor;

    public ColorArt(Bitmap bitmap) {
        Bitmap small = Bitmap.createScaledBitmap(bitmap, SCALED, SCALED, false);
        Map<Integer, Integer> edge = new HashMap<>();
        Map<Integer, Integer> all = new HashMap<>();
        for (int y = 0; y < SCALED; y++) {
            for (int x = 0; x < SCALED; x++) {
                int color = quantize(small.getPixel(x, y));
                all.merge(color, 1, Integer::sum);
                if (x == 0 || y == 0 || x == SCALED - 1 || y == SCALED - 1) {
                    edge.merge(color, 1, Integer::sum);
                }
            }
        }
        mBackgroundColor = mostFrequent(edge, Color.WHITE, -1);
        mPrimaryColor = mostFrequent(all, isDark(mBackgroundColor) ? Color.WHITE : Color.BLACK, mBackgroundColor);
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public int getPrimaryColor() {
        return mPrimaryColor;
    }

    /**
     * Drops the low bits of each channel, so near shades count as one colour.
     */
    private static int quantize(int color) {
        return Color.rgb(Color.red(color) & 0xF0, Color.green(color) & 0xF0, Color.blue(color) & 0xF0);
    }

    /**
     * The most frequent colour; with a contrast colour given (not -1), only colours that stand
     * out against it count.
     */
    private static int mostFrequent(Map<Integer, Integer> counts, int fallback, int contrastTo) {
        int best = fallback;
        int bestCount = 0;
        for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
            if (contrastTo != -1 && !contrasts(entry.getKey(), contrastTo)) continue;
            if (entry.getValue() > bestCount) {
                bestCount = entry.getValue();
                best = entry.getKey();
            }
        }
        return best;
    }

    private static double luminance(int color) {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    }

    private static boolean isDark(int color) {
        return luminance(color) < 0.5;
    }

    private static boolean contrasts(int a, int b) {
        return Math.abs(luminance(a) - luminance(b)) > 0.4;
    }
}
