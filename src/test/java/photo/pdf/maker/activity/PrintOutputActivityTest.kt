/*
 * Tests the screen shown after a PDF is made: the share, view and save-to-device intents for the
 * file, and the message after saving, which for a basic account mentions an ad and shows it on OK.
 * A few bytes starting with a PDF header are written under the app's external files, and each test
 * opens the screen on that path. saveTo answers the document picker with a file and polls until
 * the copy is complete. LoadedInterstitial replaces InterstitialAd so that an ad always reports
 * loaded and showing it only sets a flag.
 */
package photo.pdf.maker.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingClient
import com.google.android.gms.ads.InterstitialAd
import org.junit.Assert.assertArrayEquals
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import photo.pdf.maker.camera.prepareHost
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import photo.pdf.maker.R
import photo.pdf.maker.activity.PdfTestKit.app
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PrintOutputActivityTest {
    @Before
    fun host() = prepareHost()

    /**
     * JUnit makes a new instance per test, so the file is rewritten and the screen reopened before
     * every test.
     */
    private val pdf = File(app.getExternalFilesDir("files"), "file_01Jan26.pdf").apply { writeBytes("%PDF-1.4 test".toByteArray()) }
    private fun open() = Robolectric.buildActivity(PrintOutputActivity::class.java,
        Intent(app, PrintOutputActivity::class.java).putExtra("path", pdf.absolutePath)).setup().get()
    /**
     * A var, so a test can reopen the screen after the account changes.
     */
    private var output = open()

    @After
    fun clear() = BillingClient.clearTestPurchases()

    private fun tap(id: Int): Intent {
        output.findViewById<View>(id).performClick()
        // Returns and consumes the intent that the tapped button started.
        return shadowOf(output).nextStartedActivity
    }

    /** Answers the save picker with a file and returns the message shown after the copy. */
    private fun saveTo(target: File): AlertDialog {
        val pick = tap(R.id.save_to_device)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.action)
        assertEquals("application/pdf", pick.type)
        assertEquals(pdf.name, pick.getStringExtra(Intent.EXTRA_TITLE))
        // The picker is answered with a file Uri for the target, and the screen copies the PDF
        // there.
        shadowOf(output).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        // Up to 100 rounds: the loop sleeps 50 ms while the target is missing or shorter than the
        // source, and idles the looper every round so the completion dialog can be posted. The
        // wait is bounded at about 5 s.
        repeat(100) {
            if (!target.exists() || target.length() < pdf.length()) Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        // The copy must match byte for byte.
        assertArrayEquals(pdf.readBytes(), target.readBytes())
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun sharesViewsAndSavesThePdf() {
        val share = tap(R.id.share_file)
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("application/pdf", share.type)
        // Share and view must both carry the content Uri that the app's provider exposes for the
        // file, not a file path.
        val uri = Uri.parse("content://photo.pdf.maker/external/files/${pdf.name}")
        assertEquals(uri, share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        val view = tap(R.id.view_file)
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(uri, view.data)
        assertEquals("application/pdf", view.type)
        // The viewer is granted read access so another app can open that content Uri.
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val done = saveTo(File(app.cacheDir, "saved.pdf"))
        assertEquals(app.getString(R.string.pdf_save_done), done.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    /**
     * Shadows InterstitialAd so an ad is always loaded; the flag sits in a companion object,
     * shared across instances, so a test resets it before checking again.
     */
    @Implements(InterstitialAd::class)
    class LoadedInterstitial {
        @Implementation
        fun isLoaded() = true

        @Implementation
        fun show() {
            shown = true
        }

        companion object {
            var shown = false
        }
    }

    @Test
    @Config(shadows = [LoadedInterstitial::class], instrumentedPackages = ["com.google.android.gms.ads"])
    fun savingWithALoadedInterstitialShowsTheAdToBasicAccountsOnly() {
        val done = saveTo(File(app.cacheDir, "saved.pdf"))
        // A basic account's message ends with the ad notice, and pressing OK shows the
        // interstitial.
        assertTrue(done.findViewById<TextView>(android.R.id.message)!!.text.endsWith(app.getString(R.string.full_screen_ad_nessage)))
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(LoadedInterstitial.shown)

        LoadedInterstitial.shown = false
        // Adds a monthly pro purchase and runs SubscriptionActivity so the purchase is taken in.
        // The output screen is then reopened to read the new state, and its plain message and OK
        // no longer show an ad.
        BillingClient.addTestPurchase(SubscriptionActivity.SKU_PRO_MONTHLY)
        Robolectric.buildActivity(SubscriptionActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        output = open()
        val pro = saveTo(File(app.cacheDir, "pro.pdf"))
        assertEquals(app.getString(R.string.pdf_save_done), pro.findViewById<TextView>(android.R.id.message)!!.text.toString())
        pro.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(LoadedInterstitial.shown)
    }
}
