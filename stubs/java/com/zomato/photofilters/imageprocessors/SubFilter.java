// Stand-in for the zomato photo filters (com.zomato.photofilters, not served here): pure Java, no native code.
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

/** One step of a Filter: a colour matrix applied to every pixel's red, green and blue (alpha kept). */
public abstract class SubFilter {
    protected final ColorMatrix matrix = new ColorMatrix();

    /** Changes a mutable bitmap in place; an immutable one is copied first. */
    public Bitmap process(Bitmap inputImage) {
        Bitmap out = inputImage.isMutable() ? inputImage : inputImage.copy(Bitmap.Config.ARGB_8888, true);
        int w = out.getWidth();
        int h = out.getHeight();
        int[] px = new int[w * h];
        out.getPixels(px, 0, w, 0, 0, w, h);
        float[] m = matrix.getArray();
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int r = (c >> 16) & 255;
            int g = (c >> 8) & 255;
            int b = c & 255;
            px[i] = (c & 0xFF000000) | channel(m, 0, r, g, b) << 16 | channel(m, 5, r, g, b) << 8 | channel(m, 10, r, g, b);
        }
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    private static int channel(float[] m, int row, int r, int g, int b) {
        return Math.max(0, Math.min(255, Math.round(m[row] * r + m[row + 1] * g + m[row + 2] * b + m[row + 4])));
    }
}
