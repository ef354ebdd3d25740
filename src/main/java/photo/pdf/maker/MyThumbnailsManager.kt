package photo.pdf.maker

import android.content.Context
import com.zomato.photofilters.utils.ThumbnailItem

/**
 * Shared queue of filter thumbnails. processThumbs returns them as queued for now; the [pages]
 * issue fills in the filtering.
 */
object MyThumbnailsManager {
    private val thumbs = ArrayList<ThumbnailItem>()

    fun addThumb(item: ThumbnailItem) {
        thumbs.add(item)
    }

    fun processThumbs(context: Context): List<ThumbnailItem> = ArrayList(thumbs)

    fun clearThumbs() {
        thumbs.clear()
    }
}
