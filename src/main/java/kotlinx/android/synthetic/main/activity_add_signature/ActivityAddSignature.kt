/*
 * Extension properties on any Activity that look up the add-signature screen's views by id on
 * every read, with nothing cached. Each read walks the view tree again. A read throws unless the
 * current content view already holds that id with a view of the declared type.
 */
package kotlinx.android.synthetic.main.activity_add_signature

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import photo.pdf.maker.R
import photo.pdf.maker.sticker.StickerView

// Hand-written stand-ins for the views of activity_add_signature that AddSignatureActivity uses.
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.doneButton: View get() = findViewById(R.id.doneButton)
val Activity.image: ImageView get() = findViewById(R.id.image)
val Activity.image_card: View get() = findViewById(R.id.image_card)
val Activity.image_card_parent: View get() = findViewById(R.id.image_card_parent)
val Activity.page_number: TextView get() = findViewById(R.id.page_number)
val Activity.watermark_preview: ImageView get() = findViewById(R.id.watermark_preview)
val Activity.signature_holder: ViewGroup get() = findViewById(R.id.signature_holder)
val Activity.stickerView_holder: ViewGroup get() = findViewById(R.id.stickerView_holder)
/**
 * The result is cast to StickerView at the call site, so a view of another class under this id
 * fails on read.
 */
val Activity.stickerView: StickerView get() = findViewById(R.id.stickerView)
