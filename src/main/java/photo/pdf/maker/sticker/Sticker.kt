package photo.pdf.maker.sticker

import android.graphics.Canvas
import android.graphics.Matrix

/**
 * An item placed on a StickerView. Its matrix maps the item's own width x height box onto the view.
 */
abstract class Sticker {
    val matrix = Matrix()
    abstract val width: Int
    abstract val height: Int

    abstract fun draw(canvas: Canvas)

    /** Whether the view point (x, y) falls on the sticker. */
    fun contains(x: Float, y: Float): Boolean {
        val inverse = Matrix()
        matrix.invert(inverse)
        val point = floatArrayOf(x, y)
        inverse.mapPoints(point)
        return point[0] in 0f..width.toFloat() && point[1] in 0f..height.toFloat()
    }
}
