/*
 * Tests the single-document page viewer. Top-level helpers write solid-colour JPEG pages to the
 * docs directory, store document d1 and open the viewer with files, title and id extras, while
 * waitFor polls the main looper as later work finishes. The tests cover paging and full screen,
 * rotating and deleting a page on disk and in the stored list, starting the crop screen, sharing
 * as an image or a one-page PDF, and saving to MediaStore under Pictures.
 */
package photo.pdf.maker.activity

import android.app.Activity
import android.content.ContentUris
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager2.widget.ViewPager2
import com.scanlibrary.ScanActivity
import java.io.File
import java.io.FileOutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import photo.pdf.maker.camera.prepareHost
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import photo.pdf.maker.NewDBManager
import photo.pdf.maker.R
import photo.pdf.maker.model.DocItem

/** Writes a page of one colour into the documents folder and returns its path. */
fun page(name: String, color: Int): String {
    val file = File(RuntimeEnvironment.getApplication().getExternalFilesDir("docs"), name)
    // A 200 by 100 page, so a quarter turn shows up as width 100 and height 200.
    val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(color)
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
    return file.absolutePath
}

/** Stores document "d1" with these pages and opens it as DocsActivity does. */
fun openDocument(vararg names: String): FilePagerActivity {
    val context = RuntimeEnvironment.getApplication()
    val files = ArrayList(names.map { File(context.getExternalFilesDir("docs"), it).absolutePath })
    // mFiles stores bare names each followed by "|", while the intent carries full paths.
    NewDBManager(context).addDocument(DocItem().apply { mId = "d1"; name = "Doc"; mFiles = names.joinToString("") { "$it|" } })
    val intent = Intent(context, FilePagerActivity::class.java).putExtra("files", files).putExtra("title", "Doc").putExtra("id", "d1")
    return Robolectric.buildActivity(FilePagerActivity::class.java, intent).setup().get()
}

/**
 * Reads d1's mFiles from a new database handle; first() throws if d1 is gone.
 */
fun storedFiles(): String? = NewDBManager(RuntimeEnvironment.getApplication()).loadDocuments().first { it.mId == "d1" }.mFiles

/**
 * Runs up to 400 rounds of draining the main looper and sleeping 50 ms, about 20 seconds in all.
 * It then asserts once more, so a timeout fails the test instead of returning silently.
 */
fun waitFor(condition: () -> Boolean) {
    for (i in 0 until 400) {
        if (condition()) return
        ShadowLooper.idleMainLooper()
        Thread.sleep(50)
    }
    assertTrue(condition())
}

@RunWith(RobolectricTestRunner::class)
class FilePagerActivityTest {
    @Before
    fun host() = prepareHost()

    @Test
    fun pagesThroughAndTogglesFullScreen() {
        page("a.jpg", Color.BLUE)
        page("b.jpg", Color.RED)
        val pager = openDocument("a.jpg", "b.jpg")
        assertEquals("Doc", pager.supportActionBar!!.title)
        // The subtitle is the current page over the page count.
        assertEquals("1/2", pager.supportActionBar!!.subtitle)
        pager.findViewById<ViewPager2>(R.id.items_pager).currentItem = 1
        ShadowLooper.idleMainLooper()
        assertEquals("2/2", pager.supportActionBar!!.subtitle)
        // Full screen hides the buttons and the action bar; Back leaves full screen instead of
        // closing the viewer.
        pager.findViewById<TextView>(R.id.full_screen).performClick()
        assertEquals(View.GONE, pager.findViewById<View>(R.id.buttons).visibility)
        assertFalse(pager.supportActionBar!!.isShowing)
        pager.onBackPressed()
        assertEquals(View.VISIBLE, pager.findViewById<View>(R.id.buttons).visibility)
        assertFalse(pager.isFinishing)
    }

    @Test
    fun rotateTurnsTheSavedPage() {
        val a = page("a.jpg", Color.BLUE)
        val pager = openDocument("a.jpg")
        pager.findViewById<TextView>(R.id.rotate_right).performClick()
        // The turned file appears later, so the test waits for a width of 100; the ?. keeps a null
        // decode from ending the wait.
        waitFor { BitmapFactory.decodeFile(a)?.width == 100 }
        assertEquals(200, BitmapFactory.decodeFile(a).height)
    }

