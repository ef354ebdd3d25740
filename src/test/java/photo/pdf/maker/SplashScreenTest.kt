/*
 * Launches the splash screen under Robolectric and checks it shows the installed versionName, then
 * advances the main looper clock one second at a time to pin down when it hands over to the
 * documents list.
 */
package photo.pdf.maker

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import photo.pdf.maker.activity.DocsActivity
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {
    @Test
    fun launchShowsVersionThenOpensDocsAfterTwoSeconds() {
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        val version = splash.findViewById<TextView>(R.id.version).text.toString()
        assertTrue(version, version.contains(splash.packageManager.getPackageInfo(splash.packageName, 0).versionName!!))
        // Nothing has started after one second, but after two DocsActivity has started and the
        // splash is finishing, so the delay lies between the two.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertNull(shadowOf(splash).nextStartedActivity)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(DocsActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
