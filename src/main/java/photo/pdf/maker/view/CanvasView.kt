package photo.pdf.maker.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.os.Parcelable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import photo.pdf.maker.model.MyPath
import photo.pdf.maker.models.MyParcelable
import photo.pdf.maker.models.PaintOptions

/**
 * The page fitted into the view with finger-drawn paths over it. Paths are kept in the page's
 * own pixels, so they survive a new view size and are drawn at full size by getBitmap.
 */
class CanvasView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var mPaths = LinkedHashMap<MyPath, PaintOptions>()
    var mPaintOptions = PaintOptions()
    var mBitmap: Bitmap? = null
    private val mMatrix = Matrix()
    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /** Maps the page's pixels into the view, fitted and centred. */
    private fun fit(): Matrix {
        val bitmap = mBitmap ?: return mMatrix
        mMatrix.setRectToRect(RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()),
            RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER)
        return mMatrix
    }

    override fun onDraw(canvas: Canvas) {
        val bitmap = mBitmap ?: return
        canvas.concat(fit())
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        drawPaths(canvas)
    }

    private fun drawPaths(canvas: Canvas) {
        for ((path, options) in mPaths) {
            mPaint.color = options.color
            mPaint.strokeWidth = options.strokeWidth
            canvas.drawPath(path, mPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // From the view's pixels to the page's; the chosen width is in the view's pixels.
        val inverse = Matrix()
        fit().invert(inverse)
        val point = floatArrayOf(event.x, event.y)
        inverse.mapPoints(point)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val path = MyPath()
                path.moveTo(point[0], point[1])
                mPaths[path] = mPaintOptions.copy(strokeWidth = inverse.mapRadius(mPaintOptions.strokeWidth))
            }
            MotionEvent.ACTION_MOVE -> mPaths.keys.lastOrNull()?.lineTo(point[0], point[1])
        }
        invalidate()
        return true
    }

    fun undo() {
        mPaths.keys.lastOrNull()?.let { mPaths.remove(it) }
        invalidate()
    }

    /** The page at its own size with the paths drawn in. */
    fun getBitmap(): Bitmap {
        val bitmap = mBitmap!!.copy(Bitmap.Config.ARGB_8888, true)
        drawPaths(Canvas(bitmap))
        return bitmap
    }

    override fun onSaveInstanceState(): Parcelable {
        val state = MyParcelable(super.onSaveInstanceState()!!)
        state.paths = mPaths
        return state
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        if (state is MyParcelable) {
            super.onRestoreInstanceState(state.superState)
            mPaths = state.paths
        } else {
            super.onRestoreInstanceState(state)
        }
    }
}
