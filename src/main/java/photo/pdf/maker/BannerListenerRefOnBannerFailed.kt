/*
 * Turns the mBannerListener field of one BaseActivity into a bound mutable property reference
 * whose get and set act on that activity's field.
 */
package photo.pdf.maker

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class BannerListenerRefOnBannerFailed(receiver: BaseActivity) : MutablePropertyReference0(receiver) {
    override fun get() = (receiver as BaseActivity).mBannerListener

    /**
     * Only a BaseActivity.BannerFailListener is accepted; null or another type throws on the cast.
     */
    override fun set(value: Any?) {
        (receiver as BaseActivity).mBannerListener = value as BaseActivity.BannerFailListener
    }

    override val name: String get() = "mBannerListener"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(BaseActivity::class.java)
    }

    override fun getSignature(): String {
        return "getMBannerListener()Lphoto/pdf/maker/BaseActivity\$BannerFailListener;"
    }
}
