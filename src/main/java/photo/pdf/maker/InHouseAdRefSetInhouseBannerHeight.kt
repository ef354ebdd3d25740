/*
 * Exposes BaseActivity.mInHouseAd of one activity as a bound mutable property reference; get and
 * set read and write that field directly.
 */
package photo.pdf.maker

import android.view.View

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class InHouseAdRefSetInhouseBannerHeight(receiver: BaseActivity) : MutablePropertyReference0(receiver) {
    override fun get() = (receiver as BaseActivity).mInHouseAd

    /**
     * Any View is accepted; null fails the cast and throws.
     */
    override fun set(value: Any?) {
        (receiver as BaseActivity).mInHouseAd = value as View
    }

    override val name: String get() = "mInHouseAd"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(BaseActivity::class.java)
    }

    override fun getSignature(): String {
        return "getMInHouseAd()Landroid/view/View;"
    }
}
