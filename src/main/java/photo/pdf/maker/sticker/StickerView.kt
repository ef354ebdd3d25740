package photo.pdf.maker.sticker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Layer of movable stickers over a page. Declared for AddSignatureActivity; the [pdf] issue fills
 * in placing, moving and drawing the stickers.
 */
class StickerView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    fun addSticker(sticker: Sticker, position: Int) {
    }

    /**
     * The layer at view size on a transparent background.
     */
    fun createBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(maxOf(width, 1), maxOf(height, 1), Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        return bitmap
    }

    interface OnStickerOperationListener {
        fun onStickerAdded(sticker: Sticker)
        fun onStickerClicked(sticker: Sticker)
        fun onStickerDeleted(sticker: Sticker)
        fun onStickerDragFinished(sticker: Sticker)
        fun onStickerTouchedDown(sticker: Sticker)
        fun onStickerZoomFinished(sticker: Sticker)
        fun onStickerFlipped(sticker: Sticker)
        fun onStickerDoubleTapped(sticker: Sticker)
    }
}
