/*
 * Extension properties on any Activity that look up the create-signature screen's views by id on
 * every read. A read fails unless the layout is already set and holds that id; signature_pad must
 * also resolve to a SignaturePad.
 */
package kotlinx.android.synthetic.main.activity_create_signature

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.github.gcacace.signaturepad.views.SignaturePad
import photo.pdf.maker.R

// Hand-written stand-ins for the views of activity_create_signature that CreateSignatureActivity
// uses.
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.doneButton: View get() = findViewById(R.id.doneButton)
val Activity.remove_content: View get() = findViewById(R.id.remove_content)
val Activity.color_picker: TextView get() = findViewById(R.id.color_picker)
val Activity.signature_pad: SignaturePad get() = findViewById(R.id.signature_pad)
