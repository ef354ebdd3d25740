/*
 * Tests importing gallery images into a new document and the review screen that follows. import()
 * answers the main screen's ACTION_GET_CONTENT request with provider URIs, waits for mNewDoc, and
 * builds the review from the intent the main screen started. The tests check the stored names and
 * paths, that discarding leaves nothing behind, that a filter on an unreadable page keeps it, and
 * a crop, rotate, retake and delete pass ending in one stored page dated today.
 */
package photo.pdf.maker.activity

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import photo.pdf.maker.BaseActivity
import photo.pdf.maker.MyFilterPack
import photo.pdf.maker.NewDBManager
import photo.pdf.maker.R
import photo.pdf.maker.camera.activities.MainScanActivity
import photo.pdf.maker.camera.answer
import photo.pdf.maker.camera.answerCamera
import photo.pdf.maker.camera.cropAndPress
import photo.pdf.maker.camera.photo
import photo.pdf.maker.camera.prepareHost
import photo.pdf.maker.camera.waitFor
import java.io.File
import java.text.DateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ImportReviewTest {
    @Before
    fun setUp() = prepareHost()

    /** Picks the named images in the gallery and opens the review of the new document. */
    private fun import(docs: DocsActivity, vararg names: String): PostScanPagerActivity {
        docs.findViewById<View>(R.id.import_button).performClick()
        val pick = shadowOf(docs).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // Each image is written to the cache dir and shared through the provider whose authority
        // is the package name. The first URI becomes the clip's item and the rest are added after
        // it, as a multi-pick returns them.
        val uris = names.map { name ->
            val file = File(docs.cacheDir, name)
            file.outputStream().use { photo().compress(Bitmap.CompressFormat.JPEG, 95, it) }
            FileProvider.getUriForFile(docs, docs.packageName, file)
        }
        val clip = ClipData.newRawUri("", uris[0])
        uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        shadowOf(docs).receiveResult(pick, Activity.RESULT_OK, Intent().also { it.clipData = clip })
        // The import finishes later, so the test waits for mNewDoc before reading the review
        // intent the main screen started.
        waitFor { docs.mNewDoc != null }
        return Robolectric.buildActivity(PostScanPagerActivity::class.java, shadowOf(docs).nextStartedActivityForResult.intent).setup().get()
    }

    /**
     * Drains once so the dialog exists, presses its positive button, and drains again for any work
     * that press posts.
     */
    private fun confirm() {
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Reads only the bounds, giving width to height without decoding pixels.
     */
    private fun size(path: String) = BitmapFactory.Options().also { it.inJustDecodeBounds = true; BitmapFactory.decodeFile(path, it) }
        .let { it.outWidth to it.outHeight }

    @Test
    fun galleryImportMakesOneDocumentOfAllPages() {
        val docs = Robolectric.buildActivity(DocsActivity::class.java).setup().get()
        val review = import(docs, "one.jpg", "two.jpg")
        // Exactly one document results. Its mFiles lists the page names in pick order with
        // trailing "|", and the pages sit in the external docs directory.
        val doc = NewDBManager(docs).loadDocuments().single()
        val pages = review.intent.getStringArrayListExtra("files")!!
        assertEquals(pages.joinToString("") { File(it).name + "|" }, doc.mFiles)
        assertTrue(pages[0].endsWith("one.jpg") && pages[1].endsWith("two.jpg"))
        assertEquals(docs.getExternalFilesDir("docs")!!.absolutePath, File(pages[1]).parent)
        assertEquals(doc.mId, review.intent.getStringExtra("id"))
    }

    @Test
    fun discardedReviewLeavesNoDocument() {
        val docs = Robolectric.buildActivity(DocsActivity::class.java).setup().get()
        val review = import(docs, "one.jpg")
        val page = review.mFiles[0]
        // Back asks first; after confirming, the review finishes, and once answer has run neither
        // the document nor the page file remains.
        review.onBackPressed()
        confirm()
        assertTrue(review.isFinishing)
        answer(docs, review)
        assertEquals(0, NewDBManager(docs).loadDocuments().size)
        assertFalse(File(page).exists())
    }

    @Test
    fun filterOnAPageThatDoesNotLoadKeepsThePageAndEndsTheProgress() {
        val docs = Robolectric.buildActivity(DocsActivity::class.java).setup().get()
        // A text file in the docs directory is opened directly with a review intent. The second
        // filter must still end the CustomProgress and keep the original path in mAlteredFiles.
        val bad = File(docs.getExternalFilesDir("docs"), "bad.jpg").apply { writeText("not an image") }.absolutePath
        val review = Robolectric.buildActivity(PostScanPagerActivity::class.java,
            Intent().putExtra("files", arrayListOf(bad)).putExtra("id", "d1")).setup().get()
        review.applyFilter(MyFilterPack.getFilterPack(review)[1])
        waitFor { review.supportFragmentManager.fragments.none { it is BaseActivity.CustomProgress } }
        assertEquals(listOf(bad), review.mAlteredFiles)
    }

    @Test
    fun reviewCropsRotatesRetakesDeletesAndStoresThePages() {
        val docs = Robolectric.buildActivity(DocsActivity::class.java).setup().get()
        val review = import(docs, "one.jpg", "two.jpg")
        val first = review.mFiles[0]
        review.findViewById<View>(R.id.crop).performClick()
        cropAndPress(review, R.id.doneButton)
        // Cropping the first page leaves it at about 430 by 580, give or take 12 pixels.
        assertEquals(430f, size(first).first.toFloat(), 12f)
        assertEquals(580f, size(first).second.toFloat(), 12f)

        shadowOf(review).clickMenuItem(R.id.menu_rotate_right)
        // Rotation is done once mRotationInProgress clears and the page is wider than it is tall.
        waitFor { !review.mRotationInProgress && size(first).first > size(first).second }

        review.findViewById<View>(R.id.retake).performClick()
        val retake = shadowOf(review).nextStartedActivityForResult.intent
        // Retake starts the camera in mode 1. Its one new file replaces page one, and the old file
        // is deleted.
        assertEquals(1, retake.getIntExtra("mode", 0))
        val camera = Robolectric.buildActivity(MainScanActivity::class.java, retake).setup().get()
        answerCamera(camera)
        cropAndPress(camera, R.id.doneButton)
        answer(review, camera)
        val retaken = camera.mFiles.single()
        assertEquals(listOf(retaken), review.mFiles.take(1))
        assertFalse(File(first).exists())

        // Deleting the retaken page and pressing done leaves one stored page, whose name is that
        // of the remaining file.
        review.findViewById<View>(R.id.delete).performClick()
        confirm()
        assertFalse(File(retaken).exists())
        review.findViewById<View>(R.id.doneButton).performClick()
        answer(docs, review)
        assertEquals(File(review.mFiles.single()).name + "|", NewDBManager(docs).loadDocuments().single().mFiles)
        // the main screen dates the new document today
        val list = docs.findViewById<RecyclerView>(R.id.docs_list).apply { measure(0, 0); layout(0, 0, 1000, 2000) }
        assertTrue(list.getChildAt(0).findViewById<TextView>(R.id.doc_info).text.contains(DateFormat.getDateInstance().format(Date())))
    }
}
