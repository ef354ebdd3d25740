package photo.pdf.maker

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import com.mopub.common.MoPub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import photo.pdf.maker.activity.DocsActivity
import photo.pdf.maker.activity.SubscriptionActivity
import photo.pdf.maker.extensions.getConfig

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun docs(subscription: String): DocsActivity {
        getConfig(context).activeSubscription = subscription
        val docs = Robolectric.buildActivity(DocsActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        return docs
    }

    @Test
    fun bannerWaterfallEndsOnTheInHouseBanner() {
        val docs = docs("")
        val holder = docs.findViewById<ViewGroup>(R.id.ad_holder)
        assertEquals(Constants.MOPUB_BANNER_ID, docs.mMoPubView.adUnitId)
        assertTrue(MoPub.isSdkInitialized())
        assertEquals(1, holder.childCount)
        assertEquals(context.getString(R.string.promo_banner), (holder.getChildAt(0) as TextView).text.toString())
        holder.getChildAt(0).performClick()
        assertEquals("https://play.google.com/store/apps/details?id=com.gs.stickit", shadowOf(docs).nextStartedActivity.dataString)

        assertEquals(1, docs(SubscriptionActivity.SKU_STUDENT).findViewById<ViewGroup>(R.id.ad_holder).childCount)
        assertEquals(0, docs(SubscriptionActivity.SKU_PRO_ANNUALLY).findViewById<ViewGroup>(R.id.ad_holder).childCount)
    }
}
