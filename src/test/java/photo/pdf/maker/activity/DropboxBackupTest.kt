/*
 * Runs the Dropbox backup screen through Robolectric. Documents are seeded as page files plus
 * database rows, the screen is opened from the main screen's menu, and results are read from the
 * account directory under target/dropbox, where a sync's uploads and deletions land. A token saved
 * in preferences, or one returned through AuthActivity.result on sign-in, picks the account, and
 * wipe() returns the app to a fresh install so a later open can restore. A sync ends
 * asynchronously, so the tests poll with idleUntil until the progress dialog closes and count
 * ErrorDialog fragments to see the outcome message.
 */
package photo.pdf.maker.activity

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import com.dropbox.core.android.AuthActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import photo.pdf.maker.BaseActivity
import photo.pdf.maker.NewDBManager
import photo.pdf.maker.R
import photo.pdf.maker.Utils
import photo.pdf.maker.idleUntil
import photo.pdf.maker.model.DocItem
import photo.pdf.maker.sync.SyncService

@RunWith(RobolectricTestRunner::class)
class DropboxBackupTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences(Utils.PREFS_FILE_NAME, Context.MODE_PRIVATE)
    private val token = "sl.backup-7Kq2"
    /**
     * JUnit makes a new instance for each test, so this runs before every test and each one starts
     * with an empty account directory.
     */
    private val account = File("target/dropbox/backup").apply { deleteRecursively() }
    /**
     * A getter, so each use calls getExternalFilesDir again, including after wipe() has deleted
     * the directory.
     */
    private val docsDir get() = context.getExternalFilesDir("docs")!!

    /** A document of [pages] ("a.jpg|b.jpg|"), each a file in the docs folder holding "<id> <page>". */
    private fun addDoc(id: String, pages: String, modified: Long = System.currentTimeMillis()) {
        // Writing this content lets a restore be checked against exact text, such as "d1 p2.jpg"
        // below; the empty piece after the final "|" is skipped.
        pages.split("|").filter { it.isNotEmpty() }.forEach { File(docsDir, it).writeText("$id $it") }
        val doc = DocItem()
        doc.mId = id; doc.name = id; doc.itemType = 2; doc.mParentId = ""; doc.mFiles = pages; doc.mLastModified = modified
        NewDBManager(context).apply { addDocument(doc); close() }
    }

    /** Leaves the app's data as a new install has it (the server keeps the account's files). */
    private fun wipe() {
        context.deleteDatabase(NewDBManager.DATABASE_NAME)
        context.filesDir.deleteRecursively()
        docsDir.deleteRecursively()
        // Clearing preferences also removes the stored access token, so the next open must be
        // given one.
        prefs.edit().clear().commit()
    }

    /** Opens the backup screen from the main screen's menu, with [token] stored if given. */
    private fun open(token: String? = null): ActivityController<DropboxBackupActivity> {
        token?.let { prefs.edit().putString(DropboxBackupActivity.ACCESS_TOKEN, it).commit() }
        val docs = Robolectric.buildActivity(DocsActivity::class.java).setup().get()
        (docs.findViewById<Toolbar>(R.id.toolbar).menu as MenuBuilder).performIdentifierAction(R.id.action_dropbox, 0)
        // The screen is built from the intent the menu actually started, so it gets whatever
        // extras the main screen adds.
        return Robolectric.buildActivity(DropboxBackupActivity::class.java, shadowOf(docs).nextStartedActivity).setup()
    }

    /**
     * Counts attached ErrorDialog fragments with that text. sync() compares the counts before and
     * after, so an older dialog with the same message does not satisfy it.
     */
    private fun BaseActivity.shown(message: Int) =
        supportFragmentManager.fragments.count { it is BaseActivity.ErrorDialog && it.mMessage == getString(message) }

    /**
     * The username view holds the account name, the email and a "Last backup:" line, separated by
     * newlines.
     */
    private fun DropboxBackupActivity.text() = findViewById<TextView>(R.id.username).text.toString()

    /** Taps log in, and comes back from the stand-in sign-in with [with] as the SDK's AuthActivity does. */
    private fun signIn(screen: ActivityController<DropboxBackupActivity>, with: String = token) {
        screen.get().findViewById<View>(R.id.authorize).performClick()
        assertEquals(AuthActivity::class.java.name, shadowOf(screen.get()).nextStartedActivity.component!!.className)
        AuthActivity.result = Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", with).putExtra("UID", "7")
        // The pause and resume bring the screen back through onResume, where the test expects the
        // sign-in result to be read.
        screen.pause().resume()
    }

    /** Taps sync and waits for the outcome [message]. */
    private fun DropboxBackupActivity.sync(message: Int = R.string.dropbox_sync_success) {
        val before = shown(message)
        findViewById<View>(R.id.restore).performClick()
        // A sync gets the larger wait limit and must end with the progress dialog closed and
        // exactly one more outcome message.
        assertTrue(idleUntil(600) { !mProgressDialog.isShowing })
        assertEquals(before + 1, shown(message))
    }

    @Test
    fun signInBackUpThenRestoreOnAFreshApp() {
        addDoc("d1", "p1.jpg|p2.jpg|")
        addDoc("d2", "p3.jpg|")
        val screen = open()
        val backup = screen.get()
        signIn(screen)
        // A first sign-in shows the account with no backup time yet. The sync then puts every page
        // file, folders and time.json directly in the account and sets isRestore in the screen's
        // result.
        assertTrue(idleUntil { backup.text() == "Bea Backup\nbackup@example.com\nLast backup: NA" })
        backup.sync()
        assertEquals(setOf("folders", "p1.jpg", "p2.jpg", "p3.jpg", "time.json"), account.list()!!.toSet())
        assertTrue(shadowOf(backup).resultIntent.getBooleanExtra("isRestore", false))

        wipe()
        val restore = open(token).get()
        // On a fresh install the screen shows the time stored in the account's time.json,
        // formatted as below, and the sync restores both rows and the page content.
        val time = JSONObject(File(account, "time.json").readText()).getLong("time")
        val last = "Last backup: " + SimpleDateFormat("h:mm a, MMM d yyyy").format(Date(time))
        assertTrue(idleUntil { restore.text() == "Bea Backup\nbackup@example.com\n$last" })
        restore.sync()
        assertEquals(listOf("d1", "d2"), NewDBManager(context).loadDocuments().map { it.mId }.sorted())
        assertEquals("d1 p2.jpg", File(docsDir, "p2.jpg").readText())
    }

    @Test
    fun deletionsReachTheOtherSide() {
        addDoc("d1", "p1.jpg|")
        val made = System.currentTimeMillis()
        // d2 keeps a fixed time so that the copy re-added after wipe matches the one deleted
        // online; the sync then removes it locally while bringing d1 back.
        addDoc("d2", "p2.jpg|", made)
        val backup = open(token).get()
        backup.sync()
        // deleted here, as the main screen deletes: gone online at the next sync
        val docs = Robolectric.buildActivity(DocsActivity::class.java).setup().get()
        docs.confirmDelete(docs.mItems.first { it.mId == "d2" })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        backup.sync()
        assertEquals(setOf("folders", "p1.jpg", "time.json"), account.list()!!.toSet())
        // another app still holding d2 from before loses it, and gets d1
        wipe()
        addDoc("d2", "p2.jpg|", made)
        open(token).get().sync()
        assertEquals(listOf("d1"), NewDBManager(context).loadDocuments().map { it.mId })
        assertEquals(listOf("p1.jpg"), docsDir.list()!!.toList())
    }

    @Test
    fun aFolderTheUserKeepsOnlineOutlivesASync() {
        // A folder the app did not write must survive the sync beside the uploaded entries.
        File(account, "Notes").mkdirs()
        File(account, "Notes/n.txt").writeText("n")
        addDoc("d1", "p1.jpg|")
        open(token).get().sync()
        assertEquals(setOf("Notes", "folders", "p1.jpg", "time.json"), account.list()!!.toSet())
    }

    @Test
    fun aBackupOfMoreThanOneListingPageIsRestoredAndDeletedWhole() {
        // Twelve pages, named p01.jpg to p12.jpg, give the account more entries than one listing
        // page holds. The restore must bring all 12 back, and delete_online must empty the
        // account.
        addDoc("d1", (1..12).joinToString("") { "p%02d.jpg|".format(it) })
        open(token).get().sync()
        wipe()
        val restore = open(token).get()
        assertTrue(idleUntil { restore.mLastBackup > 0 }) // time.json is on the listing's second page
        restore.sync()
        assertEquals(12, docsDir.list()!!.size)
        restore.findViewById<View>(R.id.delete_online).performClick()
        assertTrue(idleUntil(600) { !restore.mProgressDialog.isShowing })
        assertEquals(0, account.list()!!.size)
    }

    @Test
    fun wifiOnlySyncsDataDeleteOnlineEmptiesTheAccount() {
        addDoc("d1", "p1.jpg|")
        val backup = open(token).get()
        // With wifi-only attachments on, the sync asks first. The negative button would sync
        // everything, while the positive one uploads only folders and time.json, with no page
        // file.
        backup.findViewById<View>(R.id.wifi_sync_attachments).performClick()
        backup.findViewById<View>(R.id.restore).performClick() // Robolectric's network is mobile data
        assertTrue(idleUntil { ShadowDialog.getLatestDialog() != null })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(context.getString(R.string.sync_everything), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil(600) { backup.shown(R.string.dropbox_sync_success) == 1 })
        assertEquals(setOf("folders", "time.json"), account.list()!!.toSet())

        // delete_online then removes everything, checked once the progress dialog has closed.
        backup.findViewById<View>(R.id.delete_online).performClick()
        assertTrue(idleUntil { account.list()!!.isEmpty() && !backup.mProgressDialog.isShowing })
    }

    @Test
    fun logOutLastsAndANewSignInIsStored() {
        val screen = open()
        signIn(screen)
        // Tapping authorize while signed in logs out. The log-out must last past the screen's
        // destruction, leaving the login label, a disabled sync button and no stored token until
        // the next sign-in stores the new one.
        screen.get().findViewById<View>(R.id.authorize).performClick()
        screen.pause().stop().destroy()
        val reopened = open()
        val backup = reopened.get()
        assertEquals(context.getString(R.string.login), backup.findViewById<Button>(R.id.authorize).text)
        assertFalse(backup.findViewById<View>(R.id.restore).isEnabled)
        assertFalse(prefs.contains(DropboxBackupActivity.ACCESS_TOKEN))
        signIn(reopened)
        assertTrue(idleUntil { backup.text().startsWith("Bea Backup\nbackup@example.com") })
        assertTrue(backup.findViewById<View>(R.id.restore).isEnabled)
        assertEquals(token, prefs.getString(DropboxBackupActivity.ACCESS_TOKEN, null))
    }

    @Test
    fun afterLogOutNothingReachesTheOldAccount() {
        // The directory the second token's sync is checked against, cleared for each run like
        // account.
        val service = File("target/dropbox/service").apply { deleteRecursively() }
        addDoc("d1", "p1.jpg|")
        open(token).get().sync()
        val screen = open(token)
        val backup = screen.get()
        assertTrue(idleUntil { backup.mLastBackup > 0 })
        // Logging out and tapping delete_online right away must start nothing and leave the first
        // account's files alone; after signing in with the other token, the sync reaches only
        // service.
        backup.findViewById<View>(R.id.authorize).performClick()
        backup.findViewById<View>(R.id.delete_online).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(backup.mProgressDialog?.isShowing ?: false)
        assertEquals(setOf("folders", "p1.jpg", "time.json"), account.list()!!.toSet())
        signIn(screen, "sl.service-9Xw3")
        assertTrue(idleUntil { backup.text() == "Sam Service\nservice@example.com\nLast backup: NA" })
        backup.sync()
        assertEquals(setOf("folders", "p1.jpg", "time.json"), service.list()!!.toSet())
    }

    @Test
    fun backgroundSyncEndingWhileTheScreenIsOpenShowsItsOutcome() {
        addDoc("d1", "p1.jpg|")
        val backup = open(token).get()
        val started = shadowOf(backup).nextStartedService
        assertEquals(SyncService::class.java.name, started.component!!.className)
        // Opening the screen with a token starts SyncService. Creating that service here runs the
        // sync, and the open screen still shows the success message when it ends.
        val service = Robolectric.buildService(SyncService::class.java, started).create()
        assertTrue(idleUntil(600) { backup.shown(R.string.dropbox_sync_success) == 1 })
        assertEquals(setOf("folders", "p1.jpg", "time.json"), account.list()!!.toSet())
        service.destroy()
    }

    @Test
    fun unknownTokenShowsTheFailure() {
        // An unknown token makes the sync fail with problem_download and sets SYNC_FAILED in
        // preferences.
        open("sl.unknown").get().sync(R.string.problem_download)
        assertTrue(prefs.getBoolean(DropboxBackupActivity.SYNC_FAILED, false))
    }
}
