package photo.pdf.maker

import android.graphics.Canvas
import com.github.ybq.android.spinkit.style.WanderingCubes

/**
 * WanderingCubes mirrored horizontally, so the cubes set off to the left. The default progress
 * sprite when no Style is given.
 */
class LeftWanderingCube : WanderingCubes() {
    override fun draw(canvas: Canvas) {
        val count = canvas.save()
        canvas.scale(-1f, 1f, bounds.exactCenterX(), bounds.exactCenterY())
        super.draw(canvas)
        canvas.restoreToCount(count)
    }
}
