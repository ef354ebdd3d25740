/*
 * Property reference bound to a single BaseActivity that forwards get and set to its mAdmobAdView
 * field.
 */
package photo.pdf.maker

import com.google.android.gms.ads.AdView

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class AdViewRefOnResume(receiver: BaseActivity) : MutablePropertyReference0(receiver) {
    override fun get() = (receiver as BaseActivity).mAdmobAdView

    /**
     * Any value that is not an AdView throws.
     */
    override fun set(value: Any?) {
        (receiver as BaseActivity).mAdmobAdView = value as AdView
    }

    /**
     * Reported property name; it matches the getter named in the signature below.
     */
    override val name: String get() = "mAdmobAdView"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(BaseActivity::class.java)
    }

    override fun getSignature(): String {
        return "getMAdmobAdView()Lcom/google/android/gms/ads/AdView;"
    }
}
