/*
 * Bound, writable property reference to the mMoPubView field of a given BaseActivity, forwarding
 * reads and writes to that activity.
 */
package photo.pdf.maker

import com.mopub.mobileads.MoPubView

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class MoPubViewRefOnDestroy(receiver: BaseActivity) : MutablePropertyReference0(receiver) {
    override fun get() = (receiver as BaseActivity).mMoPubView

    /**
     * The value must be a non-null MoPubView or the cast throws.
     */
    override fun set(value: Any?) {
        (receiver as BaseActivity).mMoPubView = value as MoPubView
    }

    override val name: String get() = "mMoPubView"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(BaseActivity::class.java)
    }

    /**
     * Getter descriptor naming MoPubView as the property type.
     */
    override fun getSignature(): String {
        return "getMMoPubView()Lcom/mopub/mobileads/MoPubView;"
    }
}
