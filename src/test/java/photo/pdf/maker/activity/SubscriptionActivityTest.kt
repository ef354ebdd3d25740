/*
 * Tests the subscription screen against the BillingClient and RewardedAd used here, which provide
 * addTestPurchase, clearTestPurchases and fillNext. Each test opens the screen as a user would,
 * from the upgrade item in DocsActivity's toolbar. Before each test the network country is set to
 * "us", and after each test the test purchases are cleared, because they are kept on the class and
 * would otherwise carry into the next test. The tests cover the offered list and a purchase that
 * buys nothing, and the account type following the active purchase across reloads. They also cover
 * the rewarded-video offer, including its 48-hour expiry and the country lookup when the network
 * gives none.
 */
package photo.pdf.maker.activity

import android.content.Context
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.BillingClient
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import photo.pdf.maker.BaseActivity
import photo.pdf.maker.BaseActivity.AccountType
import photo.pdf.maker.R
import photo.pdf.maker.extensions.getConfig
import photo.pdf.maker.idleUntil

@RunWith(RobolectricTestRunner::class)
class SubscriptionActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun country() {
        // The offer rules depend on the user's country, so every test starts from the same one.
        shadowOf(context.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("us")
    }

    @After
    fun clear() = BillingClient.clearTestPurchases()

    private fun open(): SubscriptionActivity {
        val docs = Robolectric.buildActivity(DocsActivity::class.java).setup().get()
        (docs.findViewById<Toolbar>(R.id.toolbar).menu as MenuBuilder).performIdentifierAction(R.id.action_upgrade, 0)
        val intent = shadowOf(docs).nextStartedActivityForResult
        assertEquals(docs.ACTIVITY_UPGRADE, intent.requestCode)
        val activity = Robolectric.buildActivity(SubscriptionActivity::class.java, intent.intent).setup().get()
        // Idles the looper so the posted billing answers fill the lists before any test reads
        // them.
        ShadowLooper.idleMainLooper()
        return activity
    }

    /**
     * The child views of one LinearLayout list on the subscription page, in their shown order.
     */
    private fun items(a: SubscriptionActivity, id: Int) = a.mSubscribeView.findViewById<LinearLayout>(id).let { h ->
        (0 until h.childCount).map { h.getChildAt(it) } }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun menu(a: SubscriptionActivity) = a.findViewById<Toolbar>(R.id.toolbar).menu as MenuBuilder

    private fun reload(a: SubscriptionActivity) {
        menu(a).performIdentifierAction(R.id.reload_subscription, 0)
        ShadowLooper.idleMainLooper()
    }

    /**
     * With no dialog or no message, the null text becomes the string "null" through Kotlin's
     * toString on a nullable value.
     */
    private fun message() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text.toString()

