/*
 * Lets the user draw over an image file and write the result back to that same file. The path
 * arrives as the "file" intent extra: init loads it into the FingerPaintImageView, and saveImage
 * later overwrites it. Stroke colour lives in mStrokeColor. setPalateColor is the only place that
 * changes it, and it keeps the palette icon tint and the paint view's stroke in step. Choosing the
 * done menu item saves, reports RESULT_OK and closes the activity.
 */
package photo.pdf.maker.activity

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.DrawableCompat

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.File
import java.io.FileOutputStream

import photo.pdf.maker.R
import photo.pdf.maker.Utils

import tech.picnic.fingerpaintview.FingerPaintImageView

import yuku.ambilwarna.AmbilWarnaDialog

class ImagePaintActivity : AppCompatActivity() {

    /**
     * Current stroke colour. It also seeds the picker dialog so the dialog opens on the colour in
     * use. It starts as white until init applies it.
     */
    var mStrokeColor = Color.WHITE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_paint)
        init()
    }

    fun init(){
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<TextView>(R.id.color_picker).setOnClickListener { colorPicker() }

        findViewById<FingerPaintImageView>(R.id.finger).setImageURI(Uri.parse("file://"+intent.getStringExtra("file")))

        findViewById<TextView>(R.id.undo).setOnClickListener {
            findViewById<FingerPaintImageView>(R.id.finger).undo()
        }

        // Pushes the starting colour through setPalateColor so the icon tint and the stroke colour
        // match mStrokeColor from the first frame.
        setPalateColor(mStrokeColor)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.menu_done -> {
                // Control then falls through to super after saveImage, because this branch does
                // not return true.
                saveImage()
            }
        }
        return super.onOptionsItemSelected(item)
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_add_text, menu)
        return super.onCreateOptionsMenu(menu)
    }

    fun colorPicker() {
        val dialog = AmbilWarnaDialog(
            this@ImagePaintActivity,
            mStrokeColor,
            object : AmbilWarnaDialog.OnAmbilWarnaListener {
                // Only OK changes the colour; onCancel below leaves the previous colour as it was.
                override fun onOk(dialog: AmbilWarnaDialog, color: Int) {
                    setPalateColor(color)
                }

                override fun onCancel(dialog: AmbilWarnaDialog) {}
            })
        dialog.dialog.setTitle(getString(R.string.pick_color))
        dialog.show()
    }

    fun saveImage(){
        val img = findViewById<FingerPaintImageView>(R.id.finger)
        val drawable: Drawable? = img.getDrawable()
        // With no drawable nothing is written and the activity stays open.
        if (drawable != null) {
            // The cast assumes the view holds a BitmapDrawable; that bitmap is what gets
            // compressed to the file.
            val bitmap = (drawable as BitmapDrawable).getBitmap()
            val options = BitmapFactory.Options()
            // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth
            // and outHeight, which are used just for the log line.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(intent?.getStringExtra("file"), options)
            Utils.log("Original width - ${options.outWidth} height : ${options.outHeight}")
            val fos = FileOutputStream(File(intent?.getStringExtra("file")))
            // use closes the stream even if compress throws. The file is always written as JPEG at
            // quality 100, replacing whatever format it had.
            fos.use { bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            Utils.log("width - ${bitmap.getWidth()} height : ${bitmap.getHeight()}")
            Toast.makeText(this@ImagePaintActivity,"file saved",Toast.LENGTH_SHORT).show()
            // Tells the caller the file at the same path now holds the new image.
            setResult(Activity.RESULT_OK)
            finish()
        }

    }

    /**
     * mStrokeColor and the stroke change only after the icon drawable is obtained. If it is null,
     * the previous colour stays in effect.
     */
    fun setPalateColor(color: Int) {
        val drawable = resources.getDrawable(R.drawable.baseline_palette_white_24)
        if (drawable == null) {
            return
        }
        // The tint makes the palette button show the selected colour, so the button doubles as the
        // colour swatch.
        DrawableCompat.setTint(drawable, color)
        mStrokeColor = color
        val view = findViewById<TextView>(R.id.color_picker)
        view.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)
        // Applies the colour to strokes drawn from now on.
        findViewById<FingerPaintImageView>(R.id.finger).setStrokeColor(mStrokeColor)
    }

    private fun createAddTextDialog() {
        val input = EditText(this)
        input.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )

        val layout = LinearLayout(this)
        layout.addView(input)
        //Following code makes margin between materialedittext and dialog border
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        lp.setMargins(30, 0, 30, 0)
        input.layoutParams = lp


        input.setText("")

        val builder: AlertDialog.Builder = MaterialAlertDialogBuilder(this)
        builder.setTitle(R.string.add_text)
            .setCancelable(true)
            .setView(layout)
            .setPositiveButton(
                getString(R.string.ok)
            ) { dialog, whichButton ->
                val stringToCheck = input.text.toString()

                var end = stringToCheck.length - 1
                var i = 0
                var st = 0

                // Skip leading and trailing whitespace
                while (i <= end) {
                    val whiteSpacePresent = stringToCheck[if (st == 0) i else end] <= ' '
                    if (st == 0) {
                        if (!whiteSpacePresent) st = 1 else i++
                    } else {
                        if (!whiteSpacePresent) break
                        end--
                    }
                }

                // If the text is blank, do nothing. If not, proceed
                if (!TextUtils.isEmpty(stringToCheck.subSequence(i, end + 1).toString())) {
                   addTextToImage(input.text.toString())
                }

            }
            .setNegativeButton(
                getString(R.string.cancel), null
            )


        val dialog = builder.create()

        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        input.requestFocus()
        dialog.show()
    }

    fun addTextToImage(text: String){
    }

}
