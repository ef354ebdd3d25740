/*
 * Tests the PIN setup screen reached from the documents screen's toolbar. The first test covers
 * setting, mismatching, repeating and clearing the PIN along with the recovery email picked from
 * the accounts, and the second covers switching the lock on, which needs a stored PIN and a paid
 * plan. Helpers open a fresh screen through the real menu path, fill both PIN fields and press
 * done, answer the account picker, and read the latest dialog's message. Tests set up state by
 * writing config directly and check results in config, dialogs and toasts.
 */
package photo.pdf.maker.activity

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import photo.pdf.maker.R
import photo.pdf.maker.extensions.getConfig

@RunWith(RobolectricTestRunner::class)
class PinSetupActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val config = getConfig(context)

    private fun open(): PinSetupActivity {
        // The action is fired through the toolbar's MenuBuilder and PinSetupActivity is built from
        // the intent DocsActivity started, so the entry path is the one the app uses.
        val docs = Robolectric.buildActivity(DocsActivity::class.java).setup().get()
        (docs.findViewById<Toolbar>(R.id.toolbar).menu as MenuBuilder).performIdentifierAction(R.id.action_pin, 0)
        return Robolectric.buildActivity(PinSetupActivity::class.java, shadowOf(docs).nextStartedActivity).setup().get()
    }

    private fun message(): String {
        // Idling first lets a dialog posted to the looper show before its message is read.
        ShadowLooper.idleMainLooper()
        return ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
    }

    private fun enter(a: PinSetupActivity, pin1: String, pin2: String) {
        a.findViewById<TextInputEditText>(R.id.pin1).setText(pin1)
        a.findViewById<TextInputEditText>(R.id.pin2).setText(pin2)
        a.findViewById<View>(R.id.doneButton).performClick()
    }

    private fun pick(a: PinSetupActivity, name: String) {
        a.findViewById<Button>(R.id.email_button).performClick()
        val request = shadowOf(a).nextStartedActivityForResult
        // The request code must be ACTIVITY_ACCOUNT_PICK, so the answer below reaches the account
        // branch of the result handling.
        assertEquals(a.ACTIVITY_ACCOUNT_PICK, request.requestCode)
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name))
    }

    @Test
    fun setsRepeatsAndClearsThePinWithThePickedEmail() {
        val a = open()
        // Saving a PIN before any email is chosen asks for an email instead.
        enter(a, "1234", "1234")
        assertEquals(context.getString(R.string.select_email), message())

        a.findViewById<Button>(R.id.email_button).performClick()
        // The first tap requests GET_ACCOUNTS; the account picker is answered only after the
        // permission is granted.
        assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        shadowOf(a.application).grantPermissions(Manifest.permission.GET_ACCOUNTS)
        pick(a, "owner")
        // A name without '@' is rejected; a valid address is shown on the button and stored as
        // pinEmail.
        assertEquals(context.getString(R.string.select_valid_email), message())
        pick(a, "owner@mail.example")
        assertEquals("owner@mail.example", a.findViewById<Button>(R.id.email_button).text.toString())
        assertEquals("owner@mail.example", config.pinEmail)

        // A mismatch clears the repeat field and stores nothing.
        enter(a, "1234", "1243")
        assertEquals(context.getString(R.string.pin_mismatch), message())
        assertEquals("", a.findViewById<TextInputEditText>(R.id.pin2).text.toString())
        assertEquals("", config.pin)
        // Matching entries save the PIN, show a toast and close the screen.
        enter(a, "1234", "1234")
        assertEquals(context.getString(R.string.pin_saved), ShadowToast.getTextOfLatestToast())
        assertEquals("1234", config.pin)
        assertTrue(a.isFinishing)

        val again = open()
        // A reopened screen is filled with the stored PIN, and saving two empty fields clears it.
        assertEquals("1234", again.findViewById<TextInputEditText>(R.id.pin1).text.toString())
        enter(again, "", "")
        assertEquals(context.getString(R.string.pin_cleared), ShadowToast.getTextOfLatestToast())
        assertEquals("", config.pin)
    }

    @Test
    fun enablingTheLockNeedsAPinAndAnUpgrade() {
        val a = open()
        val switch = a.findViewById<Switch>(R.id.pin_switch)
        // With no PIN stored, turning the lock on shows a dialog and the switch turns itself back
        // off.
        switch.isChecked = true
        assertEquals(context.getString(R.string.set_pin_message), message())
        assertFalse(switch.isChecked)

        config.pin = "1234"
        // With a PIN but a basic account, the upgrade dialog shows and the lock stays off; its
        // positive button opens SubscriptionActivity for a result.
        switch.isChecked = true
        assertEquals(context.getString(R.string.upgrade_required), message())
        assertFalse(config.enablePin)
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        ShadowLooper.idleMainLooper()
        val upgrade = shadowOf(a).nextStartedActivityForResult
        assertEquals(SubscriptionActivity::class.java.name, upgrade.intent.component!!.className)

        // A student plan counts as upgraded: toggling on and off flips enablePin, with a toast for
        // each.
        config.activeSubscription = SubscriptionActivity.SKU_STUDENT
        val student = open()
        student.findViewById<Switch>(R.id.pin_switch).isChecked = true
        assertEquals(context.getString(R.string.pin_enabled), ShadowToast.getTextOfLatestToast())
        assertTrue(config.enablePin)
        student.findViewById<Switch>(R.id.pin_switch).isChecked = false
        assertEquals(context.getString(R.string.pin_disabled), ShadowToast.getTextOfLatestToast())
        assertFalse(config.enablePin)
    }
}
