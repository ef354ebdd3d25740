/*
 * Checks that the splash screen fetches title data, stores it in its preferences, and fetches
 * again only once 12 hours have passed. A rejected key must store nothing. Every check polls with
 * idleUntil because the values appear only after some idles.
 */
package photo.pdf.maker

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/** Waits (idling the main looper) until [done] holds or [tries] x 50 ms have passed. */
fun idleUntil(tries: Int = 200, done: () -> Boolean): Boolean {
    // done is checked right after each idle, so a condition that already holds returns true on the
    // first try without sleeping.
    repeat(tries) {
        ShadowLooper.idleMainLooper()
        if (done()) return true
        Thread.sleep(50)
    }
    return false
}

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    /**
     * Each call sets up a new SplashScreen and returns its mSP. The test reads one store across
     * launches, so later launches see the first launch's lastfetch_info.
     */
    private fun launch() = Robolectric.buildActivity(SplashScreen::class.java).setup().get().mSP

    @Test
    fun launchStoresTitleDataAndAsksAgainOnlyAfter12Hours() {
        val sp = launch()
        assertTrue(idleUntil { sp.contains("extramenu") })
        assertEquals("photo.pdf.maker", sp.getString("targetApp", null))
        assertEquals("https://titledata.example/promo.png", sp.getString("picurl", null))
        assertEquals("com.example.promo", sp.getString("promo_package", null))
        assertEquals(4, sp.getInt(Utils.MAX_INTER_PREFS, 0))
        assertEquals("[]", sp.getString("extramenu", null))

        sp.edit().remove("extramenu").commit()
        launch()
        // For 40 tries, about 2 s, the second launch must not fetch again, since less than 12
        // hours have passed.
        assertFalse(idleUntil(40) { sp.contains("extramenu") })

        // Moves the last fetch 12 hours and 1 s into the past, so the third launch is expected to
        // fetch again.
        sp.edit().putLong("lastfetch_info", System.currentTimeMillis() - 12 * 3600_000L - 1000).commit()
        launch()
        assertTrue(idleUntil { sp.contains("extramenu") })
    }

    @Test
    fun wrongKeyStoresNothing() {
        // The server now expects a different X-SecretKey and answers 401. The finally block clears
        // the property so later tests get the stored key.
        System.setProperty("stub.titledata.key", "another key")
        try {
            val sp = launch()
            assertTrue(idleUntil { ShadowLog.getLogs().any { it.msg == "playfab error response : 401" } })
            assertFalse(sp.contains("lastfetch_info") || sp.contains("targetApp") || sp.contains("extramenu"))
        } finally {
            System.clearProperty("stub.titledata.key")
        }
    }
}
