/*
 * Drives the documents list screen under Robolectric against the real database and preferences
 * file. Helpers seed folder and document rows, start the activity and drain the main looper, then
 * read row names after laying the RecyclerView out by hand. The tests cover listing order and
 * folder navigation, the new-folder and delete guards, every menu entry, the preference keys that
 * control the promo dialog, the extra menu items and the forced update, and the reload that a sync
 * broadcast triggers.
 */
package photo.pdf.maker.activity

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import photo.pdf.maker.NewDBManager
import photo.pdf.maker.R
import photo.pdf.maker.SettingsActivity
import photo.pdf.maker.Utils
import photo.pdf.maker.extensions.getConfig
import photo.pdf.maker.model.DocItem
import photo.pdf.maker.sync.SyncService

@RunWith(RobolectricTestRunner::class)
class DocsActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The activity reads values committed here when it starts, so each test writes them before
     * calling start().
     */
    private val prefs = context.getSharedPreferences(Utils.PREFS_FILE_NAME, Context.MODE_PRIVATE)

    /**
     * Writes a row before the activity loads it. Type 1 goes through addFolder and any other type
     * through addDocument. A parent of "" keeps the row at top level, and files holds page names
     * each followed by "|", as in "a.jpg|b.jpg|".
     */
    private fun add(id: String, name: String, type: Int, parent: String = "", files: String? = null) {
        val item = DocItem()
        item.mId = id; item.name = name; item.itemType = type; item.mParentId = parent; item.mFiles = files
        item.mLastModified = System.currentTimeMillis()
        val db = NewDBManager(context)
        if (type == 1) db.addFolder(item) else db.addDocument(item)
        db.close()
    }

    /**
     * setup() takes the activity through create, start and resume, and idling afterwards runs
     * posted work before any assertion.
     */
    private fun start(): DocsActivity {
        val activity = Robolectric.buildActivity(DocsActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        return activity
    }

    private fun rows(activity: DocsActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.docs_list)
        // A RecyclerView creates child views only after measure and layout, so the list is laid
        // out here at 1000 by 2000 pixels. Rows below that height would be missed, but the few
        // rows in these tests never reach it.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.doc_name).text.toString() }
    }

    /**
     * Uses the children that an earlier rows() call laid out; first() throws if no visible row has
     * that name.
     */
    private fun clickRow(activity: DocsActivity, name: String) {
        val list = activity.findViewById<RecyclerView>(R.id.docs_list)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.doc_name).text == name }.performClick()
    }

    private fun menu(activity: DocsActivity) = activity.findViewById<Toolbar>(R.id.toolbar).menu as MenuBuilder

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Depth-first search that returns the first view of the given class, or null; it reaches the
     * dialog's text field without knowing its id.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
        return null
    }

    @Test
    fun listsFoldersThenDocumentsAndOpensPages() {
        // The expected top-level order is the folder zeta, then Alpha and beta, so folders come
        // first; d3 lives in f1 and only appears after zeta is opened.
        add("d1", "beta", 2, files = "a.jpg|b.jpg|")
        add("d2", "Alpha", 2, files = "c.jpg|")
        add("f1", "zeta", 1)
        add("d3", "inside", 2, parent = "f1", files = "d.jpg|")
        val activity = start()
        assertEquals(listOf("zeta", "Alpha", "beta"), rows(activity))

        clickRow(activity, "beta")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(FilePagerActivity::class.java.name, intent.component!!.className)
        val docs = context.getExternalFilesDir("docs")!!.absolutePath
        // Each name in mFiles becomes a full path in the external docs directory, and the empty
        // piece after the last "|" is dropped.
        assertEquals(arrayListOf("$docs/a.jpg", "$docs/b.jpg"), intent.getStringArrayListExtra("files"))
        assertEquals("beta", intent.getStringExtra("title"))
        assertEquals("d1", intent.getStringExtra("id"))

        // Opening a folder lists only its children and puts its name in the title bar; Back then
        // returns to the top level.
        clickRow(activity, "zeta")
        assertEquals(listOf("inside"), rows(activity))
        assertEquals("zeta", activity.supportActionBar!!.title)
        activity.onBackPressed()
        assertEquals(listOf("zeta", "Alpha", "beta"), rows(activity))
    }

    @Test
    fun refusesDuplicateFolderAndDeletingNonEmptyFolder() {
        add("f1", "Work", 1)
        add("d1", "paper", 2, parent = "f1", files = "a.jpg|")
        val activity = start()
        // Entering an existing name must raise the folder_exists toast and leave only one Work
        // row.
        activity.showNewFolder()
        find(dialog().window!!.decorView, EditText::class.java)!!.setText("Work")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(context.getString(R.string.folder_exists), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Work"), rows(activity))

        // A folder that still holds paper is refused with folder_not_empty. After paper is deleted
        // from inside, the list is empty and containsDocs reports nothing left in f1.
        activity.confirmDelete(activity.mItems.first { it.name == "Work" })
        ShadowLooper.idleMainLooper()
        assertEquals(context.getString(R.string.folder_not_empty),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())

        activity.openFolder(activity.mItems.first { it.name == "Work" })
        activity.confirmDelete(activity.mItems.first { it.name == "paper" })
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf<String>(), rows(activity))
        assertFalse(NewDBManager(context).containsDocs("f1"))
    }

    @Test
    fun menuStartsEveryScreen() {
        val activity = start()
        val screens = mapOf(
            R.id.action_settings to SettingsActivity::class.java, R.id.action_metadata to MetadataActivity::class.java,
            R.id.action_password to PdfPasswordActivity::class.java, R.id.action_pin to PinSetupActivity::class.java,
            R.id.action_dropbox to DropboxBackupActivity::class.java, R.id.action_qr to QrScannerActivity::class.java,
            R.id.action_upgrade to SubscriptionActivity::class.java)
        // nextStartedActivity pops the queue, so each pass sees only the intent its own item
        // started; a true return means the item was handled.
        for ((id, screen) in screens) {
            assertTrue(menu(activity).performIdentifierAction(id, 0))
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun titleDataDrivesPromoExtraMenuAndRedirect() {
        // showad and title turn on the promo dialog. Of the extramenu JSON entries, only the one
        // with actionmenu true shows in the toolbar menu, and tapping it opens its link.
        prefs.edit().putBoolean("showad", true).putString("title", "Try our app")
            .putString("extramenu", """[{"title":"Blog","link":"https://blog.example/","actionmenu":true,"order":1},
                {"title":"Side","link":"https://side.example/","actionmenu":false}]""").commit()
        val activity = start()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        val extra = (0 until menu(activity).size()).map { menu(activity).getItem(it) }.filter { it.title == "Blog" || it.title == "Side" }
        assertEquals(listOf("Blog"), extra.map { it.title.toString() })
        menu(activity).performItemAction(extra[0], 0)
        assertEquals("https://blog.example/", shadowOf(activity).nextStartedActivity.dataString)

        // reset() clears the last dialog, so the null check sees only dialogs from this start; an
        // active annual pro subscription hides the promo even though showad stays set.
        ShadowDialog.reset()
        getConfig(context).activeSubscription = SubscriptionActivity.SKU_PRO_ANNUALLY
        start()
        assertNull(ShadowDialog.getLatestDialog())

        // forceupdate with targetApp shows a dialog that stays open on Back, even with the
        // subscription set above still in place, and its positive button opens the store page for
        // targetApp.
        prefs.edit().putBoolean("forceupdate", true).putString("targetApp", "com.example.next").commit()
        val redirected = start()
        val update = ShadowDialog.getLatestDialog()
        update.onBackPressed()
        assertTrue(update.isShowing)
        update.findViewById<View>(android.R.id.button1).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("https://play.google.com/store/apps/details?id=com.example.next",
            shadowOf(redirected).nextStartedActivity.dataString)
        // a plain message still closes on Back
        redirected.showError(R.string.problem_pdf)
        ShadowLooper.idleMainLooper()
        val plain = ShadowDialog.getLatestDialog()
        plain.onBackPressed()
        assertFalse(plain.isShowing)
    }

    @Test
    fun startsSyncWithTokenAndReloadsWhenItFinishes() {
        prefs.edit().putString("ACCESS_TOKEN", "token").commit()
        // A stored ACCESS_TOKEN makes start() launch SyncService; the row added afterwards shows
        // only because SYNC_FINISHED makes the activity reload the list.
        val activity = start()
        assertEquals(SyncService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        add("d1", "synced", 2, files = "a.jpg|")
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(SyncService.SYNC_FINISHED))
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("synced"), rows(activity))
    }
}
