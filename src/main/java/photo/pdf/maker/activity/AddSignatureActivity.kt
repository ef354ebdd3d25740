/*
 * Shows one page image inside a card, with the path, page number and watermark preview passed in,
 * and lets the user place saved signature images on it as stickers. Saved signatures are files
 * whose names start with "sig" in the app's external "signature" directory. They are listed as
 * thumbnails on every resume, and tapping one decodes its file into a DrawableSticker on
 * mStickerView. After the first layout, updatemargins fits the card to its parent and sizes the
 * sticker holder to match. The done button renders the sticker view to a PNG and returns its path
 * along with the page path.
 */
package photo.pdf.maker.activity

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import java.io.File
import java.io.FileOutputStream

import android.content.Intent

import kotlinx.android.synthetic.main.activity_add_signature.*

import photo.pdf.maker.BaseActivity
import photo.pdf.maker.R
import photo.pdf.maker.Utils
import photo.pdf.maker.extensions.config
import photo.pdf.maker.extensions.toast
import photo.pdf.maker.sticker.DrawableSticker
import photo.pdf.maker.sticker.Sticker
import photo.pdf.maker.sticker.StickerView

class AddSignatureActivity : BaseActivity() {
    lateinit var mStickerView: StickerView
    lateinit var mStickerListener: StickerView.OnStickerOperationListener
    /**
     * Rebuilt from scratch by each loadSignatures call, so it holds only the files currently shown
     * as thumbnails.
     */
    var mSignatures = ArrayList<File>()
    /**
     * Page image path from the "path" extra; null when the extra is absent.
     */
    var mPath: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_signature)
        init()
    }

    override fun onDestroy() {
        stickerView_holder.removeAllViews()
        super.onDestroy()
    }

    fun init() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        doneButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                saveSignature()
            }
        })
        findViewById<TextView>(R.id.add_signature)!!.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                launchCreateSignature()
            }
        })

        mStickerView = stickerView
        mPath = intent?.getStringExtra("path")
        val number = intent?.getStringExtra("number")
        val watermark = intent?.getStringExtra("watermark")

        // The extra is a plain file path, so the file scheme is prefixed to build a URI that
        // setImageURI can open.
        image.setImageURI(Uri.parse("file://" + mPath))
        page_number.text = number
        if (PrintScreenActivity.mWaterMarkedBitmap != null) watermark_preview.setImageBitmap(
            PrintScreenActivity.mWaterMarkedBitmap
        )

        // Posted so updatemargins runs after the card and its parent have been laid out; before
        // that their widths and heights read as zero.
        image_card_parent.post(object : Runnable {
            override fun run() {
                updatemargins()
            }
        })

        val myDrawable = ContextCompat.getDrawable(this, R.drawable.pdf_icon)
        // Every change that ends a gesture on a sticker (add, drag, zoom, flip) goes to
        // replaceSticker and deletion goes to removeSticker; click, touch-down and double-tap do
        // nothing.
        mStickerListener = object : StickerView.OnStickerOperationListener {
            override fun onStickerAdded(sticker: Sticker) {
                replaceSticker(sticker)
            }

            override fun onStickerClicked(sticker: Sticker) {
            }

            override fun onStickerDeleted(sticker: Sticker) {
                Utils.log("sticker deleted...")
                removeSticker(sticker)
            }

            override fun onStickerDragFinished(sticker: Sticker) {
                Utils.log("sticker drag finished...")
                replaceSticker(sticker)
            }

            override fun onStickerTouchedDown(sticker: Sticker) {
            }

            override fun onStickerZoomFinished(sticker: Sticker) {
                replaceSticker(sticker)
            }

            override fun onStickerFlipped(sticker: Sticker) {
                replaceSticker(sticker)
            }

            override fun onStickerDoubleTapped(sticker: Sticker) {
            }
        }
        // A view keeps only one click listener, so this replaces the one set above and the done
        // button runs saveSticker, not saveSignature.
        doneButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                saveSticker()
            }
        })
        loadPreAddedStickers()
    }

    override fun onResume() {
        super.onResume()
        // Reloading here picks up a signature saved in CreateSignatureActivity as soon as that
        // screen finishes and this one resumes.
        loadSignatures()
    }

    fun launchCreateSignature() {
        startActivityForResult(
            Intent(this, CreateSignatureActivity::class.java),
            ACTIVITY_CREATE_SIGNATURE
        )
    }

    fun loadSignatures() {
        signature_holder.removeAllViews()
        mSignatures.clear()
        // If the directory is unavailable, dir and files are null, nothing is added and the log
        // prints null.
        var dir = getExternalFilesDir("signature")
        var files = dir?.listFiles()
        files?.forEach { file ->
            if (file.name.startsWith("sig")) {
                val imageView = ImageView(this)
                imageView.setBackgroundColor(Color.WHITE)
                imageView.setImageURI(Uri.parse("file://" + file.absolutePath))
                imageView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        addSignatureToView(view!!)
                    }

                })
                // The tag carries the absolute path that addSignatureToView decodes when the
                // thumbnail is tapped.
                imageView.tag = file.absolutePath
                signature_holder.addView(imageView)
                // The width is set after addView because the view only gets layout params from its
                // parent once added; the height keeps the parent's default.
                val params = imageView.layoutParams
                params.width = resources.getDimension(R.dimen.recycler_size).toInt()
                imageView.layoutParams = params

                mSignatures.add(file)
            }
        }
        Utils.log("Signature Files found " + files?.size)
    }

    fun addSignatureToView(view: View) {
        // The tag is a file path because loadSignatures is where this click handler is installed,
        // together with the tag.
        var pathTag = view.tag as String
        var bmp = BitmapFactory.decodeFile(pathTag)

        val drawable: Drawable = BitmapDrawable(bmp)
        val sticker = DrawableSticker(drawable)
        mStickerView.addSticker(sticker, 1)
        addStickerToMap(sticker)
    }


    fun saveSignature() {

    }

    fun saveSticker() {
        val bmp = mStickerView.createBitmap()
        val dir = getExternalFilesDir("signature")
        // The name has no "sig" prefix, so loadSignatures will not show this image as a signature
        // thumbnail.
        val imageFile = File(dir, System.currentTimeMillis().toString() + ".png")
        val outputStream = FileOutputStream(imageFile)
        // use closes the stream even if compress throws; when the bitmap is null an empty file is
        // still left, since opening the stream created it.
        outputStream.use { if (bmp != null) bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }

        toast(R.string.signaure_saved)

        var returnIntent = Intent()
        returnIntent.putExtra("sigpath", imageFile.absolutePath)
        // The page path is read again from the launching intent, so the result pairs the new image
        // with the page it was placed on.
        returnIntent.putExtra("path", intent?.getStringExtra("path"))
        setResult(RESULT_OK, returnIntent)
        finish()

        // finish only schedules the close, so this line still runs.
        Utils.log("width " + bmp.width + " height : " + bmp.height)
    }


    fun updatemargins() {
        val containerWidth = image_card_parent.width
        val containerHeight = image_card_parent.height
        val spareWidth = (containerWidth - image_card.width).toFloat()
        // This works out to containerWidth minus the indicator padding on both sides; the height
        // limit below is derived the same way.
        val width = image_card.width + (spareWidth - 2 * resources.getDimension(R.dimen.pdf_margin_padding_indicator))
        val spareHeight =
            containerHeight - image_card.height - 2 * resources.getDimension(R.dimen.pdf_margin_padding_indicator)
        val height = spareHeight + image_card.height

        val params = image_card.layoutParams
        var scale = 100

        // Start at double size and shrink in 5% steps until the card fits
        do {
            val factor = scale + 100
            // Sizes are relative to the card's measured size, with integer division. Example: a
            // 300x400 card in a 500x600 parent with padding 20 gives limits of 460x560. Factor 140
            // is the first to give 420x560, which fits, and that leaves scale at 35.
            params.width = factor * image_card.width / 100
            params.height = factor * image_card.height / 100
            scale -= 5
        } while (params.height > height || params.width > width)

        // Assigning the params requests a new layout, so the widths logged below are still the old
        // measured values.
        image_card.layoutParams = params

        if (config.enablePdfMargin) {
            // Scales the padding by the same scale as the card, scale + 5 as the loop took 5 off
            // after its last step. Padding 10 after a first try that fits (scale 95) gives 10 + 10 = 20.
            var finalPadding =
                image.paddingLeft + (scale + 5) * image.paddingLeft / 100
            // With the loop ending at scale 35 as in the example above, a left padding of 10
            // becomes 10 + 40 * 10 / 100 = 14, applied to all four sides.
            image.setPadding(
                finalPadding,
                finalPadding,
                finalPadding,
                finalPadding
            )
        } else {
            image.setPadding(0, 0, 0, 0)
        }

        Utils.log("Final Card Width 1: " + image_card.width + " height : " + image_card.height)
        Utils.log("Final Card Width 2: " + image.width + " height : " + image.height)
        Utils.log("Final Card Width 3: " + watermark_preview.width + " height : " + watermark_preview.height)

        // Set Stickerview params as well to overlay it on real background
        var sParams = stickerView_holder.layoutParams
        // This copies the params just assigned rather than the width, because the card's new size
        // has not been measured yet.
        sParams.width = image_card.layoutParams.width
        sParams.height = image_card.layoutParams.height
        stickerView_holder.layoutParams = sParams

        var vParams = mStickerView.layoutParams
        // Filling the resized holder keeps the sticker canvas the same size as the card, so
        // stickers sit over the same area as the page image.
        vParams.width = LinearLayout.LayoutParams.MATCH_PARENT
        vParams.height = LinearLayout.LayoutParams.MATCH_PARENT
        mStickerView.layoutParams = vParams
    }

    // Some of the Sticker related methods
    fun addStickerToMap(sticker: Sticker) {}

    fun loadPreAddedStickers() {}

    fun removeSticker(sticker: Sticker) {}

    fun replaceSticker(sticker: Sticker) {}
}
