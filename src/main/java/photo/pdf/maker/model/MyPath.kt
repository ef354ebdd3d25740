package photo.pdf.maker.model

import android.graphics.Path
import java.io.ObjectInputStream
import java.io.Serializable
import java.util.LinkedList

/**
 * A Path that records its moveTo/lineTo/quadTo calls, so it can be written to a Parcel as a
 * Serializable and rebuilt when read back.
 */
class MyPath : Path(), Serializable {
    private val actions = LinkedList<Action>()

    override fun reset() {
        actions.clear()
        super.reset()
    }

    override fun moveTo(x: Float, y: Float) {
        actions.add(Action(Action.MOVE, x, y))
        super.moveTo(x, y)
    }

    override fun lineTo(x: Float, y: Float) {
        actions.add(Action(Action.LINE, x, y))
        super.lineTo(x, y)
    }

    override fun quadTo(x1: Float, y1: Float, x2: Float, y2: Float) {
        actions.add(Action(Action.QUAD, x1, y1, x2, y2))
        super.quadTo(x1, y1, x2, y2)
    }

    // The Path itself is not serialised; it is redrawn from the recorded actions.
    private fun readObject(inputStream: ObjectInputStream) {
        inputStream.defaultReadObject()
        val recorded = ArrayList(actions)
        actions.clear()
        recorded.forEach {
            when (it.type) {
                Action.MOVE -> moveTo(it.x1, it.y1)
                Action.LINE -> lineTo(it.x1, it.y1)
                else -> quadTo(it.x1, it.y1, it.x2, it.y2)
            }
        }
    }

    class Action(val type: Int, val x1: Float, val y1: Float, val x2: Float = 0f, val y2: Float = 0f) : Serializable {
        companion object {
            const val MOVE = 0
            const val LINE = 1
            const val QUAD = 2
        }
    }
}
