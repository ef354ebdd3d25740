/*
 * Runs the sync service under Robolectric once for each of three stored access tokens, each time
 * with the status its finishing broadcast must carry. Each round opens the main screen and takes
 * the service start it asked for, or a plain service intent when it asked for none. It checks the
 * foreground notification's channel, waits for the SYNC_FINISHED local broadcast and checks that
 * the service stopped itself. One receiver collects every round's status into a shared list, which
 * each round empties again.
 */
package photo.pdf.maker.sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import photo.pdf.maker.Utils
import photo.pdf.maker.activity.DocsActivity
import photo.pdf.maker.idleUntil

@RunWith(RobolectricTestRunner::class)
class SyncServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences(Utils.PREFS_FILE_NAME, Context.MODE_PRIVATE)

    @Test
    fun syncsOnceInTheForegroundBroadcastsItsStatusAndStops() {
        // Cleared first, so the listing at the end shows only what this run wrote.
        val account = File("target/dropbox/service").apply { deleteRecursively() }
        val statuses = ArrayList<Int>()
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            // The default 9 is none of the expected statuses, so a broadcast without the extra
            // fails the comparison.
            override fun onReceive(c: Context, intent: Intent) { statuses.add(intent.getIntExtra("dropbox", 9)) }
        }, IntentFilter(SyncService.SYNC_FINISHED))
        for ((token, status) in listOf("sl.service-9Xw3" to 1, "sl.unknown" to -1, "" to 0)) {
            // commit() writes synchronously, so the token is stored before the activity reads it.
            prefs.edit().putString("ACCESS_TOKEN", token).commit()
            val docs = Robolectric.buildActivity(DocsActivity::class.java).setup().get()
            // the main screen starts it only with a token; without, a restart of the sticky service reports 0
            val started = shadowOf(docs).nextStartedService ?: Intent(context, SyncService::class.java)
            val service = Robolectric.buildService(SyncService::class.java, started).create()
            assertEquals("files_sync", shadowOf(service.get()).lastForegroundNotification.channelId)
            // The receiver runs on the main looper, so the test idles it until exactly one status
            // has arrived.
            assertTrue(idleUntil(600) { statuses.size == 1 })
            // Removing the status leaves the list empty, so the next round's wait again counts
            // from zero.
            assertEquals(status, statuses.removeAt(0))
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
            service.destroy()
        }
        assertEquals(setOf("folders", "time.json"), account.list()!!.toSet())
    }
}