    @Test
    fun freeCropOpensTheCropScreenOnThePageAndReloadsItAfter() {
        val a = page("a.jpg", Color.BLUE)
        val pager = openDocument("a.jpg")
        // Crop starts ScanActivity with the page path in the file extra, and answering with
        // RESULT_OK makes the viewer set RESULT_OK as its own result.
        pager.findViewById<TextView>(R.id.free_crop).performClick()
        val started = shadowOf(pager).nextStartedActivity
        assertEquals(ScanActivity::class.java.name, started.component!!.className)
        assertEquals(a, started.getStringExtra("file"))
        shadowOf(pager).receiveResult(started, Activity.RESULT_OK, null)
        assertEquals(Activity.RESULT_OK, shadowOf(pager).resultCode)
    }

    @Test
    fun deleteLeavesTheDocumentOnePageShorterAfterReopening() {
        val a = page("a.jpg", Color.BLUE)
        page("b.jpg", Color.RED)
        val pager = openDocument("a.jpg", "b.jpg")
        shadowOf(pager).clickMenuItem(R.id.menu_delete)
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Confirming removes a.jpg from disk and from the stored list, and a viewer rebuilt from
        // that list shows one page.
        assertFalse(File(a).exists())
        assertEquals("1/1", pager.supportActionBar!!.subtitle)
        assertEquals("b.jpg|", storedFiles())
        val names = storedFiles()!!.split("|").filter { it.isNotEmpty() }
        val reopened = Robolectric.buildActivity(FilePagerActivity::class.java, Intent(pager.intent)
            .putExtra("files", ArrayList(names.map { File(File(a).parent, it).absolutePath }))).setup().get()
        assertEquals(1, reopened.mFileAdapter.itemCount)
    }

    @Test
    fun sharesThePageAsImageOrAsOnePagePdf() {
        page("a.jpg", Color.BLUE)
        val pager = openDocument("a.jpg")
        // Item 0 of the share chooser sends the image and item 1 sends a PDF written to
        // mCreatedFile. The wait covers a start that comes after the looper drains, and popping
        // each intent keeps the two passes apart.
        val shared = (0..1).map { which ->
            shadowOf(pager).clickMenuItem(R.id.menu_share)
            ShadowLooper.idleMainLooper()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, which, which.toLong())
            waitFor { shadowOf(pager).peekNextStartedActivity() != null }
            shadowOf(pager).nextStartedActivity
        }
        val image = shared[0]
        assertEquals(Intent.ACTION_SEND, image.action)
        assertEquals("image/*", image.type)
        // The image is shared through a content URI under the package's provider authority rather
        // than a file path.
        assertEquals("content://photo.pdf.maker/external/docs/a.jpg", image.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        val pdf = shared[1]
        assertEquals("application/pdf", pdf.type)
        assertTrue(pdf.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().endsWith(File(pager.mCreatedFile).name))
        PDDocument.load(File(pager.mCreatedFile)).use { assertEquals(1, it.numberOfPages) }
    }

    @Test
    fun savesThePageToTheGalleryThroughMediaStore() {
        val a = page("a.jpg", Color.BLUE)
        val pager = openDocument("a.jpg")
        shadowOf(pager).clickMenuItem(R.id.menu_gallery_save)
        val images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // The column order fixes the indexes read below: 1 is the display name, 2 the relative
        // path and 3 the pending flag, which must be back to 0 once saved. The stored bytes must
        // equal the page file's.
        val columns = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH, MediaStore.Images.Media.IS_PENDING)
        pager.contentResolver.query(images, columns, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(1, it.count)
            assertEquals("a.jpg", it.getString(1))
            assertEquals("Pictures/" + pager.getString(R.string.app_name) + "/", it.getString(2))
            assertEquals(0, it.getInt(3))
            val row = ContentUris.withAppendedId(images, it.getLong(0))
            assertArrayEquals(File(a).readBytes(), pager.contentResolver.openInputStream(row)!!.readBytes())
        }
    }
}
