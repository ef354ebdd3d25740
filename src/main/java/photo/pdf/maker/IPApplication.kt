package photo.pdf.maker

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader

/**
 * The app's Application (manifest android:name): BaseActivity casts getApplication() to it. Holds
 * the AdMob interstitial and rewarded ad shared by all activities, and creates the "files_sync"
 * notification channel SyncService posts to.
 */
class IPApplication : Application() {
    var mInterstitialAd: InterstitialAd? = null
    var mRewardedAd: RewardedAd? = null

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("files_sync", getString(R.string.data_sync), NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        loadInterstitial()
        // PdfBox-Android (BaseActivity.encryptDocument) needs its resource loader before use.
        PDFBoxResourceLoader.init(applicationContext)
    }

    /**
     * Loads a new interstitial; once one is closed the next is loaded.
     */
    fun loadInterstitial() {
        val interstitialAd = InterstitialAd(this)
        interstitialAd.adUnitId = Constants.ADMOB_INTERSTITIAL_ID
        interstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                loadInterstitial()
            }
        }
        interstitialAd.loadAd(AdRequest.Builder().build())
        mInterstitialAd = interstitialAd
    }

    fun isInterstitialLoaded(): Boolean = mInterstitialAd?.isLoaded == true

    fun isInterLoading(): Boolean = mInterstitialAd?.isLoading == true

    fun showInterstitialBase() {
        if (isInterstitialLoaded()) {
            mInterstitialAd?.show()
        }
    }

    /**
     * Starts loading a fresh rewarded ad into mRewardedAd; the callback reports the outcome.
     */
    fun loadRewardedAd(callback: RewardedAdLoadCallback) {
        val rewardedAd = RewardedAd(this, Constants.ADMOB_REWARDED_ID)
        rewardedAd.loadAd(AdRequest.Builder().build(), callback)
        mRewardedAd = rewardedAd
    }
}
