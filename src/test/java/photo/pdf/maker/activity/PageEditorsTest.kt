/*
 * Robolectric tests that drive the page editors opened from the document pager (filters, finger
 * painting, canvas drawing and the watermark screen) and check what ends up in the page image
 * files and in the pager. Each test makes solid-colour pages, opens them, starts an editor through
 * a menu item or button, and builds that editor from the captured intent. It then acts on the
 * editor, decodes the saved image and compares pixels within isNear's tolerance. returnTo hands
 * the editor's result back to the pager, so the pager's reaction to a finished edit is exercised
 * as well. The last test does the same for PostScanPagerActivity with a result intent built by
 * hand.
 */
package photo.pdf.maker.activity

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import photo.pdf.maker.R
import photo.pdf.maker.extensions.getConfig
import photo.pdf.maker.view.CanvasView
import tech.picnic.fingerpaintview.FingerPaintImageView

@RunWith(RobolectricTestRunner::class)
class PageEditorsTest {
    /**
     * Sends one straight single-pointer stroke: down at the start, a move to the midpoint, a move
     * to the end, then up, 10 ms apart on a shared down time. A view that draws on move events
     * therefore sees at least two segments; for example, (0,0) to (100,0) passes through (50,0).
     * Events are dispatched directly to the view.
     */
    private fun drag(view: View, fromX: Float, fromY: Float, toX: Float, toY: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, toY, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, toY, 0))
    }

    /**
     * True when red, green and blue each differ from the target by less than `by`, which absorbs
     * JPEG noise; alpha is not compared. For example, rgb(70, 90, 200) is near (40, 90, 200) with
     * the default 40 (30 < 40) but not with by = 20.
     */
    private fun isNear(color: Int, r: Int, g: Int, b: Int, by: Int = 40) =
        Math.abs(Color.red(color) - r) < by && Math.abs(Color.green(color) - g) < by && Math.abs(Color.blue(color) - b) < by

    /** Hands the editor's result back to the pager, as the system does when the editor finishes. */
    private fun returnTo(pager: FilePagerActivity, started: Intent, editor: Activity) {
        // The editor must already have finished with RESULT_OK, so the pager is only given a
        // result the editor really produced.
        assertTrue(editor.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        // The result is delivered against the same intent the pager started, so it reaches the
        // pager's result handling as a real return would.
        shadowOf(pager).receiveResult(started, Activity.RESULT_OK, shadowOf(editor).resultIntent)
        // After taking the edit, the pager must report OK to whoever opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(pager).resultCode)
    }

    @Test
    fun filterReplacesThePageOrReturnsAFilteredCopy() {
        // The filter screen is started with replace = true, so pressing done here writes into page
        // a itself.
        val a = page("a.jpg", Color.rgb(40, 90, 200))
        val pager = openDocument("a.jpg")
        shadowOf(pager).clickMenuItem(R.id.menu_filters)
        val started = shadowOf(pager).nextStartedActivity
        assertEquals(FiltersActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("replace", false))
        val controller = Robolectric.buildActivity(FiltersActivity::class.java, started).setup()
        val filters = controller.get()
        // Waits until all six thumbnails exist, so that the list is not read while it is only
        // partly built.
        waitFor { filters.thumbnailItemList.size == 6 }
        val thumbs = filters.thumbnailItemList
        assertEquals(listOf("Normal", "Bright", "Contrast", "Mono", "Warm", "Cool"), thumbs.map { it.filterName })
        // Normal shows the page as it is; each filter worked on its own copy.
        assertTrue(isNear(thumbs[0].image.getPixel(5, 5), 40, 90, 200))
        // The tighter tolerance of 20 means every filter must move the sample pixel by at least 20
        // in some channel.
        assertTrue(thumbs.drop(1).none { isNear(it.image.getPixel(5, 5), 40, 90, 200, 20) })
        // Index 3 is Mono, so its pixel must have equal red, green and blue.
        val grey = thumbs[3].image.getPixel(5, 5)
        assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey))
        val recycler = filters.findViewById<RecyclerView>(R.id.filter_recycler)
        // Scrolling and then idling lets the RecyclerView lay out position 3;
        // findViewHolderForAdapterPosition returns null for a holder that is not laid out.
        recycler.scrollToPosition(3)
        ShadowLooper.idleMainLooper()
        recycler.findViewHolderForAdapterPosition(3)!!.itemView.findViewById<View>(R.id.attachment_item).performClick()
        // Done is pressed only after mAlteredFile is set, which is the point at which the filtered
        // image exists.
        waitFor { !filters.mAlteredFile.isNullOrEmpty() }
        filters.findViewById<ImageButton>(R.id.doneButton).performClick()
        // With replace on, page a is now grey when read back, so `saved` also serves as the
        // baseline for the second pass.
        val saved = BitmapFactory.decodeFile(a).getPixel(100, 50)
        assertTrue(Color.red(saved) == Color.green(saved) && Color.green(saved) == Color.blue(saved))
        returnTo(pager, started, filters)
        controller.destroy()

        // Second pass: the same intent with replace = false on the now-grey page, applying Bright
        // (index 1) directly.
        val keep = Robolectric.buildActivity(FiltersActivity::class.java, Intent(started).putExtra("replace", false)).setup().get()
        waitFor { keep.thumbnailItemList.size == 6 }
        keep.applyFilter(keep.thumbnailItemList[1].filter)
        waitFor { !keep.mAlteredFile.isNullOrEmpty() }
        keep.findViewById<ImageButton>(R.id.doneButton).performClick()
        // Without replace, the edited image comes back as a separate path under "result". It must
        // be clearly brighter (red more than 30 above the grey), while page a stays identical
        // pixel for pixel.
        val result = shadowOf(keep).resultIntent.getStringExtra("result")!!
        assertTrue(BitmapFactory.decodeFile(result).getPixel(100, 50).let { Color.red(it) > Color.red(saved) + 30 })
        assertEquals(saved, BitmapFactory.decodeFile(a).getPixel(100, 50))
    }

    @Test
    fun filtersTriedAndLeftWithoutDoneLeaveNoFilesBehind() {
        val a = page("a.jpg", Color.rgb(40, 90, 200))
        val pager = openDocument("a.jpg")
        shadowOf(pager).clickMenuItem(R.id.menu_filters)
        val controller = Robolectric.buildActivity(FiltersActivity::class.java, shadowOf(pager).nextStartedActivity).setup()
        val filters = controller.get()
        waitFor { filters.thumbnailItemList.size == 6 }
        // Applies Bright and then Contrast. Each time the test waits for mAlteredFile to change,
        // so both filtered files are written before the screen closes.
        for (i in 1..2) {
            val before = filters.mAlteredFile
            filters.applyFilter(filters.thumbnailItemList[i].filter)
            waitFor { filters.mAlteredFile != before }
        }
        // Closes without done; the pages folder must then hold only a.jpg, so no filtered file may
        // outlive the screen.
        controller.pause().stop().destroy()
        assertEquals(listOf("a.jpg"), File(a).parentFile!!.list()!!.toList())
    }

    @Test
    fun paintedStrokeIsSavedWhereDrawnAndUndoRemovesOne() {
        val a = page("a.jpg", Color.BLUE)
        val pager = openDocument("a.jpg")
        // The paint button on the pager starts ImagePaintActivity.
        pager.findViewById<TextView>(R.id.paint).performClick()
        val started = shadowOf(pager).nextStartedActivity
        val paint = Robolectric.buildActivity(ImagePaintActivity::class.java, started).setup().get()
        val finger = paint.findViewById<FingerPaintImageView>(R.id.finger)
        // Image points (60, 50)-(140, 50) and (100, 10)-(100, 30) in the view's coordinates.
        val p = floatArrayOf(60f, 50f, 140f, 50f, 100f, 10f, 100f, 30f)
        // mapPoints rewrites the array in place from image to view coordinates through the view's
        // image matrix, so the touches land on the intended image pixels however the view scales
        // the page.
        finger.imageMatrix.mapPoints(p)
        drag(finger, p[0], p[1], p[2], p[3])
        drag(finger, p[4], p[5], p[6], p[7])
        // Undo drops the later, vertical stroke and keeps the horizontal one.
        paint.findViewById<TextView>(R.id.undo).performClick()
        shadowOf(paint).clickMenuItem(R.id.menu_done)
        val saved = BitmapFactory.decodeFile(a)
        // The saved file keeps the page's own 200-pixel width, not the view's size.
        assertEquals(200, saved.width)
        // (100, 50) lies on the kept stroke and turns white. (100, 20) lies where the undone
        // stroke ran and (20, 80) is away from both strokes, so both stay blue.
        assertTrue(isNear(saved.getPixel(100, 50), 255, 255, 255))
        assertTrue(isNear(saved.getPixel(100, 20), 0, 0, 255))
        assertTrue(isNear(saved.getPixel(20, 80), 0, 0, 255))
        returnTo(pager, started, paint)
    }

    @Test
    fun canvasLineKeepsItsWidthAcrossRecreationAndIsSavedInPlace() {
        val a = page("a.jpg", Color.WHITE)
        val pager = openDocument("a.jpg")
        shadowOf(pager).clickMenuItem(R.id.menu_edit_canvas)
        val started = shadowOf(pager).nextStartedActivity
        // The canvas editor gets the current page's path under "path".
        assertEquals(a, started.getStringExtra("path"))
        val first = Robolectric.buildActivity(DrawingActivity::class.java, started).setup()
        val canvas = first.get().findViewById<CanvasView>(R.id.canvas)
        first.get().findViewById<SeekBar>(R.id.stroke_width).progress = 30
        // The first drag is a horizontal line through the middle, from 30% to 70% of the width.
        // The second goes up from just above the centre and is then undone.
        drag(canvas, canvas.width * 0.3f, canvas.height / 2f, canvas.width * 0.7f, canvas.height / 2f)
        drag(canvas, canvas.width / 2f, canvas.height / 2f - 20, canvas.width / 2f, 0f)
        first.get().findViewById<TextView>(R.id.undo).performClick()
        // Recreated, as on rotation: the line comes back from the saved state.
        val state = Bundle()
        // The state is saved into the Bundle, then the activity is fully torn down; the new
        // activity from the same intent restores from that Bundle, as after rotation.
        first.saveInstanceState(state).pause().stop().destroy()
        val drawing = Robolectric.buildActivity(DrawingActivity::class.java, started).setup(state).get()
        // Exactly one path survives: the kept line, without the undone stroke.
        assertEquals(1, drawing.findViewById<CanvasView>(R.id.canvas).mPaths.size)
        shadowOf(drawing).clickMenuItem(R.id.menu_done)
        val saved = BitmapFactory.decodeFile(a)
        // (100, 56) is 6 pixels off the line's centre row and still black, so the line kept its
        // thick width through recreation. (100, 20) lies where the undone stroke ran and stays
        // white.
        assertTrue(isNear(saved.getPixel(100, 50), 0, 0, 0))
        assertTrue(isNear(saved.getPixel(100, 56), 0, 0, 0))
        assertTrue(isNear(saved.getPixel(100, 20), 255, 255, 255))
        returnTo(pager, started, drawing)
    }

    @Test
    fun watermarkNeedsTheFeatureThenLandsAsNewPageAfterItsOriginalOrOverIt() {
        page("a.jpg", Color.WHITE)
        val b = page("b.jpg", Color.WHITE)
        val pager = openDocument("a.jpg", "b.jpg")
        // Selecting the second page checks that the editor is given b, not the first page.
        pager.findViewById<ViewPager2>(R.id.items_pager).currentItem = 1
        shadowOf(pager).clickMenuItem(R.id.menu_anti_counterfeit)
        val started = shadowOf(pager).nextStartedActivity
        assertEquals(b, started.getStringExtra("file"))
        val basic = Robolectric.buildActivity(ImageAntiCounterfeitActivity::class.java, started).setup().get()
        // On a basic account, save_copy shows a dialog and the screen stays open.
        basic.findViewById<Button>(R.id.save_copy).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(basic.isFinishing)

        // Setting a subscription on the config makes the next screen built from the same intent
        // behave as a paid one.
        getConfig(pager).activeSubscription = SubscriptionActivity.SKU_PRO_MONTHLY
        val marker = Robolectric.buildActivity(ImageAntiCounterfeitActivity::class.java, started).setup().get()
        marker.findViewById<EditText>(R.id.watermark_text).setText("COPY")
        marker.findViewById<Button>(R.id.save_copy).performClick()
        val result = shadowOf(marker).resultIntent
        // Save copy reports overwrite = false, the original under "file" and the marked copy under
        // "newfile".
        assertFalse(result.getBooleanExtra("overwrite", true))
        assertEquals(b, result.getStringExtra("file"))
        val newFile = result.getStringExtra("newfile")!!
        val marked = BitmapFactory.decodeFile(newFile)
        // Samples every other pixel of the 200 × 100 image (5000 points) and counts those whose
        // red exceeds green by more than 60. More than 50 such reddish points on white shows that
        // the text was drawn, while b itself stays white.
        assertTrue((0 until 200 step 2).sumOf { x -> (0 until 100 step 2).count { y -> Color.red(marked.getPixel(x, y)) - Color.green(marked.getPixel(x, y)) > 60 } } > 50)
        assertTrue(isNear(BitmapFactory.decodeFile(b).getPixel(100, 50), 255, 255, 255))
        returnTo(pager, started, marker)
        // The pager inserts the new file right after its original, moves to it (index 2), updates
        // the subtitle to 3/3 and stores the list as names joined with a trailing '|'.
        assertEquals(listOf("a.jpg", "b.jpg", File(newFile).name), pager.mFiles.map { File(it).name })
        assertEquals(2, pager.findViewById<ViewPager2>(R.id.items_pager).currentItem)
        assertEquals("3/3", pager.supportActionBar!!.subtitle)
        assertEquals("a.jpg|b.jpg|${File(newFile).name}|", storedFiles())

        // The third run uses overwrite: the result says so, and b now carries the same pixel as
        // the marked copy.
        val over = Robolectric.buildActivity(ImageAntiCounterfeitActivity::class.java, started).setup().get()
        over.findViewById<EditText>(R.id.watermark_text).setText("COPY")
        over.findViewById<Button>(R.id.overwrite).performClick()
        assertTrue(shadowOf(over).resultIntent.getBooleanExtra("overwrite", false))
        assertEquals(marked.getPixel(100, 50), BitmapFactory.decodeFile(b).getPixel(100, 50))
    }

    @Test
    fun reviewShowsTheWatermarkedPageNextToItsOriginal() {
        val a = page("a.jpg", Color.WHITE)
        val b = page("b.jpg", Color.WHITE)
        val c = page("c.jpg", Color.RED)
        // The review screen is given a and b plus an id, and the watermark result is handed to it
        // directly instead of running the editor.
        val review = Robolectric.buildActivity(PostScanPagerActivity::class.java,
            Intent().putExtra("files", arrayListOf(a, b)).putExtra("id", "d1")).setup().get()
        review.findViewById<ViewPager2>(R.id.items_pager).currentItem = 1
        shadowOf(review).clickMenuItem(R.id.menu_anti_counterfeit)
        val started = shadowOf(review).nextStartedActivity
        assertEquals(b, started.getStringExtra("file"))
        val result = Intent().putExtra("overwrite", false).putExtra("file", b).putExtra("newfile", c)
        shadowOf(review).receiveResult(started, Activity.RESULT_OK, result)
        // c is inserted after b in both lists, the adapter grows to three, and the pager moves to
        // the new page.
        assertEquals(listOf(a, b, c), review.mFiles)
        assertEquals(listOf(a, b, c), review.mAlteredFiles)
        assertEquals(3, review.mFileAdapter.itemCount)
        assertEquals(2, review.findViewById<ViewPager2>(R.id.items_pager).currentItem)
    }
}
