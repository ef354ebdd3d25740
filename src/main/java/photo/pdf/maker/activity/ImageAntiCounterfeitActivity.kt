/*
 * Shows the image at extra "file" and redraws a watermarked copy on every edit of the text field.
 * mSource is never drawn on, so each edit starts from the clean image. watermark() scales the text
 * to 80% of the image diagonal, turns the canvas about the centre to run it along the diagonal,
 * and centres it vertically. save() renders again from the current text and writes JPEG quality
 * 100.
 */
package photo.pdf.maker.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import photo.pdf.maker.BaseActivity
import photo.pdf.maker.R

/**
 * Writes a text watermark across the image at extra "file", corner to corner. Saving over it
 * answers "overwrite" true; saving a copy next to it answers "overwrite" false, "file" (the
 * original) and "newfile". Saving needs FEATURE_ANTI_COUNTERFEIT.
 */
class ImageAntiCounterfeitActivity : BaseActivity() {
    lateinit var mSource: Bitmap

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_anti_counterfeit)
        setSupportActionBar(findViewById(R.id.toolbar))
        mSource = BitmapFactory.decodeFile(intent.getStringExtra("file"))
        findViewById<ImageView>(R.id.image).setImageBitmap(mSource)
        findViewById<EditText>(R.id.watermark_text).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                findViewById<ImageView>(R.id.image).setImageBitmap(watermark())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        findViewById<Button>(R.id.overwrite).setOnClickListener { save(true) }
        findViewById<Button>(R.id.save_copy).setOnClickListener { save(false) }
    }

    private fun watermark(): Bitmap {
        // A mutable copy, so drawing never touches mSource.
        val bitmap = mSource.copy(Bitmap.Config.ARGB_8888, true)
        val text = findViewById<EditText>(R.id.watermark_text).text.toString()
        val w = bitmap.width.toFloat()
        val h = bitmap.height.toFloat()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Red with alpha 0x80, about half transparent, so the image shows through.
        paint.color = 0x80FF0000.toInt()
        paint.textAlign = Paint.Align.CENTER
        // Text width grows in proportion to size, so measuring at 100 gives the scale. Example: a
        // 3000x4000 image has diagonal 5000; text measuring 500 at size 100 becomes size
        // 80*5000/500 = 800, about 4000 wide. Empty text measures 0, and max(1, ...) avoids
        // dividing by zero.
        paint.textSize = 100f
        // The text spans 80% of the diagonal.
        paint.textSize = 80f * Math.hypot(w.toDouble(), h.toDouble()).toFloat() / Math.max(1f, paint.measureText(text))
        val canvas = Canvas(bitmap)
        // Turning by minus atan2(h, w) lays the baseline from lower-left to upper-right; a square
        // image turns by -45 degrees.
        canvas.rotate(-Math.toDegrees(Math.atan2(h.toDouble(), w.toDouble())).toFloat(), w / 2, h / 2)
        // Ascent is negative, so subtracting half of ascent plus descent puts the middle of the
        // glyphs on the centre point.
        canvas.drawText(text, w / 2, h / 2 - (paint.ascent() + paint.descent()) / 2, paint)
        return bitmap
    }

    private fun save(overwrite: Boolean) {
        // Without the feature, an upgrade message shows and nothing is written.
        if (!hasFeature(FEATURE_ANTI_COUNTERFEIT)) {
            upgradeMessage(getString(R.string.upgrade_required))
            return
        }
        val file = intent.getStringExtra("file")!!
        val source = File(file)
        // A copy goes into the same folder under a random UUID prefix, so it cannot replace the
        // original.
        val target = if (overwrite) source else File(source.parent, UUID.randomUUID().toString() + source.name)
        FileOutputStream(target).use { watermark().compress(Bitmap.CompressFormat.JPEG, 100, it) }
        // Both paths are returned; when overwriting, file and newfile name the same file.
        setResult(Activity.RESULT_OK, Intent().putExtra("overwrite", overwrite).putExtra("file", file).putExtra("newfile", target.absolutePath))
        finish()
    }
}
