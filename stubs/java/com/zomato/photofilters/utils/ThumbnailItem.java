// Stand-in for the zomato photo filters (com.zomato.photofilters, not served here): pure Java, no native code. behaviour: issue [pages]
package com.zomato.photofilters.utils;

import android.graphics.Bitmap;
import com.zomato.photofilters.imageprocessors.Filter;

/** One cell of the filter strip: a thumbnail, its filter (a no-op Filter by default) and a label. */
public class ThumbnailItem {
    public String filterName;
    public Bitmap image;
    public Filter filter = new Filter();

    public ThumbnailItem() {
    }
}
