/*
 * Follows the signature flow end to end on a PRO account. The print screen, with watermark text
 * set, opens AddSignatureActivity for page 1. CreateSignatureActivity records a drawn stroke and
 * saves it as a PNG, which the add screen then lists. A tap places the signature as a sticker, a
 * drag moves it, and Done returns the path of a transparent layer. Each activity is built from the
 * intent the one before it started, and results go back through receiveResult, so the steps must
 * run in this order before the final PDF is checked.
 */
package photo.pdf.maker.activity

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import org.apache.pdfbox.pdmodel.PDDocument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import photo.pdf.maker.R
import photo.pdf.maker.activity.PdfTestKit.create
import photo.pdf.maker.activity.PdfTestKit.imageBoxes
import photo.pdf.maker.activity.PdfTestKit.startPrint
import photo.pdf.maker.activity.PdfTestKit.twoPages
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SignatureTest {
    /** A finger stroke through the points, in the view's coordinates. */
    private fun swipe(view: View, vararg points: Pair<Float, Float>) {
        // All events share one down time, and each event is stamped 20 ms after the one before.
        val start = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 20L, action, x, y, 0))
        }
    }

    @Test
    fun signaturePlacedOnPageAndWatermarkGoIntoProPdf() {
        PdfTestKit.makePro()
        val files = twoPages()
        val print = startPrint(files)
        print.findViewById<EditText>(R.id.watermark_text).setText("COPY")
        // The add_signature button of the first page row opens the signing screen for that page.
        print.findViewById<ViewGroup>(R.id.pages_holder).getChildAt(0).findViewById<View>(R.id.add_signature).performClick()
        val addIntent = shadowOf(print).nextStartedActivity
        assertEquals(AddSignatureActivity::class.java.name, addIntent.component!!.className)
        assertEquals(files[0], addIntent.getStringExtra("path"))
        // The page label has the form "number / total".
        assertEquals("1 / 2", addIntent.getStringExtra("number"))
        assertEquals("COPY", addIntent.getStringExtra("watermark"))
        // The watermarked bitmap is prepared statically before the signing screen opens.
        assertNotNull(PrintScreenActivity.mWaterMarkedBitmap)

        val addController = Robolectric.buildActivity(AddSignatureActivity::class.java, addIntent).setup()
        val add = addController.get()
        val holder = add.findViewById<ViewGroup>(R.id.signature_holder)
        // No saved signatures are listed yet.
        assertEquals(0, holder.childCount)
        add.findViewById<View>(R.id.add_signature).performClick()
        val create = Robolectric.buildActivity(CreateSignatureActivity::class.java, shadowOf(add).nextStartedActivity).setup().get()
        swipe(create.findViewById(R.id.signature_pad), 20f to 20f, 60f to 50f, 100f to 30f, 140f to 60f)
        create.findViewById<View>(R.id.doneButton).performClick()
        assertTrue(create.isFinishing)
        // Saving leaves exactly one file, named sig_ followed by digits and .png.
        assertTrue(add.getExternalFilesDir("signature")!!.list()!!.single().matches(Regex("sig_\\d+\\.png")))

        // Each resume lists the saved signatures once.
        addController.pause().resume().pause().resume()
        assertEquals(1, holder.childCount)
        // Lets posted layout work run, so the sticker view has a size before its centre is used.
        ShadowLooper.idleMainLooper()
        holder.getChildAt(0).performClick()
        val stickers = add.findViewById<View>(R.id.stickerView)
        // The drag starts at the view centre, where a tapped signature is placed.
        val cx = stickers.width / 2f
        val cy = stickers.height / 2f
        swipe(stickers, cx to cy, cx + 20 to cy + 15, cx + 40 to cy + 30)
        add.findViewById<View>(R.id.doneButton).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        val result = shadowOf(add).resultIntent
        assertEquals(files[0], result.getStringExtra("path"))
        // The placed signature, centred then moved by the finger, on a transparent layer.
        val layer = BitmapFactory.decodeFile(result.getStringExtra("sigpath"))
        assertEquals(stickers.width, layer.width)
        // Samples every second pixel on both axes. A pixel counts as inked when its alpha byte,
        // the top 8 bits taken with ushr 24, is not zero.
        val inked = (0 until layer.width step 2).flatMap { x -> (0 until layer.height step 2).map { y -> x to y } }
            .filter { (x, y) -> layer.getPixel(x, y) ushr 24 != 0 }
        // There must be some ink but fewer inked samples than one eighth of all pixels. Only a
        // quarter of the pixels are sampled, so that bound is half of the samples.
        assertTrue(inked.size in 1 until layer.width * layer.height / 8)
        // The centre of the inked bounding box must sit within 6 px of the start point moved by
        // the drag's total of 40 across and 30 down.
        assertEquals(cx + 40, (inked.minOf { it.first } + inked.maxOf { it.first }) / 2f, 6f)
        assertEquals(cy + 30, (inked.minOf { it.second } + inked.maxOf { it.second }) / 2f, 6f)

        // Delivers the signing screen's answer to the print screen as if it had returned.
        shadowOf(print).receiveResult(addIntent, Activity.RESULT_OK, result)
        val started = create(print)!!
        PDDocument.load(File(started.getStringExtra("path")!!)).use { doc ->
            // No promo page for PRO; page 1: image, signature, watermark; page 2: image, watermark.
            assertEquals(2, doc.numberOfPages)
            val page1 = imageBoxes(doc.getPage(0))
            assertEquals(3, page1.size)
            // The third image on page 1, the watermark, covers the whole media box from the
            // origin.
            assertEquals(listOf(0f, 0f, doc.getPage(0).mediaBox.width, doc.getPage(0).mediaBox.height), page1[2])
            // Page 2 has no signature, only its image and the watermark.
            assertEquals(2, imageBoxes(doc.getPage(1)).size)
        }
    }
}
