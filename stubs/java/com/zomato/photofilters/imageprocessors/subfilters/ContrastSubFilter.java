// Stand-in for the zomato photo filters (com.zomato.photofilters, not served here): pure Java, no native code.
package com.zomato.photofilters.imageprocessors.subfilters;

import com.zomato.photofilters.imageprocessors.SubFilter;

/** Scales each channel's distance from mid grey by the contrast (1 keeps the image). */
public class ContrastSubFilter extends SubFilter {
    public ContrastSubFilter(float contrast) {
        float t = 128 * (1 - contrast);
        matrix.set(new float[] {contrast, 0, 0, 0, t, 0, contrast, 0, 0, t, 0, 0, contrast, 0, t, 0, 0, 0, 1, 0});
    }
}
