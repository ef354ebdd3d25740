/*
 * Saves and restores drawn paths with their paint options as view state. writeToParcel writes the
 * entry count, then per entry the serialized MyPath, color, stroke width and eraser flag as 1 or
 * 0; the Parcel constructor reads them back in that exact order, so both must change together.
 */
package photo.pdf.maker.models

import android.os.Parcel
import android.os.Parcelable
import android.view.View
import photo.pdf.maker.model.MyPath

class MyParcelable : View.BaseSavedState {
    /**
     * LinkedHashMap keeps insertion order, so paths are restored in the order they were written.
     */
    var paths = LinkedHashMap<MyPath, PaintOptions>()

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MyParcelable> = object : Parcelable.Creator<MyParcelable> {
            override fun createFromParcel(source: Parcel) = MyParcelable(source)
            override fun newArray(size: Int) = arrayOfNulls<MyParcelable>(size)
        }
    }

    constructor(source: Parcel) : super(source) {
        val size = source.readInt()
        for (i in 0 until size) {
            val path = source.readSerializable() as MyPath
            val paintOptions =
                PaintOptions(source.readInt(), source.readFloat(), source.readInt() == 1)
            paths[path] = paintOptions
        }
    }

    constructor(superState: Parcelable) : super(superState)

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeInt(paths.count())
        paths.forEach {
            out.writeSerializable(it.key)
            out.writeInt(it.value.color)
            out.writeFloat(it.value.strokeWidth)
            out.writeInt(if (it.value.isEraser) 1 else 0)
        }
    }
}
