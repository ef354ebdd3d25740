/*
 * Drives the splash screen's PIN lock through Robolectric. Each test starts with the lock on and
 * PIN 1234, then varies the subscription and biometric support. It checks whether the keypad shows
 * and which activity the splash screen starts. The helpers build a fresh SplashScreen, click views
 * by id in the order given, and read the class of the next started activity, which stays null
 * while the lock holds.
 */
package photo.pdf.maker

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import photo.pdf.maker.activity.DocsActivity
import photo.pdf.maker.activity.SubscriptionActivity
import photo.pdf.maker.extensions.getConfig
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PinLockTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test, so every test begins with the lock enabled and the same PIN.
     */
    @Before
    fun lock() {
        getConfig(context).pin = "1234"
        getConfig(context).enablePin = true
    }

    private fun start() = Robolectric.buildActivity(SplashScreen::class.java).setup().get()

    private fun press(s: SplashScreen, vararg keys: Int) = keys.forEach { s.findViewById<View>(it).performClick() }

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so a later call sees only
     * activities started after this one.
     */
    private fun opened(s: SplashScreen) = shadowOf(s).nextStartedActivity?.component?.className

    @Test
    fun keypadUnlocksOnlyOnTheRightPin() {
        getConfig(context).activeSubscription = SubscriptionActivity.SKU_PRO_MONTHLY
        val s = start()
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.keypad_holder).visibility)
        // Keys 1, 2, done, 4, 3 must not unlock: the test expects the mismatch message and the
        // indicator reset to four empty circles.
        press(s, R.id.one, R.id.two, R.id.done, R.id.four, R.id.three)
        // Runs three seconds of delayed main-looper work so that the dialog is showing before its
        // message is read.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(context.getString(R.string.pin_mismatch),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertEquals("○○○○", s.findViewById<TextView>(R.id.pin_indicator).text.toString())
        assertNull(opened(s))

        // The PIN is 1234, so this sequence unlocks only if back removes the 9 before 3 and 4
        // complete the entry.
        press(s, R.id.one, R.id.two, R.id.nine, R.id.back, R.id.three, R.id.done, R.id.four)
        assertEquals(DocsActivity::class.java.name, opened(s))
    }

    @Test
    fun basicAccountIsNotLocked() {
        val s = start()
        assertEquals(View.INVISIBLE, s.findViewById<View>(R.id.keypad_holder).visibility)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(DocsActivity::class.java.name, opened(s))
    }

    @Test
    fun biometricPromptUnlocksWhereBiometricsExist() {
        // Makes the shadowed BiometricManager report that authentication is possible before the
        // activity starts and checks for it.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        getConfig(context).activeSubscription = SubscriptionActivity.SKU_STUDENT
        val s = start()
        ShadowLooper.idleMainLooper()
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.use_biometric).visibility)
        // Completes the pending prompt as a successful authentication; the idle after it lets the
        // success callback run.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        ShadowLooper.idleMainLooper()
        assertEquals(DocsActivity::class.java.name, opened(s))
    }
}
