package photo.pdf.maker.sticker

import android.graphics.Canvas
import android.graphics.drawable.Drawable

/**
 * A sticker showing a Drawable at its intrinsic size, transformed by the sticker's matrix.
 */
class DrawableSticker(val drawable: Drawable) : Sticker() {
    override val width get() = drawable.intrinsicWidth
    override val height get() = drawable.intrinsicHeight

    override fun draw(canvas: Canvas) {
        canvas.save()
        canvas.concat(matrix)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        canvas.restore()
    }
}
