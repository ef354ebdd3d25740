/*
 * Drives the QR scanner and its result screen under Robolectric. scan() grants the camera and
 * starts QrScannerActivity. It waits for the camera that a background thread opens, draws a QR
 * code of the given text into the luminance plane of a synthetic NV21 preview frame, and feeds
 * that frame to the scanner view. It then builds QrScanResultActivity from the intent the scanner
 * started. The tests check the label and the intent launched for each kind of content, that share
 * and copy use the shown text, and that the upgrade indicator hides once a PRO monthly
 * subscription is set.
 */
package photo.pdf.maker.activity

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.hardware.Camera
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.Intents.Insert
import android.view.View
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import photo.pdf.maker.R
import photo.pdf.maker.extensions.getConfig

@RunWith(RobolectricTestRunner::class)
class QrScanTest {
    /** The scanner's camera, once the thread that onResume started has opened it. */
    private fun camera(scanner: QrScannerActivity): Camera {
        // Polls up to 250 times with 20 ms pauses, about 5 s in all. Each round idles the main
        // looper so posted callbacks run, then reads the private mCamera field by reflection and
        // returns as soon as it is set.
        repeat(250) {
            ShadowLooper.idleMainLooper()
            ReflectionHelpers.getField<Camera?>(scanner.mScannerView, "mCamera")?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("camera not started")
    }

    /** Hands the scanner a preview frame (NV21, its luminance a QR code of text) and opens what it starts. */
    private fun scan(text: String): QrScanResultActivity {
        // Granted before the activity is built, so the scanner starts with the permission already
        // in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val scanner = Robolectric.buildActivity(QrScannerActivity::class.java).setup().get()
        val camera = camera(scanner)
        val w = camera.parameters.previewSize.width
        val h = camera.parameters.previewSize.height
        // Width and height of 0 make the ZXing writer return the code at its minimum size, one
        // matrix cell per module plus the quiet zone.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0)
        // s is the pixel size of one module, chosen so the code fills at most half the shorter
        // preview side. For example, a 640x480 preview and a 29-cell matrix give 240 / 29 = 8.
        val s = minOf(w, h) / 2 / m.width
        // An NV21 frame holds w*h luma bytes followed by w*h/2 chroma bytes. Filling with -1
        // (0xFF) makes the luma plane white.
        val frame = ByteArray(w * h * 3 / 2) { -1 }
        for (y in 0 until m.height * s) for (x in 0 until m.width * s)
            // Each dark module becomes black luma. The row offset (h - m.height*s)/2 and the
            // column offset (w - m.width*s)/2 centre the code, and the index is row * w + column.
            if (m[x / s, y / s]) frame[(y + (h - m.height * s) / 2) * w + x + (w - m.width * s) / 2] = 0
        // The frame is handed to the view directly, as the camera's preview callback would deliver
        // it.
        scanner.mScannerView.onPreviewFrame(frame, camera)
        ShadowLooper.idleMainLooper()
        val sent = shadowOf(scanner).nextStartedActivity
        assertEquals(QrScanResultActivity::class.java.name, sent.component!!.className)
        assertEquals(text, sent.getStringExtra("result"))
        // The decoded result is also kept in the static QrScannerActivity.mResult.
        assertEquals(text, QrScannerActivity.mResult!!.text)
        assertTrue(scanner.isFinishing)
        // The result screen is built from the very intent the scanner sent, extras included.
        return Robolectric.buildActivity(QrScanResultActivity::class.java, sent).setup().get()
    }

    /**
     * Clicks the view and pops the next intent the activity started.
     */
    private fun click(a: Activity, id: Int): Intent {
        a.findViewById<View>(id).performClick()
        return shadowOf(a).nextStartedActivity
    }

    /**
     * Action and data are compared as one string, so a failure shows both.
     */
    private fun assertView(i: Intent, action: String, data: String) = assertEquals("$action $data", "${i.action} ${i.dataString}")

    @Test
    fun scannerAsksForTheCameraAndReleasesItOnPause() {
        val controller = Robolectric.buildActivity(QrScannerActivity::class.java).setup()
        // Exactly one permission is requested: the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(controller.get()).lastRequestedPermission.requestedPermissions.single())
        val camera = camera(controller.get())
        controller.pause()
        // Pausing must release the camera the scanner opened.
        assertTrue(shadowOf(camera).isReleased)
    }

    @Test
    fun eachKindShowsItsLabelAndOpens() {
        // The scanned text is the assertion message, so a failing case names its input.
        fun case(text: String, label: String, button: Int, check: (Intent) -> Unit) {
            val screen = scan(text)
            assertEquals(text, label, screen.findViewById<TextView>(R.id.result_type_text).text.toString())
            check(click(screen, button))
        }
        case("tel:5551234", "Phone number", R.id.open_layout) { assertView(it, Intent.ACTION_DIAL, "tel:5551234") }
        // An upper-case scheme still yields lower-case "tel:" data.
        case("TEL:5551234", "Phone number", R.id.open_layout) { assertView(it, Intent.ACTION_DIAL, "tel:5551234") }
        case("mailto:a@x.org?subject=Hi", "Mail", R.id.open_layout) { assertView(it, Intent.ACTION_SENDTO, "mailto:a@x.org?subject=Hi") }
        case("MAILTO:a@x.org", "Mail", R.id.open_layout) { assertView(it, Intent.ACTION_SENDTO, "mailto:a@x.org") }
        // MATMSG goes to a bare mailto:, with the recipient, subject and body carried as extras.
        // The last check joins the subject and the body with a space.
        case("MATMSG:TO:a@x.org;SUB:Hi;BODY:Yo;;", "Mail", R.id.open_layout) {
            assertView(it, Intent.ACTION_SENDTO, "mailto:")
            assertArrayEquals(arrayOf("a@x.org"), it.getStringArrayExtra(Intent.EXTRA_EMAIL))
            assertEquals("Hi Yo", it.getStringExtra(Intent.EXTRA_SUBJECT) + " " + it.getStringExtra(Intent.EXTRA_TEXT))
        }
        case("smsto:5551234:Hello", "Sms", R.id.open_layout) {
            assertView(it, Intent.ACTION_VIEW, "sms:5551234")
            assertEquals("Hello", it.getStringExtra(Intent.EXTRA_TEXT))
        }
        case("https://example.org/a", "Web link", R.id.open_layout) { assertView(it, Intent.ACTION_VIEW, "https://example.org/a") }
        // Ten digits are labelled Product and open through the amazon_layout button, with the
        // digits as keywords.
        case("0123456789", "Product", R.id.amazon_layout) {
            assertView(it, Intent.ACTION_VIEW, "https://www.amazon.com/gp/search?keywords=0123456789+&tag=YOUR_ASSOCIATE_TAG")
        }
        case("hello", "Text", R.id.Product_search_layout) { assertView(it, Intent.ACTION_VIEW, "https://www.google.com/search?q=hello") }
        // A version 3.0 card. The name extra joins the two fields of N with a space, and the data
        // rows are keyed by their MIME type so each kind can be looked up.
        val vcard = "BEGIN:VCARD\nVERSION:3.0\nN:Doe;John\nORG:Acme\nTEL;TYPE=cell:5551234\nEMAIL:j@x.org\nEND:VCARD"
        case(vcard, "Contact", R.id.open_layout) {
            assertEquals(Insert.ACTION, it.action)
            assertEquals("Doe John", it.getStringExtra(Insert.NAME))
            val rows = it.getParcelableArrayListExtra<ContentValues>(Insert.DATA)!!.associateBy { r -> r.getAsString(Data.MIMETYPE) }
            assertEquals("Acme", rows[Organization.CONTENT_ITEM_TYPE]!!.getAsString(Organization.COMPANY))
            assertEquals("j@x.org", rows[Email.CONTENT_ITEM_TYPE]!!.getAsString(Email.ADDRESS))
        }
        // A version 4.0 card with only FN. The name is trimmed before comparing, so blanks around
        // it do not matter.
        case("BEGIN:VCARD\nVERSION:4.0\nFN:John Doe\nEND:VCARD", "Contact", R.id.open_layout) {
            assertEquals("John Doe", it.getStringExtra(Insert.NAME)!!.trim())
        }
    }

    @Test
    fun shareAndCopyUseTheShownText() {
        val screen = scan("tel:5551234")
        // The shown text drops the "tel:" scheme, and share and copy must use that shown form.
        assertEquals("5551234", screen.findViewById<TextView>(R.id.result_txt).text.toString())
        // Share goes through a chooser, whose EXTRA_INTENT carries the real send intent.
        val share = click(screen, R.id.share_layout).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("5551234", share.getStringExtra(Intent.EXTRA_TEXT))
        screen.findViewById<View>(R.id.copy_clipboard).performClick()
        val clipboard = screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("5551234", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun upgradeIndicatorFollowsTheQrFeature() {
        // The default account shows the indicator. Setting a PRO monthly subscription hides it on
        // the next result screen.
        assertEquals(View.VISIBLE, scan("hello").findViewById<View>(R.id.upgradeindicator).visibility)
        getConfig(RuntimeEnvironment.getApplication()).activeSubscription = SubscriptionActivity.SKU_PRO_MONTHLY
        assertEquals(View.GONE, scan("hello").findViewById<View>(R.id.upgradeindicator).visibility)
    }
}