    private fun checkOffer(a: SubscriptionActivity) {
        // Page index 2 is the Offers tab, which holds the check button.
        a.findViewById<ViewPager>(R.id.view_pager).currentItem = 2
        a.mOffersView.findViewById<Button>(R.id.check_offer).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun listsTheSubscriptionsAndBuysNothing() {
        val a = open()
        val tabs = a.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Features", "Subscription", "Offers"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(View.VISIBLE, a.mSubscribeView.findViewById<View>(R.id.none).visibility)
        val offered = items(a, R.id.available_subscriptions)
        assertEquals(listOf("Student", "Pro monthly", "Pro yearly"), offered.map { text(it, R.id.title) })
        // Prices follow the same order as the titles: Student yearly, Pro monthly, Pro yearly.
        assertEquals(listOf("Yearly: $9.99", "Monthly: $2.99", "Yearly: $19.99"), offered.map { text(it, R.id.price_info) })
        assertTrue(offered.all { it.findViewById<View>(R.id.subscribe).visibility == View.VISIBLE })

        // With no test purchase queued, pressing subscribe on Pro yearly completes nothing, so the
        // stored subscription stays empty and the account stays BASIC.
        offered[2].findViewById<Button>(R.id.subscribe).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(a.mPurchaseDone)
        assertEquals("", getConfig(a).activeSubscription)
        assertEquals(AccountType.BASIC, a.checkAccountType())

        menu(a).performIdentifierAction(R.id.my_subscriptions, 0)
        // The menu item opens the store's subscription management page.
        assertEquals("https://play.google.com/store/account/subscriptions", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun purchasedSubscriptionShowsAndGivesItsFeatures() {
        // The purchase is added before opening, so the first query finds it.
        BillingClient.addTestPurchase(SubscriptionActivity.SKU_PRO_MONTHLY)
        val a = open()
        val active = items(a, R.id.subs_holder)
        assertEquals(listOf("Pro monthly"), active.map { text(it, R.id.title) })
        assertEquals("Auto renew: on", text(active[0], R.id.auto_renew_status))
        // The active plan is removed from the offered list.
        assertEquals(listOf("Student", "Pro yearly"), items(a, R.id.available_subscriptions).map { text(it, R.id.title) })
        assertEquals(SubscriptionActivity.SKU_PRO_MONTHLY, getConfig(a).activeSubscription)
        // The account type is also kept in the static BaseActivity.mAccountType.
        assertEquals(AccountType.PRO, BaseActivity.mAccountType)
        val docs = Robolectric.buildActivity(DocsActivity::class.java).setup().get()
        assertTrue(docs.hasFeature(BaseActivity.FEATURE_NO_BANNER))

        active[0].findViewById<Button>(R.id.manage).performClick()
        // Manage links to the store page for this sku and this package.
        assertEquals("https://play.google.com/store/account/subscriptions?sku=pro_monthly&package=${a.packageName}",
            shadowOf(a).nextStartedActivity.dataString)

        // Swaps the purchase for Student and reloads. A Student account gets the app-lock PIN but
        // still shows banners.
        BillingClient.clearTestPurchases()
        BillingClient.addTestPurchase(SubscriptionActivity.SKU_STUDENT)
        reload(a)
        assertEquals(listOf("Student"), items(a, R.id.subs_holder).map { text(it, R.id.title) })
        assertEquals(AccountType.STUDENT, docs.checkAccountType())
        assertFalse(docs.hasFeature(BaseActivity.FEATURE_NO_BANNER))
        assertTrue(docs.hasFeature(BaseActivity.FEATURE_APPLOCK_PIN))

        BillingClient.clearTestPurchases()
        reload(a)
        // With no purchase at all, the "none" view shows again, the stored subscription is cleared
        // and the account falls back to BASIC.
        assertEquals(View.VISIBLE, a.mSubscribeView.findViewById<View>(R.id.none).visibility)
        assertEquals("", getConfig(a).activeSubscription)
        assertEquals(AccountType.BASIC, docs.checkAccountType())
    }

    @Test
    fun offersTabSaysNoOfferWithoutAVideo() {
        val a = open()
        checkOffer(a)
        assertEquals(context.getString(R.string.no_offer_message), message())
        // The watch time stays 0 when no video was offered.
        assertEquals(0L, getConfig(a).rewardedWatch)
        assertEquals(AccountType.BASIC, a.checkAccountType())
    }

    /** Watches the rewarded video that the offers tab offers. */
    private fun watch(a: SubscriptionActivity) {
        // button1 is the dialog's positive button, which starts the video.
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(context.getString(R.string.reward_unlocked), ShadowToast.getTextOfLatestToast())
    }

    private fun mainScreen() = Robolectric.buildActivity(DocsActivity::class.java).setup().get()

    @Test
    fun watchedRewardedVideoGivesVideoFeaturesFor48Hours() {
        val a = open()
        // An ad is queued before the check, so unlike in offersTabSaysNoOfferWithoutAVideo the
        // offer message shows.
        RewardedAd.fillNext("upgrade", 1)
        checkOffer(a)
        assertEquals(context.getString(R.string.offer_message), message())
        watch(a)
        // A second check after watching reports the reward as active.
        checkOffer(a)
        assertEquals(context.getString(R.string.reward_active), message())
        // A freshly opened screen shows the active offer's duration text.
        assertEquals(context.getString(R.string.offer_active), text(open().mOffersView, R.id.offer_duration))

        val docs = mainScreen()
        // A VIDEO account gets the app-lock PIN but not the banner-free feature.
        assertEquals(AccountType.VIDEO, BaseActivity.mAccountType)
        assertTrue(docs.hasFeature(BaseActivity.FEATURE_APPLOCK_PIN))
        assertFalse(docs.hasFeature(BaseActivity.FEATURE_NO_BANNER))
        // rewardedWatch is in milliseconds. Moving it 49 h into the past (176,400,000 ms) puts it
        // outside the 48-hour window, and a new main screen recomputes the account as BASIC.
        getConfig(a).rewardedWatch -= 49 * 3600 * 1000L // 49 h later
        mainScreen()
        assertEquals(AccountType.BASIC, BaseActivity.mAccountType)
    }

    @Test
    fun offerRuleFollowsTheCountryFromTheIpLookup() {
        // An empty network country makes the code fall back to the IP lookup, whose answer arrives
        // later, so idleUntil polls for the message.
        shadowOf(context.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("")
        val a = open()
        RewardedAd.fillNext("upgrade", 1)
        checkOffer(a)
        assertTrue(idleUntil { message() == context.getString(R.string.offer_message) })
        assertEquals("de", getConfig(a).userCountry)

        // three days after a watch, a country of the other rule is offered no new video yet
        watch(a)
        // Three days back is 259,200,000 ms.
        getConfig(a).rewardedWatch -= 3 * 24 * 3600 * 1000L
        // Switching to "in" moves the user under the other country rule, which offers no new video
        // this soon after a watch.
        getConfig(a).userCountry = "in"
        checkOffer(open())
        assertEquals(context.getString(R.string.no_offer_message), message())
    }
}
