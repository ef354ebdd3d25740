/*
 * Resizes a view so it reaches from its top edge on screen down to the bottom of the display,
 * once, after the first global layout pass.
 */
package photo.pdf.maker

import android.app.Activity
import android.graphics.Point
import android.view.View
import android.view.ViewTreeObserver

class FixHeightGlobalLayoutListener(
    val activity: Activity,
    val view: View
) : ViewTreeObserver.OnGlobalLayoutListener {


    override fun onGlobalLayout() {
        val wm = activity.windowManager
                val display = wm.getDefaultDisplay()
                val screenSize = Point()
                display.getSize(screenSize)
                val hScreen = screenSize.y

                val viewLocation = IntArray(2)
                view.getLocationOnScreen(viewLocation)

                // Posting defers the size change until the current layout pass has finished.
                view.post(Runnable {
                    // Stretch the view from its top edge down to the bottom of the screen.
                    val layoutParams = view.getLayoutParams()
                    // Example: a display height of 1920 with the view's top at y=300 gives a
                    // height of 1620.
                    layoutParams.height = hScreen - viewLocation[1]
                    view.setLayoutParams(layoutParams)
                    view.requestLayout()
                })

                // Removing the listener here keeps the posted layout request from triggering this
                // resize again.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this)

    }
}
