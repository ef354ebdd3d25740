/*
 * Checks that pressing the offer check on the subscription screen's third tab makes the app store
 * the user's country, polling until the config holds one and expecting "de".
 */
package photo.pdf.maker

import android.view.View
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import photo.pdf.maker.activity.SubscriptionActivity
import photo.pdf.maker.extensions.config

@RunWith(RobolectricTestRunner::class)
class OfferCountryTest {
    @Test
    fun checkOfferLooksUpTheCountryOfTheAddress() {
        val sub = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        sub.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        sub.findViewById<View>(R.id.check_offer).performClick()
        // idleUntil gives up after its tries and returns false, so a lookup that never stores a
        // country fails here instead of hanging.
        assertTrue(idleUntil { sub.config.userCountry.isNotEmpty() })
        assertEquals("de", sub.config.userCountry)
    }
}
