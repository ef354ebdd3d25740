/*
 * Tests the document scan pipeline. MainScanActivity asks a camera app for a photo through
 * ACTION_IMAGE_CAPTURE, and answerCamera stands in for that app by writing a synthetic page photo
 * to EXTRA_OUTPUT. ScanActivity detects the page outline, crops it, applies the gray, magic and
 * black-and-white effects, and returns a file that MainScanActivity collects. DocsActivity then
 * stores a document through NewDBManager and opens PostScanPagerActivity. The crop and the effects
 * finish asynchronously, so the helpers poll with waitFor, and prepareHost runs before each test.
 */
package photo.pdf.maker.camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.ViewFlipper
import androidx.core.content.FileProvider
import com.scanlibrary.ScanActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import photo.pdf.maker.NewDBManager
import photo.pdf.maker.R
import photo.pdf.maker.activity.DocsActivity
import photo.pdf.maker.activity.PostScanPagerActivity
import photo.pdf.maker.camera.activities.MainScanActivity
import photo.pdf.maker.view.PolygonView
import java.io.File

// A photo of a light page with dark bars, corners top-left, top-right, bottom-left, bottom-right.
val QUAD = floatArrayOf(100f, 120f, 480f, 100f, 90f, 700f, 520f, 680f)

/**
 * Polls up to 600 times with 50 ms pauses, about 30 s in all. The main looper is idled before each
 * check so posted results land.
 */
fun waitFor(what: () -> Boolean) {
    repeat(600) {
        ShadowLooper.idleMainLooper()
        if (what()) return
        Thread.sleep(50)
    }
    throw AssertionError("timed out")
}

/** A 600x800 photo: a light page with dark bars on a dark ground. */
fun photo(): Bitmap {
    val photo = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(photo)
    // The dark ground around the page gives the outline detection a contrast to find.
    canvas.drawColor(Color.rgb(30, 30, 30))
    val page = Path()
    // The path runs top-left, top-right, bottom-right, bottom-left (QUAD indices 6,7 before 4,5),
    // so the page is drawn as a quadrilateral that does not cross itself.
    page.moveTo(QUAD[0], QUAD[1]); page.lineTo(QUAD[2], QUAD[3]); page.lineTo(QUAD[6], QUAD[7]); page.lineTo(QUAD[4], QUAD[5])
    canvas.drawPath(page, Paint().apply { color = Color.rgb(200, 200, 190) })
    // Six grey bars, 20 px high, at y = 250, 310, ..., 550, each spanning x 180 to 420.
    for (y in 250..550 step 60) canvas.drawRect(180f, y.toFloat(), 420f, y + 20f, Paint().apply { color = Color.rgb(90, 90, 90) })
    return photo
}

/** The camera app: writes the photo to EXTRA_OUTPUT and answers the intent. */
fun answerCamera(activity: Activity, ok: Boolean = true): Uri {
    // Takes the next for-result request and checks that it is an image capture.
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
    val uri = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
    // Only a successful answer writes the JPEG, at quality 95. A cancelled one leaves the uri
    // empty.
    if (ok) activity.contentResolver.openOutputStream(uri)!!.use { photo().compress(Bitmap.CompressFormat.JPEG, 95, it) }
    // The result carries no data intent, because the photo is already at the output uri.
    shadowOf(activity).receiveResult(request.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    return uri
}

/** Hands the finished activity's answer to the one that started it. */
fun answer(from: Activity, done: Activity) = shadowOf(from).receiveResult(done.intent, shadowOf(done).resultCode, shadowOf(done).resultIntent)

/** Grants the camera and empties FileProvider's static cache of roots, which outlives each test's temp folder. */
fun prepareHost() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    // The static field is replaced with a fresh empty map by reflection, passing null as the
    // receiver.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
}

/** Opens the crop screen that the activity started and waits for its outline. */
fun openCrop(from: Activity): ScanActivity {
    val intent = shadowOf(from).nextStartedActivityForResult.intent
    val scan = Robolectric.buildActivity(ScanActivity::class.java, intent).setup().get()
    // The outline view becomes visible once detection has finished.
    waitFor { scan.findViewById<PolygonView>(R.id.polygonView).isShown }
    return scan
}

/**
 * The bitmap currently shown in the result view. The tests compare it by identity to notice when
 * an effect has replaced it.
 */
fun shown(scan: ScanActivity) = (scan.findViewById<ImageView>(R.id.scannedImage).drawable as BitmapDrawable).bitmap

