package photo.pdf.maker.sticker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * Layer of stickers over a page; a finger on a sticker moves it.
 */
class StickerView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val stickers = ArrayList<Sticker>()
    private var moving: Sticker? = null
    private var lastX = 0f
    private var lastY = 0f

    /**
     * Position 1 (the only one used) centres the sticker, scaled to half the view's size.
     */
    fun addSticker(sticker: Sticker, position: Int) {
        val scale = minOf(width / 2f / sticker.width, height / 2f / sticker.height)
        sticker.matrix.setScale(scale, scale)
        sticker.matrix.postTranslate((width - sticker.width * scale) / 2, (height - sticker.height * scale) / 2)
        stickers.add(sticker)
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            moving = stickers.lastOrNull { it.contains(event.x, event.y) }
        } else {
            moving?.matrix?.postTranslate(event.x - lastX, event.y - lastY)
        }
        lastX = event.x
        lastY = event.y
        val handled = moving != null
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) moving = null
        invalidate()
        return handled
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        stickers.forEach { it.draw(canvas) }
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
