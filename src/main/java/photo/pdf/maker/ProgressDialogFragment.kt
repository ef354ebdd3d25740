package photo.pdf.maker

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * Modal spinner with a message. The default message lets FragmentManager re-create it.
 */
class ProgressDialogFragment(private val message: String = "") : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false
        return ProgressDialog(requireContext()).apply { setMessage(message) }
    }
}
