package com.sollavo.v2.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/**
 * Blurred backgrounds for images, done in Java (no RenderScript).
 */
public class ImageUtils {

    /**
     * Each pass averages up to 7 pixels (3 on each side). Near an edge fewer are used: pixel 0
     * averages 4.
     */
    private static final int BLUR_RADIUS = 3;

    public ImageUtils(Context context) {
        // Nothing to keep: the blur needs no context.
    }

    /**
     * Returns a copy of the bitmap scaled to width x height and box blurred.
     */
    public Bitmap getBlurredBackground(Bitmap bitmap, int width, int height) {
        // The blur works on the scaled copy; the input bitmap is only read.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] tmp = new int[pixels.length];
        // First pass goes across each row; the result lands in tmp.
        boxBlur(pixels, tmp, width, height, 1, width);
        // Second pass goes down each column, reading tmp and writing back into pixels. Column x
        // uses x, x+width, x+2*width.
        boxBlur(tmp, pixels, height, width, width, 1);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    public static void setBackground(View view, Bitmap bitmap) {
        view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
    }

    /**
     * Averages each pixel with its neighbours along one direction: lines of length len,
     * step apart inside a line, lineStep apart between lines.
     */
    private static void boxBlur(int[] in, int[] out, int len, int lines, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped to the line, so n is between 1 and 7 and the division
                // never divides by zero.
                for (int k = Math.max(0, i - BLUR_RADIUS); k <= Math.min(len - 1, i + BLUR_RADIUS); k++) {
                    int p = in[base + k * step];
                    // Unsigned shift, so an alpha of 255 adds 255 and not a negative value.
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                // Each channel averages to at most 255, so channels cannot spill into each other.
                out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
