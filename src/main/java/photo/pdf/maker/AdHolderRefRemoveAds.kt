/*
 * Exposes BaseActivity.mAdHolder of one bound activity as a mutable Kotlin property reference, so
 * callers can read, write and reflect on that field through the reference object.
 */
package photo.pdf.maker

import android.view.ViewGroup

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class AdHolderRefRemoveAds(receiver: BaseActivity) : MutablePropertyReference0(receiver) {
    override fun get() = (receiver as BaseActivity).mAdHolder

    /**
     * A null or non-ViewGroup value fails the cast and throws.
     */
    override fun set(value: Any?) {
        (receiver as BaseActivity).mAdHolder = value as ViewGroup
    }

    override val name: String get() = "mAdHolder"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(BaseActivity::class.java)
    }

    override fun getSignature(): String {
        return "getMAdHolder()Landroid/view/ViewGroup;"
    }
}
