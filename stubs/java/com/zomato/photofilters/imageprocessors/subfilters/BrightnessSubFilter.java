// Stand-in for the zomato photo filters (com.zomato.photofilters, not served here): pure Java, no native code.
package com.zomato.photofilters.imageprocessors.subfilters;

import com.zomato.photofilters.imageprocessors.SubFilter;

/** Adds the brightness (-255..255) to red, green and blue. */
public class BrightnessSubFilter extends SubFilter {
    public BrightnessSubFilter(int brightness) {
        matrix.set(new float[] {1, 0, 0, 0, brightness, 0, 1, 0, 0, brightness, 0, 0, 1, 0, brightness, 0, 0, 0, 1, 0});
    }
}
