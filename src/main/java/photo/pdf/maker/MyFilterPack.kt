/*
 * Builds a new list of five photo filters on every call, each labelled from the context's string
 * resources. Each filter holds one or more sub-filters applied in the order they were added.
 */
package photo.pdf.maker

import android.content.Context
import com.zomato.photofilters.imageprocessors.Filter
import com.zomato.photofilters.imageprocessors.subfilters.BrightnessSubFilter
import com.zomato.photofilters.imageprocessors.subfilters.ColorOverlaySubFilter
import com.zomato.photofilters.imageprocessors.subfilters.ContrastSubFilter
import com.zomato.photofilters.imageprocessors.subfilters.SaturationSubfilter

/**
 * The named photo filters offered on the filter strip.
 */
object MyFilterPack {
    fun getFilterPack(context: Context): List<Filter> {
        val bright = Filter(context.getString(R.string.filter_bright))
        bright.addSubFilter(BrightnessSubFilter(40))
        val contrast = Filter(context.getString(R.string.filter_contrast))
        contrast.addSubFilter(ContrastSubFilter(1.5f))
        val mono = Filter(context.getString(R.string.filter_mono))
        // Saturation 0 removes all colour, and the contrast step added next works on that grey
        // result.
        mono.addSubFilter(SaturationSubfilter(0f))
        mono.addSubFilter(ContrastSubFilter(1.3f))
        val warm = Filter(context.getString(R.string.filter_warm))
        // Warm and cool share overlay depth 60 and differ in their red, green and blue weights:
        // warm puts 0.6 on red, cool puts 0.6 on blue.
        warm.addSubFilter(ColorOverlaySubFilter(60, 0.6f, 0.3f, 0f))
        val cool = Filter(context.getString(R.string.filter_cool))
        cool.addSubFilter(ColorOverlaySubFilter(60, 0f, 0.2f, 0.6f))
        cool.addSubFilter(SaturationSubfilter(1.2f))
        // A fresh mutable list each call, so one caller's changes never reach another.
        return arrayListOf(bright, contrast, mono, warm, cool)
    }
}
