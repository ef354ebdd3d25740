// Stand-in for the zomato photo filters (com.zomato.photofilters, not served here): pure Java, no native code.
package com.zomato.photofilters.imageprocessors.subfilters;

import com.zomato.photofilters.imageprocessors.SubFilter;

/** Saturation level: 0 gives grey, 1 keeps the image, more strengthens the colours. */
public class SaturationSubfilter extends SubFilter {
    public SaturationSubfilter(float level) {
        matrix.setSaturation(level);
    }
}
