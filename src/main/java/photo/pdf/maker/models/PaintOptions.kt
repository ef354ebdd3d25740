package photo.pdf.maker.models

import android.graphics.Color

/**
 * Eraser strokes export as "none". Opaque black 0xFF000000 gives "ff000000", which exports as
 * "#000000".
 */
data class PaintOptions(var color: Int = Color.BLACK, var strokeWidth: Float = 5f, var isEraser: Boolean = false) {
    // drops the alpha byte from the ARGB hex string
    fun getColorToExport() = if (isEraser) "none" else "#${Integer.toHexString(color).substring(2)}"
}
