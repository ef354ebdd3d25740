/*
 * Clears the activity's mCustomProgress field once the progress dialog is cancelled.
 */
package photo.pdf.maker

import android.content.DialogInterface

internal class CustomProgressCancelListener constructor(private val act: BaseActivity) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        act.mCustomProgress = null
    }
}
