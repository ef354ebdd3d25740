package photo.pdf.maker

import android.content.Context
import android.graphics.Bitmap
import com.zomato.photofilters.utils.ThumbnailItem

/**
 * Shared queue of filter thumbnails. The items share one bitmap and filters change pixels in
 * place, so each item's filter runs on its own copy.
 */
object MyThumbnailsManager {
    private val thumbs = ArrayList<ThumbnailItem>()

    fun addThumb(item: ThumbnailItem) {
        thumbs.add(item)
    }

    fun processThumbs(context: Context): List<ThumbnailItem> {
        for (item in thumbs) {
            item.image = item.filter.processFilter(item.image.copy(Bitmap.Config.ARGB_8888, true))
        }
        return ArrayList(thumbs)
    }

    fun clearThumbs() {
        thumbs.clear()
    }
}
