// Stand-in for the zomato photo filters (com.zomato.photofilters, not served here): pure Java, no native code.
package com.zomato.photofilters.imageprocessors.subfilters;

import com.zomato.photofilters.imageprocessors.SubFilter;

/** Adds depth times each colour factor (0..1) to that channel. */
public class ColorOverlaySubFilter extends SubFilter {
    public ColorOverlaySubFilter(int depth, float red, float green, float blue) {
        matrix.set(new float[] {1, 0, 0, 0, depth * red, 0, 1, 0, 0, depth * green, 0, 0, 1, 0, depth * blue, 0, 0, 0, 1, 0});
    }
}
