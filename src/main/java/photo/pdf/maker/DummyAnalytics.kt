/*
 * Supplies a shared analytics object whose logEvent calls do nothing; getInstance ignores its
 * context and always returns the same instance.
 */
package photo.pdf.maker

import android.content.Context
import android.os.Bundle

class DummyAnalytics {
    fun logEvent(event:String){
        logEvent(event, Bundle())
    }

    fun logEvent(event: String,bundle:Bundle){

    }

    companion object {

        private var mFirebaseAnalytics = DummyAnalytics()

        fun getInstance(context: Context): DummyAnalytics {
            return mFirebaseAnalytics
        }
    }
}
