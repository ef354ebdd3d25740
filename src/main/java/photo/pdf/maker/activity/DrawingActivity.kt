/*
 * Loads the image at extra "path" into a CanvasView and lets the user draw on it. A picker sets
 * the colour and a seek bar sets the width. The done item writes the canvas bitmap back over the
 * same file as JPEG at quality 100, then finishes with RESULT_OK. Home finishes without writing or
 * setting a result.
 */
package photo.pdf.maker.activity

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.SeekBar
import android.widget.TextView
import java.io.FileOutputStream
import photo.pdf.maker.BaseActivity
import photo.pdf.maker.R
import photo.pdf.maker.view.CanvasView
import yuku.ambilwarna.AmbilWarnaDialog

/**
 * Draws on the image at extra "path" with the finger, in a picked colour and width, and saves it
 * in place.
 */
class DrawingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drawing)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val canvas = findViewById<CanvasView>(R.id.canvas)
        // Decoded once here; the canvas draws strokes on top of it.
        canvas.mBitmap = BitmapFactory.decodeFile(intent.getStringExtra("path"))
        findViewById<TextView>(R.id.undo).setOnClickListener { canvas.undo() }
        findViewById<TextView>(R.id.color_picker).setOnClickListener { colorPicker() }
        findViewById<SeekBar>(R.id.stroke_width).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The seek bar value becomes the width unchanged, so progress 0 gives width 0.
                canvas.mPaintOptions.strokeWidth = progress.toFloat()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Reuses menu_add_text for its done item.
        menuInflater.inflate(R.menu.menu_add_text, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.menu_done -> saveImage()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun colorPicker() {
        val canvas = findViewById<CanvasView>(R.id.canvas)
        // The picker opens on the current paint colour. Its label takes the chosen colour as a
        // visible sample.
        val dialog = AmbilWarnaDialog(this, canvas.mPaintOptions.color, object : AmbilWarnaDialog.OnAmbilWarnaListener {
            override fun onOk(dialog: AmbilWarnaDialog, color: Int) {
                canvas.mPaintOptions.color = color
                findViewById<TextView>(R.id.color_picker).setTextColor(color)
            }

            override fun onCancel(dialog: AmbilWarnaDialog) {}
        })
        dialog.dialog.setTitle(getString(R.string.pick_color))
        dialog.show()
    }

    private fun saveImage() {
        // Overwrites the source file; use closes the stream even if compress throws.
        FileOutputStream(intent.getStringExtra("path")).use {
            findViewById<CanvasView>(R.id.canvas).getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, it)
        }
        // The result is set before finish so the caller sees RESULT_OK.
        setResult(Activity.RESULT_OK)
        finish()
    }
}
