package photo.pdf.maker

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import photo.pdf.maker.extensions.config

@RunWith(RobolectricTestRunner::class)
class ForgotPinTest {
    private val outbox = File("target/outbox")

    /** Locks the app with PIN 1234 mailed to [email], taps "Forgot PIN" and "Send". */
    private fun forgotPin(email: String): SplashScreen {
        RuntimeEnvironment.getApplication().config.apply {
            enablePin = true
            pin = "1234"
            pinEmail = email
            rewardedWatch = System.currentTimeMillis()
        }
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        splash.findViewById<View>(R.id.forgot_pin).performClick()
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return splash
    }

    private fun SplashScreen.shown(message: Int) =
        supportFragmentManager.fragments.count { it is BaseActivity.ErrorDialog && it.mMessage == getString(message) }

    @Test
    fun mailsThePinAndSaysSoOnce() {
        val before = outbox.list()?.toSet() ?: emptySet()
        val splash = forgotPin("user@example.com")
        assertTrue(idleUntil { splash.shown(R.string.pin_sent) > 0 })
        assertEquals(1, splash.shown(R.string.pin_sent))
        val sent = outbox.listFiles()!!.filter { it.name !in before }
        assertEquals(1, sent.size)
        val mail = sent[0].readText()
        assertTrue(mail, mail.startsWith("To: user@example.com\n") && "Your PIN is 1234" in mail)
    }

    @Test
    fun relayErrorShowsSendError() {
        val splash = forgotPin("")
        assertTrue(idleUntil { splash.shown(R.string.pin_send_error) == 1 })
        assertEquals(0, splash.shown(R.string.pin_sent))
    }

    @Test
    fun relayRefusalInItsAnswerShowsSendError() {
        val splash = forgotPin("user.example.com")
        assertTrue(idleUntil { splash.shown(R.string.pin_send_error) == 1 })
        assertEquals(0, splash.shown(R.string.pin_sent))
    }
}
