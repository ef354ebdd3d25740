/*
 * Lets the user draw a signature on signature_pad, pick the pen colour in an AmbilWarnaDialog and
 * save the drawing as a PNG. The chosen colour is kept in mPenColor, which sets the colour of both
 * the pad and the dialog's starting selection. Saving writes "sig_<millis>.png" into the app's
 * external "signature" directory and finishes without setting a result. AddSignatureActivity finds
 * the file by its "sig" prefix when it resumes.
 */
package photo.pdf.maker.activity

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View

import androidx.core.graphics.drawable.DrawableCompat

import java.io.File
import java.io.FileOutputStream

import kotlinx.android.synthetic.main.activity_create_signature.*

import photo.pdf.maker.BaseActivity
import photo.pdf.maker.R
import photo.pdf.maker.extensions.toast

import yuku.ambilwarna.AmbilWarnaDialog

class CreateSignatureActivity : BaseActivity() {
    /**
     * Stays black until the user confirms a colour; it is also the dialog's initial colour, so the
     * dialog reopens on the current pen colour.
     */
    var mPenColor : Int = Color.BLACK

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_signature)
        init()
    }

    fun init(){
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        remove_content.setOnClickListener(object  : View.OnClickListener{
            override fun onClick(view: View?) {
                // Clears only the drawing; the pen colour stays as chosen.
                signature_pad.clear()
            }
        })
        doneButton.setOnClickListener(View.OnClickListener {
            saveSignature()
        })

        color_picker.setOnClickListener(View.OnClickListener {
            colorPicker()
        })

        signature_pad.setPenColor(mPenColor)
    }


    fun saveSignature() {

        val bmp = signature_pad.getTransparentSignatureBitmap(true)
        val dir = getExternalFilesDir("signature")
        // The "sig_" prefix is what makes AddSignatureActivity list this file; the millisecond
        // timestamp keeps names distinct between saves.
        val imageFile = File(dir, "sig_"+System.currentTimeMillis().toString() + ".png")
        val outputStream = FileOutputStream(imageFile)
        // If the pad returns no bitmap, the file is still created and left empty, because the
        // stream was opened before compress; use closes the stream either way.
        outputStream.use { bmp?.compress(Bitmap.CompressFormat.PNG, 100, it) }

        toast(R.string.signaure_saved)
        logEvent("CREATE_SIGNATURE")
        // No result is set; the caller sees the new file through its own reload in onResume.
        finish()
    }

    fun colorPicker(){
        // initialize AmbilWarnaDialog
        val colorPicker = AmbilWarnaDialog(
            this,
            mPenColor,
            object : AmbilWarnaDialog.OnAmbilWarnaListener {
                // Only OK applies the colour; cancelling leaves the pen and the icon unchanged.
                override fun onOk(dialog: AmbilWarnaDialog?, color: Int) { // color is the color selected by the user.
                    setPalateColor(color)
                }
                override fun onCancel(dialog: AmbilWarnaDialog?) {
                    // cancel was selected by the user
                }
            })
        colorPicker.dialog.setTitle(getString(R.string.pick_color))
        colorPicker.show()
    }


    fun setPalateColor(color : Int) {
        // Tints the palette icon with the new colour and sets it as the button's top drawable, so
        // the button shows the current pen colour.
        val drawable: Drawable? = resources.getDrawable(R.drawable.baseline_palette_white_24)
        if (drawable != null) {
            DrawableCompat.setTint(drawable, color)
            color_picker.setCompoundDrawablesWithIntrinsicBounds(
                null,
                drawable,
                null,
                null
            )
        }
        // Stored before it is handed to the pad, so the next dialog opens on this colour.
        mPenColor = color
        signature_pad.setPenColor(mPenColor)
    }
}
