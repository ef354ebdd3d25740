package photo.pdf.maker.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import photo.pdf.maker.R

/**
 * Crop outline over the scanned image, keyed 0 top-left, 1 top-right, 2 bottom-left,
 * 3 bottom-right. The view is the image plus scanPadding on each side; a handle is 2 x scanPadding
 * wide, so its position in this view is the corner's position in the image.
 */
class PolygonView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val half = resources.getDimension(R.dimen.scanPadding)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF1565C0.toInt()
        strokeWidth = half / 4
    }
    private val handles = List(4) {
        ImageView(context).apply {
            setImageResource(R.drawable.circle)
            setOnTouchListener(DragListener())
            addView(this, LayoutParams((2 * half).toInt(), (2 * half).toInt()))
        }
    }

    fun getPoints(): Map<Int, PointF> = handles.indices.associateWith { PointF(handles[it].x, handles[it].y) }

    fun setPoints(points: Map<Int, PointF>) {
        for (i in handles.indices) {
            handles[i].x = points[i]!!.x
            handles[i].y = points[i]!!.y
        }
        invalidate()
    }

    fun getOrderedPoints(points: List<PointF>): Map<Int, PointF> {
        val centerX = points.map { it.x }.average()
        val centerY = points.map { it.y }.average()
        return points.associateBy { (if (it.y < centerY) 0 else 2) + (if (it.x < centerX) 0 else 1) }
    }

    /**
     * Valid when all four corners are there and top-left, top-right, bottom-right, bottom-left
     * turn the same way (a convex outline that does not cross itself).
     */
    fun isValidShape(points: Map<Int, PointF>): Boolean {
        val p = listOf(0, 1, 3, 2).map { points[it] ?: return false }
        return p.indices.all {
            val a = p[it]
            val b = p[(it + 1) % 4]
            val c = p[(it + 2) % 4]
            (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x) > 0
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        for ((a, b) in listOf(0 to 1, 1 to 3, 3 to 2, 2 to 0)) {
            canvas.drawLine(handles[a].x + half, handles[a].y + half, handles[b].x + half, handles[b].y + half, paint)
        }
        super.dispatchDraw(canvas)
    }

    private inner class DragListener : OnTouchListener {
        var startX = 0f
        var startY = 0f

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_DOWN) {
                startX = event.rawX - v.x
                startY = event.rawY - v.y
            } else if (event.action == MotionEvent.ACTION_MOVE) {
                v.x = (event.rawX - startX).coerceIn(0f, (width - v.width).toFloat())
                v.y = (event.rawY - startY).coerceIn(0f, (height - v.height).toFloat())
                invalidate()
            }
            return true
        }
    }
}