/** Crops with the detected outline, then presses the given button and hands the answer back. */
fun cropAndPress(from: Activity, button: Int) {
    val scan = openCrop(from)
    scan.findViewById<View>(R.id.scanButton).performClick()
    // Child 1 of the flipper is the result page and child 0 is the crop view.
    waitFor { scan.findViewById<ViewFlipper>(R.id.flipper).displayedChild == 1 }
    scan.findViewById<View>(button).performClick()
    waitFor { scan.isFinishing }
    answer(from, scan)
}

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    @Before
    fun setUp() = prepareHost()

    /**
     * Integer luminance with the 0.299, 0.587 and 0.114 weights scaled by 1000. For example, pure
     * red 255 gives 76245 / 1000 = 76.
     */
    private fun lum(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        .map { (Color.red(it) * 299 + Color.green(it) * 587 + Color.blue(it) * 114) / 1000 }

    @Test
    fun scanFindsThePageCropsItAppliesEachEffectAndEndsAsADocument() {
        val docs = Robolectric.buildActivity(DocsActivity::class.java).setup().get()
        docs.findViewById<View>(R.id.scan_button).performClick()
        val main = Robolectric.buildActivity(MainScanActivity::class.java, shadowOf(docs).nextStartedActivityForResult.intent).setup().get()
        answerCamera(main)
        val scan = openCrop(main)
        // The ratio converts view coordinates to the 600 px wide photo.
        val ratio = 600f / scan.findViewById<ImageView>(R.id.sourceImageView).width
        val points = scan.findViewById<PolygonView>(R.id.polygonView).getPoints()
        for (i in 0..3) {
            // Each detected corner must land within 6 px of QUAD, in the same top-left, top-right,
            // bottom-left, bottom-right order.
            assertEquals(QUAD[2 * i], points[i]!!.x * ratio, 6f)
            assertEquals(QUAD[2 * i + 1], points[i]!!.y * ratio, 6f)
        }
        scan.findViewById<View>(R.id.scanButton).performClick()
        waitFor { scan.findViewById<ViewFlipper>(R.id.flipper).displayedChild == 1 }
        val scanned = shown(scan)
        // The page's edges measure 380 (top) and 430 (bottom) across, and 580 on both sides, so
        // the crop is about 430 x 580.
        assertEquals(430f, scanned.width.toFloat(), 12f)
        assertEquals(580f, scanned.height.toFloat(), 12f)
        // The spread between the 1st and 99th percentile luminance, which ignores stray pixels at
        // either end.
        val range = lum(scanned).let { it.sorted()[it.size * 99 / 100] - it.sorted()[it.size / 100] }

        scan.findViewById<View>(R.id.grayMode).performClick()
        waitFor { shown(scan) !== scanned }
        val gray = shown(scan)
        // Every pixel of the gray result must have equal red, green and blue.
        assertTrue(IntArray(gray.width * gray.height).also { gray.getPixels(it, 0, gray.width, 0, 0, gray.width, gray.height) }
            .all { Color.red(it) == Color.green(it) && Color.green(it) == Color.blue(it) })
        scan.findViewById<View>(R.id.magicColor).performClick()
        waitFor { shown(scan) !== gray }
        val magic = lum(shown(scan)).sorted()
        // The magic effect must widen that percentile spread by more than 60 over the plain crop.
        assertTrue(magic[magic.size * 99 / 100] - magic[magic.size / 100] > range + 60)
        val stretched = shown(scan)
        scan.findViewById<View>(R.id.BWMode).performClick()
        waitFor { shown(scan) !== stretched }
        // Black and white leaves only luminance 0 and 255.
        assertEquals(setOf(0, 255), lum(shown(scan)).toSet())

        scan.findViewById<View>(R.id.doneButton).performClick()
        waitFor { scan.isFinishing }
        val file = shadowOf(scan).resultIntent.getStringExtra("file")!!
        // Done, unlike the next-scan button, sets continue_scan to -1.
        assertEquals(-1, shadowOf(scan).resultIntent.getIntExtra("continue_scan", 0))
        answer(main, scan)
        assertEquals(listOf(file), shadowOf(main).resultIntent.getStringArrayListExtra("files"))
        // The saved file keeps the crop's width, so the effects do not resize it.
        assertEquals(scanned.width, BitmapFactory.decodeFile(file).width)
        answer(docs, main)
        val doc = NewDBManager(docs).loadDocuments().single()
        // mFiles lists file names, each followed by "|".
        assertEquals(File(file).name + "|", doc.mFiles)
        val review = shadowOf(docs).nextStartedActivityForResult.intent
        assertEquals(PostScanPagerActivity::class.java.name, review.component!!.className)
        assertEquals(listOf(file), review.getStringArrayListExtra("files"))
        // The review screen gets the new document's id.
        assertEquals(doc.mId, review.getStringExtra("id"))
    }

    @Test
    fun nextScanAddsAPageAndACancelledPhotoIsDeleted() {
        // Two crops end with the next-scan button, and each one starts a new camera request. The
        // cancelled third photo ends the scan.
        val main = Robolectric.buildActivity(MainScanActivity::class.java).setup().get()
        answerCamera(main)
        cropAndPress(main, R.id.nextScanButton)
        answerCamera(main)
        cropAndPress(main, R.id.nextScanButton)
        val cancelled = answerCamera(main, false)
        assertTrue(main.isFinishing)
        val files = shadowOf(main).resultIntent.getStringArrayListExtra("files")!!
        assertEquals(2, files.size)
        // Only the two cropped pages remain in the docs folder.
        assertEquals(2, main.getExternalFilesDir("docs")!!.list()!!.size)
        // The file behind the cancelled photo's uri must be gone.
        assertFalse(cancelled.lastPathSegment!! in main.getExternalFilesDir("docs")!!.list()!!)
    }

    @Test
    fun cameraIsAskedForAndARefusalEndsTheScan() {
        // Denied before start, so the activity has to ask, and the denial is then delivered by
        // hand.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        val main = Robolectric.buildActivity(MainScanActivity::class.java).setup().get()
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(main.isFinishing)
        assertEquals(0, main.getExternalFilesDir("docs")!!.list()!!.size)
    }

    /** Opens the crop screen on a photo, with a copy of it as the extra file that gets the same crop and turns. */
    private fun cropWithExtra(): Pair<ScanActivity, File> {
        val app = RuntimeEnvironment.getApplication()
        // Two identical JPEGs in filesDir: the page and the extra file.
        val (file, extra) = listOf("page.jpg", "extra.jpg").map { name ->
            File(app.filesDir, name).also { f -> f.outputStream().use { photo().compress(Bitmap.CompressFormat.JPEG, 95, it) } }
        }
        val intent = Intent(app, ScanActivity::class.java).putExtra("file", file.path).putExtra("extrafile", extra.path)
        val scan = Robolectric.buildActivity(ScanActivity::class.java, intent).setup().get()
        waitFor { scan.findViewById<PolygonView>(R.id.polygonView).isShown }
        return scan to extra
    }

    @Test
    fun aSecondCropCropsTheExtraFileFromItsPhoto() {
        val (scan, extra) = cropWithExtra()
        val flipper = scan.findViewById<ViewFlipper>(R.id.flipper)
        scan.findViewById<View>(R.id.scanButton).performClick()
        waitFor { flipper.displayedChild == 1 }
        // Back from the result page returns to the crop view. The second crop must start again
        // from the original photo, so the extra file ends the same size as the page.
        scan.onBackPressed()
        scan.findViewById<View>(R.id.scanButton).performClick()
        waitFor { flipper.displayedChild == 1 }
        scan.findViewById<View>(R.id.doneButton).performClick()
        waitFor { scan.isFinishing }
        val page = BitmapFactory.decodeFile(scan.intent.getStringExtra("file"))
        val cropped = BitmapFactory.decodeFile(extra.path)
        // Sizes must agree within 2 px.
        assertEquals(page.width.toFloat(), cropped.width.toFloat(), 2f)
        assertEquals(page.height.toFloat(), cropped.height.toFloat(), 2f)
    }

    @Test
    fun turningOnTheCropViewLeavesTheExtraFileUntilDone() {
        val (scan, extra) = cropWithExtra()
        scan.onOptionsItemSelected(RoboMenuItem(R.id.menu_rotate_right))
        // Turning right makes the 600x800 source wider than tall.
        waitFor { (scan.findViewById<ImageView>(R.id.sourceImageView).drawable as BitmapDrawable).bitmap.let { it.width > it.height } }
        scan.onBackPressed()
        assertTrue(scan.isFinishing)
        // Leaving without Done keeps the extra file at its original width of 600.
        assertEquals(600, BitmapFactory.decodeFile(extra.path).width)
    }

    @Test
    fun aCrossedOutlineIsRefused() {
        val main = Robolectric.buildActivity(MainScanActivity::class.java).setup().get()
        answerCamera(main)
        val scan = openCrop(main)
        val topLeft = scan.findViewById<PolygonView>(R.id.polygonView).getChildAt(0)
        // Drags the top-left handle rightwards in its own coordinates, so the outline crosses
        // itself.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 250f, MotionEvent.ACTION_UP to 250f)) {
            topLeft.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 0f, 0))
        }
        scan.findViewById<View>(R.id.scanButton).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("Invalid crop section selected!", ShadowToast.getTextOfLatestToast())
        // The refused crop keeps the crop view (child 0) showing.
        assertEquals(0, scan.findViewById<ViewFlipper>(R.id.flipper).displayedChild)
    }
}
