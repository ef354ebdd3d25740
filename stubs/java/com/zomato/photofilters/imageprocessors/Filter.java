// Stand-in for the zomato photo filters (com.zomato.photofilters, not served here): pure Java, no native code. behaviour: issue [pages]
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;

/** A named photo filter. For now it has no steps, so the image comes back unchanged. */
public class Filter {
    private String name;

    public Filter() {
    }

    public String getName() {
        return name;
    }

    public Bitmap processFilter(Bitmap inputImage) {
        return inputImage;
    }
}
