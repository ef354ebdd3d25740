package photo.pdf.maker.view

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Crop outline over the scanned image, keyed 0 top-left, 1 top-right, 2 bottom-left,
 * 3 bottom-right. Holds the points only; the [scan] issue fills in the handles and drawing.
 */
class PolygonView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var points: Map<Int, PointF> = HashMap()

    fun getOrderedPoints(points: List<PointF>): Map<Int, PointF> {
        val centerX = points.map { it.x }.average()
        val centerY = points.map { it.y }.average()
        return points.associateBy { (if (it.y < centerY) 0 else 2) + (if (it.x < centerX) 0 else 1) }
    }

    fun isValidShape(points: Map<Int, PointF>): Boolean = points.size == 4
}
