/*
 * Sets mCustomProgress on the activity to null whenever the dialog is dismissed.
 */
package photo.pdf.maker

import android.content.DialogInterface

internal class CustomProgressDismissListener constructor(private val act: BaseActivity) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        act.mCustomProgress = null
    }
}
