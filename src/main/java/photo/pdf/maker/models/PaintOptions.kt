package photo.pdf.maker.models

import android.graphics.Color

/**
 * Eraser strokes export as "none". Opaque black 0xFF000000 exports as "#000000".
 */
data class PaintOptions(var color: Int = Color.BLACK, var strokeWidth: Float = 5f, var isEraser: Boolean = false) {
    // drops the alpha byte and keeps the six RGB hex digits
    fun getColorToExport() = if (isEraser) "none" else "#%06x".format(color and 0xffffff)
}
