package photo.pdf.maker

import android.content.Context
import com.zomato.photofilters.imageprocessors.Filter

/**
 * The named photo filters offered on the filter strip. Declared for its callers; the [pages]
 * issue fills in the pack.
 */
object MyFilterPack {
    fun getFilterPack(context: Context): List<Filter> = ArrayList()
}
