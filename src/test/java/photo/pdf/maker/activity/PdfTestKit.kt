/*
 * Helpers shared by the PDF tests: they write page image files, open PrintScreenActivity with the
 * extras the main screen uses, press create and poll for the next started screen, and measure
 * where images are drawn on a PDF page. A typical flow is page or twoPages, then startPrint with
 * those paths, then create to get the intent that follows. imageBoxes is used on a page of a PDF
 * loaded with PDFBox. Subscription state is set through the app's config, which every helper
 * reaches through the app getter.
 */
package photo.pdf.maker.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import org.apache.pdfbox.contentstream.PDFStreamEngine
import org.apache.pdfbox.contentstream.operator.Operator
import org.apache.pdfbox.contentstream.operator.state.Concatenate
import org.apache.pdfbox.contentstream.operator.state.Restore
import org.apache.pdfbox.contentstream.operator.state.Save
import org.apache.pdfbox.cos.COSBase
import org.apache.pdfbox.pdmodel.PDPage
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import photo.pdf.maker.R
import photo.pdf.maker.activity.SubscriptionActivity.Companion.SKU_PRO_ANNUALLY
import photo.pdf.maker.extensions.getConfig
import java.io.File

/** Helpers shared by the PDF tests. */
object PdfTestKit {
    /**
     * A getter, so each access returns the application of the test now running rather than one
     * captured earlier.
     */
    val app get() = RuntimeEnvironment.getApplication()

    fun makePro() {
        getConfig(app).activeSubscription = SKU_PRO_ANNUALLY
    }

    /** A one-colour page image of the given size and format. */
    fun page(name: String, width: Int, height: Int, color: Int, format: Bitmap.CompressFormat): String {
        // The bitmap is filled with a single colour and written under the app's external "pages"
        // folder; a file with the same name is overwritten. Quality 90 affects JPEG, while PNG is
        // lossless and ignores it.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        val file = File(app.getExternalFilesDir("pages"), name)
        file.outputStream().use { bitmap.compress(format, 90, it) }
        return file.absolutePath
    }

    /** Colours equal but for JPEG noise. */
    fun near(expected: Int, actual: Int) =
        listOf(16, 8, 0).all { Math.abs((expected shr it and 255) - (actual shr it and 255)) < 24 }

    /**
     * One large red JPEG and one small blue PNG, so tests cover both formats and very different
     * sizes and aspect ratios.
     */
    fun twoPages() = arrayListOf(
        page("a.jpg", 1600, 2000, Color.RED, Bitmap.CompressFormat.JPEG),
        page("b.png", 400, 300, Color.BLUE, Bitmap.CompressFormat.PNG))

    /** PrintScreenActivity started as the main screen starts it. */
    fun startPrint(files: ArrayList<String>): PrintScreenActivity {
        val intent = Intent(app, PrintScreenActivity::class.java)
            .putStringArrayListExtra("files", files).putExtra("title", "Receipts")
        return Robolectric.buildActivity(PrintScreenActivity::class.java, intent).setup().get()
    }

    /** Taps "create" and waits (bounded) for the screen it starts; null if none. */
    fun create(activity: PrintScreenActivity, rounds: Int = 400): Intent? {
        activity.findViewById<View>(R.id.create_pdf).performClick()
        return waitForStart(activity, rounds)
    }

    /**
     * Each round runs pending main-looper work, then takes the next started activity if there is
     * one, and otherwise sleeps 50 ms so background work can post its result. The default 400
     * rounds cap the wait at about 20 s of sleep. Taking the intent removes it from the shadow, so
     * a second call waits for a new start.
     */
    fun waitForStart(activity: Activity, rounds: Int = 400): Intent? {
        repeat(rounds) {
            ShadowLooper.idleMainLooper()
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    /** Where each image of a page is drawn: x, y, width, height in points. */
    fun imageBoxes(page: PDPage): List<List<Float>> {
        val boxes = ArrayList<List<Float>>()
        // Only cm, q and Q are registered, which is enough to track the current transformation
        // matrix through nested save and restore.
        object : PDFStreamEngine() {
            init {
                addOperator(Concatenate())
                addOperator(Save())
                addOperator(Restore())
            }

            override fun processOperator(operator: Operator, operands: List<COSBase>) {
                // At each Do, the matrix maps the unit square onto the drawn XObject: the
                // translation gives its lower-left corner and the scaling factors give its width
                // and height in points.
                if (operator.name == "Do") {
                    val m = graphicsState.currentTransformationMatrix
                    boxes.add(listOf(m.translateX, m.translateY, m.scalingFactorX, m.scalingFactorY))
                }
                // The super call still runs the registered operators, so later Do operators see
                // the updated matrix.
                super.processOperator(operator, operands)
            }
        }.processPage(page)
        return boxes
    }
}
