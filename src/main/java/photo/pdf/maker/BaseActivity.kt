/*
 * Serves as the shared base for the app's screens: on creation it turns the stored subscription or
 * rewarded-video time into an account tier and a list of feature IDs, and several methods consult
 * that list before drawing banners, signatures, watermarks, promo pages or PDF passwords. Banners
 * run as a waterfall inside a holder view set by setAdHolder: an in-house placeholder first, then
 * AdMob, falling back to MoPub, then Unity, then the placeholder again, with daily counters and
 * the last click time kept in SharedPreferences. PDFs are built page by page from image files with
 * libharu, and encryptDocument can then rewrite the result with PDFBox to add a password and
 * metadata. Picked and captured images are copied into app folders before use. Dialogs are
 * DialogFragments shown only while the activity is resumed, and a progress dialog is saved in
 * onPause and replayed in onResume; onCreate must run before anything reads mSP, analytics or the
 * feature list.
 */
package photo.pdf.maker

import android.Manifest
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.DialogFragment

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.github.ybq.android.spinkit.SpinKitView
import com.github.ybq.android.spinkit.SpriteFactory
import com.github.ybq.android.spinkit.Style
import com.github.ybq.android.spinkit.sprite.Sprite
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener
import com.mopub.common.logging.MoPubLog
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubInterstitial
import com.mopub.mobileads.MoPubView
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import com.unity3d.ads.IUnityAdsListener
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize

import id.zelory.compressor.Compressor

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.net.URLConnection
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject
import org.libharu.PdfDocument
import org.libharu.PdfPage

import photo.pdf.maker.activity.SubscriptionActivity
import photo.pdf.maker.extensions.getConfig

/**
 * Subclasses must let this onCreate run first, since it fills mSP, mIPApplication, analytics and
 * mFeaturesList, which the ad, dialog and PDF methods read; reading one of those lateinit
 * properties before then throws UninitializedPropertyAccessException.
 */
open class BaseActivity() : AppCompatActivity() {

    /**
     * mAccountType lives in the companion, so it is one value shared by every BaseActivity and
     * each checkAccountType call overwrites it, while mFeaturesList stays per instance and only
     * changes when that instance calls checkAccountType.
     */
    companion object {
        var mAccountType: AccountType
        init {
            mAccountType = AccountType.BASIC
        }

        /**
         * Feature IDs are plain distinct integers from 1 to 11; the tier lists below hold them and
         * hasFeature matches them by value, so a new feature needs an unused number and an entry
         * in each tier list that should grant it.
         */
        val FEATURE_NO_BANNER = 1
        val FEATURE_NO_INTERSTITIAL = 2
        val FEATURE_ANTI_COUNTERFEIT = 3
        val FEATURE_PDF_SIGNATURE = 4
        @JvmStatic
        val FEATURE_QR_CODE = 5
        @JvmStatic
        val FEATURE_UNIT_CONVERTER = 6
        val FEATURE_PDF_METADATA = 7
        val FEATURE_PASSWORD_PDF = 8
        val FEATURE_APPLOCK_PIN = 9
        val FEATURE_PDF_NO_PROMO = 10
        val FEATURE_TURN_OFF_CROSSPROMO = 11
    }

    /**
     * Progress dialog built from the custom_progress layout with a SpinKit spinner tinted
     * main_green and a message. showProgress fills mMessage, mStyle, mCancelable and mActivity
     * before showing it, and the layout is used only when mActivity still holds a live activity;
     * otherwise DialogFragment's default dialog is returned.
     */
    class CustomProgress(): DialogFragment() {
        var mCancelable = true
        var mActivity : WeakReference<BaseActivity>? = null
        var mMessage : String? = "Loading..."
        /**
         * Any listener assigned here before the dialog is created is replaced by the logging
         * listeners set in onCreateDialog.
         */
        var mOnDismissListener: DialogInterface.OnDismissListener?= null
        var mOnCancelListener: DialogInterface.OnCancelListener?= null
        var mStyle : Style?= null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val reference = mActivity ?: return super.onCreateDialog(savedInstanceState)
            val activity = reference.get() ?: return super.onCreateDialog(savedInstanceState)
            val builder = MaterialAlertDialogBuilder(activity)
                    .setCancelable(mCancelable)
            val view = activity.layoutInflater.inflate(R.layout.custom_progress, null)
            val style = mStyle
            // A null style falls back to LeftWanderingCube; any other style is built by SpinKit's
            // SpriteFactory.
            val spriteDrawable: Sprite = if (style == null) {
                LeftWanderingCube()
            } else {
                SpriteFactory.create(style)
            }
            spriteDrawable.setColor(activity.resources.getColor(R.color.main_green))
            val progressBar = view.findViewById<SpinKitView>(R.id.spin_kit)
            progressBar.indeterminateDrawable = spriteDrawable
            val messageView = view.findViewById<TextView>(R.id.progressmessage)
            messageView.text = mMessage
            // Publishing the message view on the activity lets updateProgressText change the text
            // while the dialog is up, for example the page counter written by generatePDFinHaru;
            // each new dialog replaces the previous reference.
            activity.mCustomProgressText = messageView

            mOnDismissListener = DialogInterface.OnDismissListener {
                Utils.log("Custom progress dismissed")
            }
            mOnCancelListener = DialogInterface.OnCancelListener {
                Utils.log("Custom progress cancelled")
            }
            builder.setView(view)
            // DialogFragment applies its own cancelable flag to the dialog it hosts, so the
            // fragment flag is set too, keeping back-press and outside-touch behaviour in line
            // with the builder setting.
            this.setCancelable(mCancelable)

            return builder.create()
        }

        override fun setCancelable(cancelable: Boolean) {
            super.setCancelable(cancelable)
        }

        /**
         * The stored listener runs before DialogFragment's own handling; here and in onCancel a
         * null listener is simply skipped.
         */
        override fun onDismiss(dialog: DialogInterface) {
            if (mOnDismissListener != null) {
                mOnDismissListener!!.onDismiss(dialog)
            }
            super.onDismiss(dialog)
        }

        override fun onCancel(dialog: DialogInterface) {
            if (mOnCancelListener != null) {
                mOnCancelListener!!.onCancel(dialog)
            }
            super.onCancel(dialog)
        }
    }

    /**
     * Snapshot of a progress dialog's style, message and cancelable flag, taken when the dialog
     * cannot be shown or kept because the activity is paused; onResume passes these values back to
     * showProgress.
     */
    class PendingProgress(
        var style: Style?=Style.WANDERING_CUBES,
        var message: String?="",
        var cancelable: Boolean?=true) {
    }

    /**
     * General message dialog used by every showError overload and by upgradeMessage: the positive
     * button always appears, with OK when no text is given, while the icon, title and negative
     * button appear only when their fields are set. An mIcon of -1 means no icon.
     */
    class ErrorDialog() : DialogFragment() {
        var mMessage: String? = null
        var mClickListener : DialogInterface.OnClickListener?= null
        var mNegClickListener : DialogInterface.OnClickListener?= null
        var mPosText: String? = null
        var mNegText: String? = null
        var mTitle : String? = null
        var mCancelable = true
        var mIcon : Int = android.R.drawable.ic_dialog_alert
        var mOnDismissListener: DialogInterface.OnDismissListener?= null
        var mOnCancelListener: DialogInterface.OnCancelListener?= null
        var mActivity : WeakReference<BaseActivity>? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Without a live activity behind mActivity, the default DialogFragment dialog is
            // returned instead of the configured one.
            return mActivity?.get()?.let { activity ->
                if (TextUtils.isEmpty(mPosText)) {
                    // The default OK text is written back into mPosText, so a later re-creation of
                    // the dialog keeps it.
                    mPosText = getString(android.R.string.ok)
                }
                val builder = MaterialAlertDialogBuilder(activity)
                builder.setMessage(mMessage)
                    .setPositiveButton(
                        mPosText,
                        mClickListener
                    ).setCancelable(mCancelable)
                this.setCancelable(mCancelable)
                if (mIcon != -1) {
                    builder.setIcon(mIcon)
                }
                if (!TextUtils.isEmpty(mTitle)) {
                    builder.setTitle(mTitle)
                }
                if (!TextUtils.isEmpty(mNegText)) {
                    builder.setNegativeButton(mNegText, mNegClickListener)
                }
                return builder.create()
            } ?: super.onCreateDialog(savedInstanceState)
        }

        override fun onDismiss(dialog: DialogInterface) {
            if (mOnDismissListener != null) {
                mOnDismissListener!!.onDismiss(dialog)
            }
            super.onDismiss(dialog)
        }

        override fun onCancel(dialog: DialogInterface) {
            if (mOnCancelListener != null) {
                mOnCancelListener!!.onCancel(dialog)
            }
            super.onCancel(dialog)
        }
    }

    /**
     * Request codes for startActivityForResult, compared by subclasses in onActivityResult; this
     * class reacts only to ACTIVITY_UPGRADE, and passes ACTIVITY_VIEW_FILES and
     * ACTIVITY_FILE_SHARE when launching viewers and share targets. They are instance properties,
     * so they are read through an activity instance.
     */
    val ACTIVITY_PICK_IMAGE = 1
    val ACTIVITY_CAMERA_CLICK = 2
    val ACTIVITY_SCAN_CLICK = 3
    val ACTIVITY_CREATE_DOCUMENT = 4
    val ACTIVITY_SCAN_CROP = 5
    val ACTIVITY_SCAN_GALLERY_PICK = 6
    val ACTIVITY_SECOND_CROP = 7
    val ACTIVITY_FILE_SHARE = 8
    val ACTIVITY_EDIT_ADVANCED = 9
    val ACTIVITY_ADD_TEXT = 10
    val ACTIVITY_DS_EDITOR = 11
    val ACTIVITY_PAINT = 12
    val ACTIVITY_VIEW_FOLDER = 14
    val ACTIVITY_VIEW_DOCUMENT = 15
    val ACTIVITY_VIEW_FILES = 16
    val ACTIVITY_PDF_GEN = 17
    val ACTIVITY_DROPBOX_BACKUP = 18
    val ACTIVITY_CANVAS = 19
    val ACTIVITY_ANTI_COUNTERFEIT_IMAGE = 20
    val ACTIVITY_ADD_SIGNATURE = 21
    val ACTIVITY_ADD_METADATA = 22
    val ACTIVITY_PDF_PASSWORD = 23
    val ACTIVITY_PDF_SETTINGS = 24
    val ACTIVITY_CREATE_SIGNATURE = 25
    val ACTIVITY_PIN_SETUP = 26
    val ACTIVITY_ACCOUNT_PICK = 27
    val ACTIVITY_QR_SCANNER = 28
    val ACTIVITY_SCAN_RESULT = 29
    val ACTIVITY_UPGRADE = 30
    val ACTIVITY_UNIT_CONVERTER = 31
    val ACTIVITY_POSTSCAN_PAGER = 32
    val ACTIVITY_RETAKE = 33
    val ACTIVITY_SCAN_SELF = 34
    val ACTIVITY_FILTERS = 35

    /**
     * PRO grants all eleven features. STUDENT grants all but FEATURE_NO_BANNER, so students still
     * see banners. REWARDED grants the seven tool features but none of the banner, interstitial,
     * PDF promo or cross-promo switches. checkAccountType assigns these list objects directly, so
     * adding to mFeaturesList would also change the tier list itself.
     */
    private val FEATURES_PRO = arrayListOf(FEATURE_NO_BANNER,FEATURE_NO_INTERSTITIAL,FEATURE_ANTI_COUNTERFEIT,FEATURE_PDF_SIGNATURE,FEATURE_QR_CODE,FEATURE_UNIT_CONVERTER,FEATURE_PDF_METADATA,FEATURE_PASSWORD_PDF,FEATURE_APPLOCK_PIN,FEATURE_PDF_NO_PROMO,FEATURE_TURN_OFF_CROSSPROMO)
    private val FEATURES_STUDENT = arrayListOf(FEATURE_NO_INTERSTITIAL,FEATURE_ANTI_COUNTERFEIT,FEATURE_PDF_SIGNATURE,FEATURE_QR_CODE,FEATURE_UNIT_CONVERTER,FEATURE_PDF_METADATA,FEATURE_PASSWORD_PDF,FEATURE_APPLOCK_PIN,FEATURE_PDF_NO_PROMO,FEATURE_TURN_OFF_CROSSPROMO)
    private val FEATURES_REWARDED = arrayListOf(FEATURE_ANTI_COUNTERFEIT,FEATURE_PDF_SIGNATURE,FEATURE_QR_CODE,FEATURE_UNIT_CONVERTER,FEATURE_PDF_METADATA,FEATURE_PASSWORD_PDF,FEATURE_APPLOCK_PIN)

    /**
     * Opened in onCreate; holds the ad counters, the last AdMob click time, banner heights, promo
     * data and redirect flags written by this class.
     */
    lateinit var mSP: SharedPreferences
    /**
     * Optional callback for subclasses; onBannerLoaded and onBannerFailed check isInitialized, so
     * it may be left unset.
     */
    lateinit var mBannerListener: BannerFailListener
    /**
     * Absolute path of the temp file created for the camera by createImageFile, kept so the camera
     * result can be matched to that file.
     */
    var mClickedFile = ""
    var mAttachedFile = ""
    /**
     * Set by saveRedirectionInfo: true when the server config marks the app suspended or requires
     * a forced update, false when the config has no redirect entry.
     */
    var mForceRedirect = false
    var mUnityBanner: BannerView? = null
    lateinit var mUnityAdsListener: IUnityAdsListener
    /**
     * Permission request codes passed as the which argument of the request*Permission methods.
     * PERMISSION_ACCOUNT_PICK has the value 27, like ACTIVITY_ACCOUNT_PICK; the two never meet
     * because permission results arrive in onRequestPermissionsResult and activity results in
     * onActivityResult.
     */
    val PERMISSION_CAM_SCAN = 101
    val PERMISSION_ACCOUNT_PICK = 27
    val PERMISSION_CAM = 102
    val PERMISSION_WRITE_EXTERNAL = 103
    val PERMISSION_READ_GALLERY = 104

    /**
     * Assigned only by setAdHolder and only for accounts without FEATURE_NO_BANNER; methods that
     * use it without an isInitialized check, such as loadInHouseAd, throw if it was never set.
     */
    lateinit var mAdHolder: ViewGroup
    /**
     * Recreated by each loadAdmob call; the lifecycle methods pause, resume and destroy whichever
     * view was created last.
     */
    lateinit var mAdmobAdView: AdView
    lateinit var mMoPubView: MoPubView
    lateinit var mInHouseAd: View
    lateinit var mIPApplication : IPApplication

    private lateinit var analytics: DummyAnalytics
    lateinit var mMoPubInter: MoPubInterstitial
    var mMoPubInterstitialLoaded = false
    var mAdMobInterstitialLoaded = false
    var mAdShown = false

    var mCustomProgress : CustomProgress?= null
    var mCustomProgressText : TextView?= null
    /**
     * Ad type passed to initMopubAndRequest and read by the SDK initialization callback, which
     * requests a banner only when it is 0.
     */
    var mMopubAdType = 0

    var mPendingProgress: PendingProgress?= null
    /**
     * True from onPause until the next onResume and again after onDestroy, so it means the
     * activity is not in the foreground. showError and upgradeMessage skip showing while it is
     * set, and showProgress stores a PendingProgress instead, because committing a fragment after
     * the state is saved can raise IllegalStateException.
     */
    var mDestroyed = false
    /**
     * Set by onConfigurationChanged so the AdMob reload it triggers is not counted again toward
     * the daily AdMob total; onAdLoaded clears it instead of incrementing.
     */
    var mConfigChange: Boolean = false
    /**
     * Pixel height used until loadAdSize replaces it with the adaptive banner height;
     * setInhouseBannerHeight applies it to the holder and the in-house view.
     */
    var mBannerHeightInPixels : Int = 162 // for in house banner

    /**
     * Empty until checkAccountType runs in onCreate, so every hasFeature call before then returns
     * false.
     */
    var mFeaturesList = ArrayList<Int>()

    /**
     * Gives the in-house view and the holder the adaptive banner height, so the holder keeps one
     * size whichever network fills it; a view not yet created, or one without layout parameters,
     * is left alone.
     */
    open fun setInhouseBannerHeight(){
        if(this::mInHouseAd.isInitialized){
            val layoutParams = mInHouseAd.layoutParams
            if(layoutParams != null){
                layoutParams.height = mBannerHeightInPixels
                mInHouseAd.layoutParams = layoutParams
            }
        }
        if(this::mAdHolder.isInitialized){
            val layoutParams = mAdHolder.layoutParams
            if(layoutParams!= null){
                layoutParams.height = mBannerHeightInPixels
                mAdHolder.layoutParams = layoutParams
            }
            Utils.log("setting ad holder height : "+layoutParams.height)
        }
    }

    /**
     * checkAccountType runs before mSP and analytics are assigned; that works because it reads
     * only getConfig and isRewardedVideoEligible, and would need moving down if it started using
     * mSP.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkAccountType()
        mIPApplication = application as IPApplication
        mSP = getSharedPreferences(Utils.PREFS_FILE_NAME, Context.MODE_PRIVATE)
        analytics = DummyAnalytics.getInstance(this)
    }

    /**
     * Membership test against this instance's tier list; the answer changes only after
     * checkAccountType runs again.
     */
    fun hasFeature(featureId: Int) : Boolean{
        return mFeaturesList.contains(featureId)
    }

    /**
     * A progress dialog that is currently resumed is saved as a PendingProgress and then
     * dismissed, so it is not left attached across the pause; a dialog created but not yet resumed
     * is dismissed without being saved. A dismiss that throws once state is saved is swallowed.
     */
    override fun onPause() {
        mDestroyed = true
        try {
            if (mCustomProgress != null) {
                if (mCustomProgress!!.isResumed) {
                    mPendingProgress = PendingProgress(
                        mCustomProgress?.mStyle,
                        mCustomProgress?.mMessage,
                        mCustomProgress?.mCancelable
                    )
                    Utils.log("Created a pending progress")
                } else {
                    Utils.log("Not Created a pending progress")
                }
            } else {
                Utils.log("Not Created a pending progress")
            }
            mCustomProgress?.dismiss()
        } catch (e: Exception) {
            //no-op
        }
        if (this::mAdmobAdView.isInitialized) {
            mAdmobAdView.pause()
        }
        super.onPause()

    }

    /**
     * mDestroyed is cleared before the pending progress is replayed, otherwise showProgress would
     * store it as pending again; the entry is cleared after replay so a second resume does not
     * show it twice.
     */
    override fun onResume() {
        super.onResume()
        mDestroyed = false
        if (mPendingProgress != null) {
            Utils.log("Showing a pending progress bar")
            showProgress(mPendingProgress?.style, mPendingProgress?.message, mPendingProgress?.cancelable)
            mPendingProgress = null
        }
        if (this::mAdmobAdView.isInitialized) {
            mAdmobAdView.resume()
        }
    }

    /**
     * Ad views and the Unity listener are released here; the listener was registered with the SDK
     * through UnityAds.addListener, so removing it stops callbacks into this finished activity.
     */
    override fun onDestroy() {
        mDestroyed = true
        dismissCustomProgress()
        if (this::mAdmobAdView.isInitialized) {
            mAdmobAdView.destroy()
        }
        if(this::mMoPubView.isInitialized){
            mMoPubView.destroy()
        }
        if (this::mUnityAdsListener.isInitialized) {
            UnityAds.removeListener(mUnityAdsListener)
        }
        mUnityBanner?.destroy()
        super.onDestroy()
    }

    /**
     * Runs only for configuration changes the activity handles itself. The adaptive size depends
     * on screen width, so it is recomputed and AdMob is reloaded if an AdMob view was ever
     * created; mConfigChange is set first so that reload is not counted as a new daily load.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        mConfigChange = true
        loadAdSize()
        if (this::mAdmobAdView.isInitialized) {
            loadAdmob()
        }
        super.onConfigurationChanged(newConfig)

    }

    /**
     * Only the placement named Banner triggers a banner request once ready; any Unity error swaps
     * in the in-house banner, which needs mAdHolder to be set.
     */
    fun initUnityAdListener() {
        mUnityAdsListener = object : IUnityAdsListener {
            override fun onUnityAdsReady(placementId: String?) {
                Utils.log("onUnityAdsReady $placementId Unity initialized : " + UnityAds.isInitialized())
                if ("Banner".equals(placementId)) {
                    loadUnityBannerAd()
                }
            }

            override fun onUnityAdsStart(placementId: String?) {
                Utils.log("onUnityAdsStart $placementId")
            }

            override fun onUnityAdsFinish(placementId: String?, result: UnityAds.FinishState?) {
                Utils.log("onUnityAdsFinish $placementId")
            }

            override fun onUnityAdsError(error: UnityAds.UnityAdsError?, message: String?) {
                Utils.log("onUnityAdsError $message")
                if(mAdHolder != null) {
                    loadInHouseAd()
                }
            }
        }
        UnityAds.addListener(mUnityAdsListener)
    }

    /**
     * The listener is registered before initialize so the ready callback for the banner placement
     * is not missed; that callback is what finally calls loadUnityBannerAd.
     */
    fun initUnityAds() {
        Utils.log("Initializing Unity SDK")
        initUnityAdListener()
        UnityAds.initialize(this, Constants.UNITY_GAME_ID, Constants.UNITY_TEST_MODE, true)
    }

    /**
     * Events carry an empty Bundle; analytics is only available after onCreate.
     */
    fun logEvent(event: String) {
        Utils.log("Log event : $event")
        val bundle = Bundle()
        analytics.logEvent(event, bundle)
    }

    /**
     * Returns true when the request was launched and the answer will arrive in
     * onRequestPermissionsResult under the given code, and false when the camera permission is
     * already granted, so the caller can go ahead at once. The write and read variants below
     * follow the same contract.
     */
    fun requestCameraPermission(which: Int): Boolean {
        return if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            //Asking for the permission
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), which)
            true
        } else {
            false
        }
    }

    /**
     * Tiers are checked in priority order: annual or monthly pro subscription, then student, then
     * a rewarded video watched within the last 48 hours, else basic. The result sets both the
     * shared mAccountType and this instance's mFeaturesList, and is also returned.
     */
    fun checkAccountType() : AccountType{
        if (TextUtils.equals(SubscriptionActivity.SKU_PRO_ANNUALLY, getConfig(this@BaseActivity).activeSubscription) || TextUtils.equals(SubscriptionActivity.SKU_PRO_MONTHLY, getConfig(this@BaseActivity).activeSubscription)) {
            mAccountType = AccountType.PRO
            mFeaturesList = FEATURES_PRO
        } else if (TextUtils.equals(SubscriptionActivity.SKU_STUDENT, getConfig(this@BaseActivity).activeSubscription)) {
            mAccountType = AccountType.STUDENT
            mFeaturesList = FEATURES_STUDENT
        } else if (isRewardedVideoEligible()) {
            mAccountType = AccountType.VIDEO
            mFeaturesList = FEATURES_REWARDED
        } else {
            mAccountType = AccountType.BASIC
            mFeaturesList = ArrayList<Int>()
        }
        return mAccountType
    }

    fun requestWritePermission(which: Int): Boolean {
        return if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                which
            )
            true
        } else {
            false
        }
    }
    fun requestReadPermission(which: Int): Boolean {
        return if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                which
            )
            true
        } else {
            false
        }
    }

    // Rewarded features stay active for 48 hours after watching a video
    fun isRewardedVideoEligible(): Boolean {
        // 172800000 ms is 48 × 3600 × 1000; with rewardedWatch as a millisecond timestamp, a video
        // watched 47 hours ago gives 169200000 and still qualifies, while 49 hours gives 176400000
        // and does not.
        return System.currentTimeMillis() - getConfig(this).rewardedWatch < 172800000L
    }

    /**
     * Results come back to the caller's onActivityResult under requestCode, several images in
     * clipData or a single image in data; getPickedImage handles both shapes.
     */
    fun pickImage(requestCode: Int) {
        val intent = Intent()
        // Show only images, no videos or anything else
        intent.action = Intent.ACTION_GET_CONTENT
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(intent, requestCode)
        logEvent("SCAN_GALLERY")
    }

    /**
     * Copies every picked image into storageFolder through saveFileFromUri and keeps only files
     * whose names end in jpg, jpeg, png, bmp, heic or gif, ignoring case; any other copy is
     * deleted and an invalid-file error is shown once per rejected file. The suffix test has no
     * dot, so a name such as scanjpg also passes. Copies that fail to save are skipped, and a null
     * uri inside clipData throws NullPointerException.
     */
    fun getPickedImage(data: Intent?, storageFolder: File): ArrayList<File> {
        val files = ArrayList<File>()
        if (data != null && data.clipData != null) { // picking multiple files
            val count = data.clipData?.itemCount ?: 0
            for (i in 0 until count) {
                // Gets the image URI
                val imageUri = data.clipData?.getItemAt(i)?.uri?:throw NullPointerException()
                val file = saveFileFromUri(imageUri, storageFolder)
                if (file != null) {
                    val name = file.name
                    if(!TextUtils.isEmpty(name) && (name.endsWith("jpg",true)
                                || name.endsWith("jpeg",true)
                                || name.endsWith("png",true)
                                || name.endsWith("bmp",true)
                                || name.endsWith("heic",true)
                                || name.endsWith("gif",true)))
                        files.add(file)
                    else {
                        file.delete()
                        showError(getString(R.string.invalid_file))
                    }
                }
            }
        } else if (data != null && data.data != null) { // only single image has been picked
            // For a single pick the accepted case does nothing inside the check; rejected files
            // are deleted, so the exists test at the end is what keeps only accepted files in the
            // result.
            val file = saveFileFromUri(data.data!!, storageFolder)
            if(file != null && file.exists()){
                val name = file.name
                if(!TextUtils.isEmpty(name)){
                    if(name.endsWith("jpg",true)
                        || name.endsWith("jpeg",true)
                        || name.endsWith("png",true)
                        || name.endsWith("bmp",true)
                        || name.endsWith("heic",true)
                        || name.endsWith("gif",true))
                    else {
                        file.delete()
                        showError(getString(R.string.invalid_file))
                    }
                }else{
                    file.delete()
                    showError(getString(R.string.invalid_file))
                }
            }
            file?.let { if (it.exists()) files.add(it) }
        }
        return files
    }

    /**
     * Builds a unique name from a random UUID plus the provider's display name, for example
     * <uuid>_scan.png, and prefixes a second UUID if that file already exists. The stream is
     * copied in 500-byte chunks; only FileNotFoundException becomes a null return, so other IO
     * errors, and a null uri, propagate to the caller.
     */
    fun saveFileFromUri(uri: Uri?, storageFolder: File): File? {
        try {
            var oldFileName = ""
            try {
                oldFileName = File(queryName(contentResolver, uri)).name
            } catch (e: Exception) {

                //no-op
            }
            // queryName already substitutes a UUID name ending in .jpeg when the provider gives
            // none, so this branch applies only when File(...).name comes back empty.
            val oldFileNameFinal: String =if (TextUtils.isEmpty(oldFileName)) {
                UUID.randomUUID().toString() + ".jpeg"
            } else {
                UUID.randomUUID().toString() + "_" + oldFileName
            }
            var newFile = File(storageFolder, oldFileNameFinal)
            if(newFile.exists()){
                newFile = File(storageFolder, UUID.randomUUID().toString()+oldFileNameFinal)
            }
            val inputStream = contentResolver.openInputStream(uri!!)?: throw NullPointerException()
            inputStream.use {
                FileOutputStream(newFile).use { outputStream ->
                    val buffer = ByteArray(500)
                    var bytesRead: Int
                    bytesRead = inputStream.read(buffer, 0, buffer.size)
                    // read returns -1 at end of stream; the loop also stops on 0, which a blocking
                    // stream returns only for a zero-length request.
                    while (bytesRead > 0) {
                        outputStream.write(buffer, 0, bytesRead)
                        bytesRead = inputStream.read(buffer, 0, buffer.size)
                    }
                }
            }
            Utils.log("save fileName success : " + newFile.absolutePath + " fileName size : " + newFile.length() / 1000 + " Kb")
            return newFile
        } catch (e: FileNotFoundException) {
            Utils.log("save file problem : " + e.message)
            e.printStackTrace()
        }

        return null
    }



    /**
     * The output file is exposed through FileProvider with the package name as authority, so the
     * manifest's provider must declare that authority. If the temp file cannot be created, the
     * intent goes out without EXTRA_OUTPUT and the camera app then returns only a small thumbnail
     * in the result extras.
     */
    fun getTakePictureIntent( storageDir: File): Intent {
        Utils.log("getTakePictureIntent")
        var takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Create the File where the photo should go
        var photoFile: File? = null
        try {
            photoFile = createImageFile(storageDir)
            Utils.log("path : " + photoFile.absolutePath)
        } catch (ex: IOException) {
            // Error occurred while creating the File
            Utils.log("exception : " + ex.message)

        }

        // Continue only if the File was successfully created
        if (photoFile != null) {
            val photoUri = FileProvider.getUriForFile(this, packageName, photoFile)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        }
        return takePictureIntent
    }

    /**
     * Reads DISPLAY_NAME from the first row when the cursor has columns, rows and that column. Any
     * failure, including a null uri or a null cursor, is caught, and the fallback is a random UUID
     * name ending in .jpeg, so the result is never empty.
     */
    fun queryName(resolver: ContentResolver, uri: Uri?): String {
        var name: String = ""
        try {
            val returnCursor = resolver.query(uri!!, null, null, null, null)?: throw NullPointerException()
            // Read the display name from the first row, if present

            if (returnCursor.columnCount > 0) if (returnCursor.count > 0) {
                val nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex != -1) if (returnCursor.moveToFirst()) name = returnCursor.getString(nameIndex)
            }

            returnCursor.close()
        } catch (ise: IllegalStateException) {
            ise.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (TextUtils.isEmpty(name)) {
            name = UUID.randomUUID().toString() + ".jpeg"
        }
        return name
    }

    /**
     * File.createTempFile inserts a generated number between prefix and suffix, so names look like
     * IMG_<yyyyMMdd_HHmmss>_<number>.jpg and stay unique within the same second. The path is
     * recorded in mClickedFile as a side effect, and an IOException propagates to
     * getTakePictureIntent.
     */
    private fun createImageFile(storageDir: File?): File {

        Utils.log("createImageFile")

        // Create an image fileName name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "IMG_${timeStamp}_"
        val image = File.createTempFile(imageFileName, ".jpg", storageDir)

        mClickedFile = image.absolutePath
        Utils.log("clicked file $mClickedFile")
        return image
    }

    /**
     * Does nothing for accounts with FEATURE_NO_BANNER, leaving mAdHolder unset. Otherwise the
     * order matters: the adaptive height is computed first, the in-house banner is shown as a
     * placeholder at that height, and loadAd starts the network chain whose successful load
     * replaces it.
     */
    fun setAdHolder(view: ViewGroup) {
        if(!mFeaturesList.contains(FEATURE_NO_BANNER)) {
            this.mAdHolder = view
            if(this.mAdHolder != null){
                loadAdSize()
                loadInHouseAd()
                loadAd()
            } else{
                    Utils.log("Adholder is null. No banner request")
            }
        }
    }

    fun removeAds(){
        if(this::mAdHolder.isInitialized)
            this.mAdHolder.removeAllViews()
    }

    /**
     * Chooses the first network: AdMob unless it was clicked or opened within the last five
     * minutes or has already loaded 100 times today, otherwise MoPub, initialising its SDK first
     * when needed. For example, with getAdmobShowCount at 100, or lastClick three minutes ago, the
     * request goes to MoPub.
     */
    internal fun loadAd() {
        // first_launch is written once, on the first ad request, and never overwritten here.
        if (!mSP.contains("first_launch")) {
            mSP.edit().putLong("first_launch", System.currentTimeMillis()).commit()
        }
        val lastClick = mSP.getLong("lastClick", 0)
        val safeRange = 100

        // Skip Admob for 5 minutes after a click on it
        if (System.currentTimeMillis() - lastClick > 5 * 60 * 1000) {
            val admobShowCount = getAdmobShowCount()
            if (admobShowCount < safeRange) {
                Utils.log("loading admob in safe count, today count : $admobShowCount safe range : $safeRange")
                loadAdmob()
            } else {
                Utils.log("Admob limit reached : $admobShowCount safe range : $safeRange")
                if (MoPub.isSdkInitialized()) {
                    loadMopubBanner()
                } else {
                    initMopubAndRequest(0)
                }
            }
        } else {
            Utils.log("admob clicked recently")
            if (MoPub.isSdkInitialized()) {
                loadMopubBanner()
            } else {
                initMopubAndRequest(0)
            }
        }
    }
    
    /**
     * Requests a fixed 320 × 50 Unity banner. On load it replaces the holder content with the
     * Unity view; on failure it falls back to the in-house banner, which ends the chain.
     */
    fun loadUnityBannerAd(){
        Utils.log("Requesting Unity banner...")
        mUnityBanner = BannerView(this, Constants.UNITY_PLACEMENT_BANNER, UnityBannerSize(320, 50))
        mUnityBanner?.listener = object : BannerView.IListener {
            override fun onBannerLoaded(unityBannerView: BannerView?) {
                Utils.log("Unity banner loaded....")
                if(mAdHolder != null){
                    setInhouseBannerHeight()
                    mAdHolder.removeAllViews()
                    mAdHolder.setBackgroundColor(resources.getColor(R.color.unity_ad_bg))
                    mAdHolder.addView(mUnityBanner)
                }
            }

            override fun onBannerClick(unityBannerView: BannerView?) {
                Utils.log("Unity banner clicked....")
            }

            override fun onBannerFailedToLoad(bannerAdView: BannerView?, unityBannerErrorInfo: BannerErrorInfo?) {
                if(mAdHolder != null) {
                    loadInHouseAd()
                }
            }

            override fun onBannerLeftApplication(unityBannerView: BannerView?) {

            }
        }
        mUnityBanner?.load()
    }

    /**
     * Per-network daily counter under the keys <network>_day and <network>_adcount. Only the day
     * of year is compared, and a change of day resets the count to 1: stored day 45 with today 46
     * returns 1, while today 45 with a stored count of 7 returns 8.
     */
    fun incrementAdCount(network: String) : Int{
        val day = mSP.getInt(network+"_day", -1)
        val c = Calendar.getInstance()
        val dayOfYear = c.get(Calendar.DAY_OF_YEAR)

        if (dayOfYear != day) {
            mSP.edit().putInt(network+"_day", dayOfYear).commit()
            mSP.edit().putInt(network+"_adcount", 1).commit()
            return 1
        }
        val adCount = mSP.getInt(network+"_adcount", 0) + 1
        mSP.edit().putInt(network+"_adcount", adCount).commit()
        return adCount
    }

    /**
     * Read-only counterpart of incrementAdCount, except that on a new day it writes the new day
     * and a zero count before returning 0.
     */
    fun getAdShowCount(network: String): Int {
        val day = mSP.getInt(network+"_day", -1)
        val c = Calendar.getInstance()
        val dayOfYear = c.get(Calendar.DAY_OF_YEAR)

        if (dayOfYear != day) {
            mSP.edit().putInt(network+"_day", dayOfYear).commit()
            mSP.edit().putInt(network+"_adcount", 0).commit()
            return 0
        }
        return mSP.getInt(network+"_adcount", 0)
    }

    /**
     * AdMob uses the unprefixed keys day and adcount, which none of the network-prefixed counters
     * write, so getAdShowCount with admob would not see these values. loadAd compares this count
     * against its limit of 100.
     */
    fun getAdmobShowCount(): Int {
        val day = mSP.getInt("day", -1)
        val c = Calendar.getInstance()
        val dayOfYear = c.get(Calendar.DAY_OF_YEAR)

        if (dayOfYear != day) {
            mSP.edit().putInt("day", dayOfYear).commit()
            mSP.edit().putInt("adcount", 0).commit()
            return 0
        }
        return mSP.getInt("adcount", 0)
    }

    /**
     * Called from the AdMob onAdLoaded callback, except for reloads caused by a configuration
     * change; same day-reset rule as incrementAdCount.
     */
    fun incrementAdmobCount(): Int {
        val day = mSP.getInt("day", -1)
        val c = Calendar.getInstance()
        val dayOfYear = c.get(Calendar.DAY_OF_YEAR)

        if (dayOfYear != day) {
            mSP.edit().putInt("day", dayOfYear).commit()
            mSP.edit().putInt("adcount", 1).commit()
            return 1
        }
        val adCount = mSP.getInt("adcount", 0) + 1
        mSP.edit().putInt("adcount", adCount).commit()
        return adCount
    }

    /**
     * Uses the keys fb_day and fb_adcount, the same ones getAdShowCount and incrementAdCount build
     * for the network name fb, so all of these share one count.
     */
    fun getFBShowCount(): Int {
        val day = mSP.getInt("fb_day", -1)
        val c = Calendar.getInstance()
        val dayOfYear = c.get(Calendar.DAY_OF_YEAR)

        if (dayOfYear != day) {
            mSP.edit().putInt("fb_day", dayOfYear).commit()
            mSP.edit().putInt("fb_adcount", 0).commit()
            return 0
        }
        return mSP.getInt("fb_adcount", 0)
    }

    /**
     * Same key pair as getFBShowCount, incremented with the reset-to-1 rule of incrementAdCount.
     */
    private fun incrementFBCount(): Int {
        val day = mSP.getInt("fb_day", -1)
        val c = Calendar.getInstance()
        val dayOfYear = c.get(Calendar.DAY_OF_YEAR)

        if (dayOfYear != day) {
            mSP.edit().putInt("fb_day", dayOfYear).commit()
            mSP.edit().putInt("fb_adcount", 1).commit()
            return 1
        }
        val adCount = mSP.getInt("fb_adcount", 0) + 1
        mSP.edit().putInt("fb_adcount", adCount).commit()
        return adCount
    }

    /**
     * Builds a fresh AdView on every call, including the reload from onConfigurationChanged, and
     * stores the adaptive banner height under a separate key per orientation. Heights are applied
     * before loading so the holder does not resize when the ad arrives. A failed load moves the
     * chain to MoPub; a click or open writes lastClick, which makes loadAd skip AdMob for the next
     * five minutes.
     */
    internal fun loadAdmob() {
        Utils.log("loading admob")
        mAdmobAdView = AdView(this)
        val adRequest = AdRequest.Builder().build()
        mAdmobAdView.adUnitId = Constants.ADMOB_BANNER_ID
        val adSize: AdSize? = getAdSize()
        mAdmobAdView.setAdSize(adSize)
        val screenOrientation = resources.configuration.orientation

        // The banner height is stored separately for each orientation.
        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            // getAdSize is typed nullable, so the height is read with !!; a null size would throw
            // here.
            mSP.edit().putInt("banner_height_portrait", adSize!!.getHeightInPixels(this)).commit()
        } else {
            mSP.edit().putInt("banner_height_landscape", adSize!!.getHeightInPixels(this)).commit()
        }
        Utils.log("admob banner height : " + adSize.getHeightInPixels(this))
        setInhouseBannerHeight()

        mAdmobAdView.loadAd(adRequest)
        mAdmobAdView.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                Utils.log("Admob loaded...")
                if(mAdHolder != null) {
                    mAdHolder.removeAllViews()
                    mAdHolder.setBackgroundColor(resources.getColor(R.color.admob_ad_bg))
                    mAdHolder.addView(mAdmobAdView)
                }else{
                    Utils.log("Ad holder is null...")
                }

                // A reload after a configuration change is not counted, so rotating the screen
                // does not use up the daily limit of 100.
                if (mConfigChange) {
                    mConfigChange = false
                } else {
                    incrementAdmobCount()
                }
                onBannerLoaded()
                super.onAdLoaded()
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError?) {
                // Code to be executed when an ad request fails.
                super.onAdFailedToLoad(loadAdError)
                Utils.log("Admob failed " + loadAdError?.message)
                if (MoPub.isSdkInitialized()) {
                    loadMopubBanner()
                } else {
                    initMopubAndRequest(0)
                }
            }

            override fun onAdClicked() {
                Utils.log("Admob clicked")
                mSP.edit().putLong("lastClick", System.currentTimeMillis()).commit()
                super.onAdClicked()
            }

            override fun onAdOpened() {
                Utils.log("Admob opened")
                mSP.edit().putLong("lastClick", System.currentTimeMillis()).commit()
                super.onAdOpened()
            }
        })
    }



    /**
     * Shows the in-house banner at the current banner height, replacing whatever the holder
     * contains; it is used as the first placeholder and as the last fallback after Unity fails,
     * and it requires mAdHolder to be set.
     */
    fun loadInHouseAd(){
        setInhouseBannerHeight()
        mAdHolder.removeAllViews()
        mAdHolder.addView(getInHouseBanner())
    }

    /**
     * A failure clears the holder and notifies the listener only when a listener is registered;
     * without one the holder keeps its current content.
     */
    fun onBannerFailed() {
        if (this::mBannerListener.isInitialized) {
            mAdHolder.removeAllViews()
            mBannerListener.onBannerFailed()
        }
    }

    fun onBannerLoaded() {
        if (this::mBannerListener.isInitialized) {
            mBannerListener.onBannerLoaded()
        }
    }

    /**
     * Set through mBannerListener; in this class onBannerLoaded is raised only by the AdMob load
     * callback.
     */
    interface BannerFailListener {
        fun onBannerFailed()
        fun onBannerLoaded()
    }

    /**
     * Caches the adaptive height in mBannerHeightInPixels; the previous value stays when no size
     * is available.
     */
    fun loadAdSize(){
        val adSize = getAdSize()
        if (adSize != null) {
            mBannerHeightInPixels = adSize.getHeightInPixels(this)
        }
    }

    /**
     * The ad width is the screen width in density-independent pixels, truncated: 1080 pixels at
     * density 2.625 gives 411. The returned adaptive size has a height chosen for that width in
     * the current orientation, which is why rotation recomputes it.
     */
    fun getAdSize(): AdSize? {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val widthPixels = outMetrics.widthPixels
        val density = outMetrics.density
        val adWidth = (widthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Creates a new MoPubView on each call. A load replaces the holder content; a failure moves
     * the chain to Unity, initialising the Unity SDK first when needed, in which case the banner
     * request waits for the placement's ready callback.
     */
    internal fun loadMopubBanner() {
        Utils.log("Requesting Mopub banner")
        mMoPubView = MoPubView(this)
        mMoPubView.adUnitId = Constants.MOPUB_BANNER_ID
        mMoPubView.bannerAdListener = object : MoPubView.BannerAdListener {
            override fun onBannerLoaded(banner: MoPubView) {
                Utils.log("MoPub banner loaded")
                if (mAdHolder != null) {
                    setInhouseBannerHeight()
                    mAdHolder.removeAllViews()
                    mAdHolder.setBackgroundColor(resources.getColor(R.color.mopub_ad_bg))
                    mAdHolder.addView(mMoPubView)
                }
            }

            override fun onBannerFailed(banner: MoPubView, errorCode: MoPubErrorCode) {
                Utils.log("mopub banner failed : $errorCode int code : " + errorCode.intCode)
                if (UnityAds.isInitialized()) {
                    loadUnityBannerAd()
                } else {
                    initUnityAds()
                }
            }

            override fun onBannerClicked(banner: MoPubView) {}

            override fun onBannerExpanded(banner: MoPubView) {}

            override fun onBannerCollapsed(banner: MoPubView) {}
        }
        mMoPubView.loadAd()
    }

    /**
     * Inflates a fresh view on every call and keeps it in mInHouseAd so setInhouseBannerHeight can
     * size it; a tap logs an event and opens a store page.
     */
    fun getInHouseBanner(): View {
        mInHouseAd = layoutInflater.inflate(R.layout.dummy_banner_ad, null)
        mInHouseAd.setOnClickListener {
            logEvent("PROMO_BANNER_CLICK")
            launchMoney()
        }
        return mInHouseAd
    }

    /**
     * When no app can open the link, the exception is only printed.
     */
    private fun launchMoney() {
        val i = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.gs.stickit"))
        try {
            startActivity(i)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }

    }

    /**
     * Interstitial state is read from the application object rather than from this activity's
     * fields.
     */
    fun isInterstitialLoaded(): Boolean {
        return mIPApplication.isInterstitialLoaded()
    }

    fun isInterLoading(): Boolean {
        return mIPApplication.isInterLoading()
    }

    // Converting dp to pixel
    fun convertDpToPixel(dp: Float, context: Context): Int {
        val resources = context.resources
        val metrics = resources.displayMetrics
        val px = (dp * (metrics.densityDpi / 160f)).toInt()
        return px
    }

    /**
     * Opens the file in another app through a FileProvider uri with a read grant, using the type
     * the provider reports; the result returns under ACTIVITY_VIEW_FILES. A null fileName makes
     * the File constructor throw, and a missing viewer only shows a toast.
     */
    fun viewFile(fileName: String?) {
        // Create URI
        val intent = Intent(Intent.ACTION_VIEW)
        val file = File(fileName)
        val uri = FileProvider.getUriForFile(this, packageName, file)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(uri, contentResolver.getType(uri))
        try {
            startActivityForResult(intent, ACTIVITY_VIEW_FILES)
            Utils.log("view fileName intent")
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "PDF viewer app not found!", Toast.LENGTH_LONG)
                .show()
        }

    }

    // This method writes from fileName->uri
    fun writePdfToFile(fileName: String?, uri: Uri?): Boolean {
        // Copies a local file into a document uri, for example one returned for
        // ACTIVITY_CREATE_DOCUMENT, opened in write mode. Returns false without writing when
        // fileName is empty or the file is missing, false after printing any exception, and true
        // only once the copy has finished and the streams are closed.
        if (!TextUtils.isEmpty(fileName) && File(fileName).exists()) {
            try {
                val resolver = contentResolver
                val parcelFileDescriptor = resolver.openFileDescriptor(uri!!, "w")
                parcelFileDescriptor!!.use {
                    FileOutputStream(parcelFileDescriptor.fileDescriptor).use { fileOutputStream ->
                        FileInputStream(File(fileName)).use { fileInputStream ->
                            Utils.log("Writing to uri : $uri")
                            val buffer = ByteArray(500)
                            var bytesRead: Int
                            bytesRead = fileInputStream.read(buffer, 0, buffer.size)
                            while (bytesRead > 0) {
                                fileOutputStream.write(buffer, 0, bytesRead)
                                bytesRead = fileInputStream.read(buffer, 0, buffer.size)
                            }
                        }
                    }
                }
                return true
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return false
    }

    /**
     * From API 19 up the file is shared as a FileProvider uri with a read grant; on older versions
     * a raw file uri is used. The failure toast mentions an email composer whatever the type.
     */
    fun shareFile(file: String?, type: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = type

        val myFileUri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            myFileUri = FileProvider.getUriForFile(this, packageName, File(file))
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            myFileUri = Uri.parse("file://" + file)
        }
        intent.putExtra(Intent.EXTRA_STREAM, myFileUri)
        try {
            startActivityForResult(intent, ACTIVITY_FILE_SHARE)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(
                this@BaseActivity,
                "Could not launch email composer",
                Toast.LENGTH_SHORT
            ).show()
        }

    }


    /**
     * The MoPub SDK is configured with the banner unit ID; initialisation is asynchronous, and
     * mMopubAdType tells initSdkListener what to request when it finishes. An
     * ExceptionInInitializerError from the SDK is swallowed, and no further banner is requested
     * from here.
     */
    internal fun initMopubAndRequest(adType: Int) {
        try {
            mMopubAdType = adType
            val configBuilder = SdkConfiguration.Builder(Constants.MOPUB_BANNER_ID)
                    .withLogLevel(MoPubLog.LogLevel.NONE)
                    .withLegitimateInterestAllowed(false)
            MoPub.initializeSdk(
                this, configBuilder.build(),
                initSdkListener()
            )
        } catch (e: ExceptionInInitializerError) {

        }
    }

    /**
     * Only ad type 0, the banner, triggers a request; any other stored type leaves the initialised
     * SDK idle.
     */
    private fun initSdkListener(): SdkInitializationListener {
        return object : SdkInitializationListener {
            override fun onInitializationFinished() {
                if (mMopubAdType == 0)
                    loadMopubBanner()
            }
        }
    }

    /**
     * Upgrade prompt without an icon: Learn more starts launchUpgrade, Cancel only dismisses. Like
     * showError, it is dropped rather than deferred while the activity is paused.
     */
    open fun upgradeMessage(msg: String) {
        val errorDialog = ErrorDialog()
        errorDialog.mMessage = msg
        errorDialog.mIcon = -1
        errorDialog.mTitle = getString(R.string.upgrade_required_title)
        errorDialog.mActivity = WeakReference(this)
        errorDialog.mClickListener = object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, which: Int) {
                launchUpgrade()
            }
        }
        errorDialog.mPosText = getString(R.string.learn_more)
        errorDialog.mNegText = getString(R.string.cancel)
        errorDialog.mNegClickListener = null
        if (!mDestroyed)
            errorDialog.show(supportFragmentManager,"")
    }

    /**
     * Launched for a result so that onActivityResult can refresh the account tier when the
     * subscription screen closes.
     */
    fun launchUpgrade() {
        startActivityForResult(Intent(this, SubscriptionActivity::class.java), ACTIVITY_UPGRADE)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The tier is re-read whatever the result code, so a purchase unlocks features on return
        // without restarting the activity.
        if (requestCode == ACTIVITY_UPGRADE) {
            checkAccountType()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    internal fun loadAdmobInterstitialBase() {
    }

    fun saveMultipleFiles() {

    }

    /**
     * Declaration order is used: enablePDFFeatures treats every tier declared after BASIC as
     * enabled, so reordering or inserting constants changes that check.
     */
    enum class AccountType {
        BASIC, VIDEO, STUDENT, PRO
    }

    /**
     * Every showError overload builds a new ErrorDialog holding the activity weakly. Nothing is
     * shown while mDestroyed is set, and unlike progress the message is not kept for later. These
     * two short forms make the dialog cancelable.
     */
    open fun showError(message: Int, clickListener: DialogInterface.OnClickListener? = null) {
        showError(getString(message), clickListener, true)
    }

    open fun showError(message: String?, clickListener: DialogInterface.OnClickListener? = null) {
        showError(message, clickListener, true)
    }

    open fun showError(
        message: String?,
        clickListener: DialogInterface.OnClickListener?,
        cancelable: Boolean
    ) {
        val errorDialog = ErrorDialog()
        errorDialog.mMessage = message
        errorDialog.mActivity = WeakReference(this)
        errorDialog.mClickListener = clickListener
        errorDialog.mCancelable = cancelable
        if (!mDestroyed)
            errorDialog.show(supportFragmentManager,"")
    }

    /**
     * Lets the caller observe cancel and dismiss; the listeners run before DialogFragment's own
     * handling.
     */
    open fun showError(
        message: String?,
        clickListener: DialogInterface.OnClickListener?,
        cancelListener: DialogInterface.OnCancelListener?,
        dismissListener: DialogInterface.OnDismissListener?,
        cancelable: Boolean
    ) {
        val errorDialog = ErrorDialog()
        errorDialog.mCancelable = cancelable
        errorDialog.mOnCancelListener = cancelListener
        errorDialog.mOnDismissListener = dismissListener
        errorDialog.mMessage = message
        errorDialog.mActivity = WeakReference(this)
        errorDialog.mClickListener = clickListener
        if (!mDestroyed)
            errorDialog.show(supportFragmentManager,"")
    }

    /**
     * Custom positive button text; an empty or null text falls back to OK inside the dialog.
     */
    open fun showError(message: String?, pos : String?,
                       clickListener: DialogInterface.OnClickListener?) {
        val errorDialog = ErrorDialog()
        errorDialog.mMessage = message
        errorDialog.mPosText = pos
        errorDialog.mActivity = WeakReference(this)
        errorDialog.mClickListener = clickListener
        if (!mDestroyed)
            errorDialog.show(supportFragmentManager,"")
    }

    /**
     * Title and negative button appear only when their texts are non-empty; the dialog stays
     * cancelable by default.
     */
    open fun showError(title: String?,message: String?, pos : String?,
                       clickListener: DialogInterface.OnClickListener?, neg : String?, negClickListener: DialogInterface.OnClickListener?) {
        val errorDialog = ErrorDialog()
        errorDialog.mMessage = message
        errorDialog.mTitle = title
        errorDialog.mActivity = WeakReference(this)
        errorDialog.mClickListener = clickListener
        errorDialog.mPosText = pos
        errorDialog.mNegText = neg
        errorDialog.mNegClickListener = negClickListener
        if (!mDestroyed)
            errorDialog.show(supportFragmentManager,"")
    }

    /**
     * Same as the form above plus an explicit cancelable flag and icon; pass -1 as icon for no
     * icon.
     */
    open fun showError(title: String?,message: String?, pos : String?,
                       clickListener: DialogInterface.OnClickListener?, neg : String?, negClickListener: DialogInterface.OnClickListener?, cancelable: Boolean
                       , icon : Int) {
        val errorDialog = ErrorDialog()
        errorDialog.mMessage = message
        errorDialog.mTitle = title
        errorDialog.mActivity = WeakReference(this)
        errorDialog.mClickListener = clickListener
        errorDialog.mPosText = pos
        errorDialog.mNegText = neg
        errorDialog.mNegClickListener = negClickListener
        errorDialog.mCancelable = cancelable
        errorDialog.mIcon = icon
        if (!mDestroyed)
            errorDialog.show(supportFragmentManager,"")
    }

    /**
     * Same as the title form with an explicit cancelable flag and the default alert icon.
     */
    open fun showError(title: String?,message: String?, pos : String?,
                       clickListener: DialogInterface.OnClickListener?, neg : String?, negClickListener: DialogInterface.OnClickListener?, cancelable: Boolean) {
        val errorDialog = ErrorDialog()
        errorDialog.mMessage = message
        errorDialog.mTitle = title
        errorDialog.mActivity = WeakReference(this)
        errorDialog.mClickListener = clickListener
        errorDialog.mPosText = pos
        errorDialog.mNegText = neg
        errorDialog.mNegClickListener = negClickListener
        errorDialog.mCancelable = cancelable
        if (!mDestroyed)
            errorDialog.show(supportFragmentManager,"")
    }

    fun generatePDFinHaru(filesToConvert: ArrayList<String>, sp: SharedPreferences): String {

        // Convenience form without watermark or signatures.
        return generatePDFinHaru(filesToConvert, null, null, sp)
    }
    fun enablePDFFeatures():Boolean{
        // True for VIDEO, STUDENT and PRO, the tiers declared after BASIC.
        return mAccountType.compareTo(AccountType.BASIC)>0
    }

    /**
     * PDF path that decodes each image straight from its file. Output is file_<millis>.pdf in the
     * app's external files folder, and an empty list skips the document and returns an empty path.
     * Large images are measured by fitting them into the page box and then decoded again at twice
     * that box, so the page holds more pixels than the drawn size; smaller images are drawn at
     * their pixel size taken as points.
     */
    fun generatePDFinHaru2(filesToConvert: ArrayList<String>, waterMark: Bitmap?, signatures: HashMap<String, String>?, sp: SharedPreferences): String {
        Utils.log("generating pdf...")
        var index = -1
        var outputFilePath = ""
        if (filesToConvert.size > 0) {
            if (waterMark != null) {
                logEvent("ANTI_COUNTER_PDF")
            }
            if (signatures != null && signatures.size > 0) {
                logEvent("SIGNATURE_PDF")
            }
            outputFilePath = getExternalFilesDir("files")?.absolutePath + "/file_" + System.currentTimeMillis() + ".pdf"
            // The margin is subtracted once from each page dimension and images are centred, so it
            // splits into two 55-point borders; A4 portrait is about 595 × 842 points, giving a
            // box of about 485 × 732.
            var margin = 110
            if (!sp.getBoolean("page_margin", true)) {
                margin = 0
            }
            val printPageNumbers = sp.getBoolean("page_numbers", true)
            val document = PdfDocument.createPdf()
            if (document != null) {
                document.setCompressionMode(15)
               
                // index starts at -1, is reset to 0 here and advances only when page numbers are
                // printed, so it counts numbered pages.
                index = 0
                for(imageFilePath in filesToConvert) {
                    var page = document.addPage()
                    page.setSize(PdfPage.Size.A4, PdfPage.Direction.PORTRAIT)

                    val bounds = BitmapFactory.Options()
                    bounds.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(imageFilePath, bounds)
                    var mime:String? = getMimeType(imageFilePath)
                    mime = mime?.lowercase(Locale.getDefault())
                    if(TextUtils.isEmpty(mime)) mime = "jpeg"

                    val maxWidth = (page.width - margin).toInt()
                    val maxHeight = (page.height - margin).toInt()

                    var height = maxHeight
                    var width = maxWidth
                    var imageBitmap : Bitmap?
                    if (bounds.outWidth > maxWidth || bounds.outHeight > maxHeight) {
                        Utils.log("Bitmap too big for PDF. Needs to be reiszed")
                        // The first scaled decode is used only for its size, which becomes the
                        // drawn rectangle; it is then recycled and the image decoded again at
                        // twice the box so the picture is sharper inside that rectangle.
                        imageBitmap = createScaledBitmap(imageFilePath, maxWidth, maxHeight)
                        if(imageBitmap != null) {
                            width = imageBitmap.width
                            height = imageBitmap.height
                            imageBitmap.recycle()
                            imageBitmap = createScaledBitmap(imageFilePath, maxWidth * 2, maxHeight * 2)
                        }
                    } else {
                        Utils.log("Bitmap within size for PDF.")
                        imageBitmap =
                                BitmapFactory.decodeFile(imageFilePath)
                        width = bounds.outWidth
                        height = bounds.outHeight
                    }

                    if(imageBitmap != null) {
                        if (imageBitmap.isRecycled) {
                            imageBitmap = BitmapFactory.decodeFile(imageFilePath)
                        }
                        val stream = ByteArrayOutputStream()
                        Utils.log("mime : $mime")
                        if (mime != null) {
                            // The encoding follows the file name's MIME type: PNG names are
                            // re-encoded as PNG, everything else, including unknown types, as JPEG
                            // at quality 100.
                            if (mime.contains("png") && imageBitmap != null) {
                                imageBitmap.compress(
                                        Bitmap.CompressFormat.PNG,
                                        100,
                                        stream
                                )
                                val data: ByteArray = stream.toByteArray()
                                page.drawPngImage(
                                        data,
                                        (page.width - width) / 2f,
                                        (page.height - height) / 2f,
                                        width.toFloat(),
                                        height.toFloat()
                                )
                            } else {
                                if (imageBitmap != null) {
                                    imageBitmap.compress(
                                            Bitmap.CompressFormat.JPEG,
                                            100,
                                            stream
                                    )
                                    val data = stream.toByteArray()
                                    page.drawJpegImage(
                                            data,
                                            (page.width - width) / 2f,
                                            (page.height - height) / 2f,
                                            width.toFloat(),
                                            height.toFloat()
                                    )
                                }
                            }
                        }
                    }else{
                        Utils.log("Bitmap is null")
                    }

                    // Signatures are looked up by the image's path and drawn over the whole page,
                    // only for accounts with FEATURE_PDF_SIGNATURE; a path without a signature
                    // decodes to null and is skipped.
                    if (mFeaturesList.contains(FEATURE_PDF_SIGNATURE)) {
                        if (signatures != null) {
                            val signature = BitmapFactory.decodeFile(signatures[imageFilePath])

                            if (signature != null) {
                                Utils.log("")
                                val signatureStream = ByteArrayOutputStream()
                                signature.compress(
                                        Bitmap.CompressFormat.PNG,
                                        100,
                                        signatureStream
                                )
                                val data = signatureStream.toByteArray()
                                page.drawPngImage(
                                        data,
                                        0f,
                                        0f,
                                        page.width.toFloat(),
                                        page.height.toFloat()
                                )
                            }
                        }
                    }

                    if(printPageNumbers) {
                        page.setFontSize(16F)
                        page.beginText()
                        index++

                        val pattern = "$index / ${filesToConvert.size}"
                        val textWidth = page.getTextWidth(pattern)

                        // textRect takes left, top, right and bottom in PDF coordinates, which
                        // grow upward from the bottom-left corner, so the number sits in the
                        // 10-point band 20 to 30 points above the bottom edge, starting 10 points
                        // plus the text width in from the right edge.
                        page.textRect(page.width - textWidth - 10, 30F, page.width.toFloat(), 20F,  pattern, PdfPage.TextAlign.LEFT)
                        page.endText()
                    }
                    

                    // The watermark also covers the full page and is drawn last, above image,
                    // signature and page number, only for accounts with FEATURE_ANTI_COUNTERFEIT.
                    if (waterMark != null) {
                        if (mFeaturesList.contains(FEATURE_ANTI_COUNTERFEIT)) {
                            val watermarkStream = ByteArrayOutputStream()
                            waterMark.compress(Bitmap.CompressFormat.PNG, 100, watermarkStream)
                            val data = watermarkStream.toByteArray()
                            page.drawPngImage(
                                    data,
                                    0f,
                                    0f,
                                    page.width.toFloat(),
                                    page.height.toFloat()
                            )
                            Utils.log("Drawing watermark...")
                        }
                    } else {
                        Utils.log("Watermark is null")
                    }
                }
                // A promo page is appended for accounts without FEATURE_PDF_NO_PROMO when the PDF
                // has more than one image page, so single-page PDFs never get one.
                if (!mFeaturesList.contains(FEATURE_PDF_NO_PROMO) && filesToConvert.size > 1) {
                    val promoPage = document.addPage()
                    printPdfPromo(promoPage)
                }
                document.saveToFile(outputFilePath)
                document.close()
                Utils.log("pdf file -> $outputFilePath")
            }
        }
        val pdfFile = File(outputFilePath)
        val fileSize = Utils.getFileSize(pdfFile.length())
        Utils.log("pdf file exists-> " + pdfFile.exists() + " Size : " + fileSize)
        return outputFilePath
    }

    /**
     * Date-based name in the given folder, or in the app's external files folder when path is
     * null: file_<ddMMMyy>.pdf, then file_<ddMMMyy>_1.pdf, _2 and so on until a free name is
     * found. The month abbreviation follows the default locale.
     */
    fun getNameForFile(path:String?): String{
        var pathString = path
        if(path==null) {
            pathString = getExternalFilesDir("files")?.absolutePath
        }
        val myCalendar = Calendar.getInstance()
        myCalendar.timeInMillis = System.currentTimeMillis()
        val sdf = SimpleDateFormat("ddMMMyy")
        val dateString = sdf.format(myCalendar.time)
        var outFile = File(pathString+"/file_"+dateString+".pdf")
        if(outFile.exists()) {
            var count = 1
            while(outFile.exists()){
                // count++ passes the current value and then increments, so the first retry uses
                // _1.
                outFile = File(pathString+"/file_"+dateString+"_"+count+++".pdf")
            }
        }
        return outFile.absolutePath
    }

    /**
     * PDF path used by the two-argument form. For each file it updates the progress text, loads
     * the bitmap with loadBitmap, fixes the drawn rectangle with getScaledRect, optionally reduces
     * the pixel size by the image_quality preference, then draws image, signature, page number and
     * watermark. A file that fails to load still gets a page, but it stays blank, with no page
     * number or watermark.
     */
    fun generatePDFinHaru(filesToConvert: ArrayList<String>, waterMark: Bitmap?, signatures: HashMap<String, String>?, sp: SharedPreferences): String {
        Utils.log("generating pdf...")
        var outputFilePath = ""
        if (filesToConvert.size > 0) {
            if (waterMark != null) {
                logEvent("ANTI_COUNTER_PDF")
            }
            if (signatures != null && signatures.size > 0) {
                logEvent("SIGNATURE_PDF")
            }
            outputFilePath = getNameForFile(getExternalFilesDir("files")?.absolutePath)
            // Same margin rule as in generatePDFinHaru2.
            var margin = 110
            if (!sp.getBoolean("page_margin", true)) {
                margin = 0
            }
            val printPageNumbers = sp.getBoolean("page_numbers", true)
            // image_quality defaults to medium; values other than the four handled below leave the
            // bitmap at full size.
            val imageQuality = sp.getString("image_quality", "medium")
            val document = PdfDocument.createPdf()
            if (document != null && filesToConvert.size > 0) {
                document.setCompressionMode(15)

                for((index, imageFilePath) in filesToConvert.withIndex()) {
                    val progressText = getString(R.string.preparing_pdf_progress, index+1, filesToConvert.size)
                    // updateProgressText posts to the UI thread, so the page counter can be
                    // updated while this method runs on a background thread.
                    updateProgressText(progressText)
                    Utils.log("Adding file $index of ${filesToConvert.size}")
                    var page = document.addPage()
                    page.setSize(PdfPage.Size.A4, PdfPage.Direction.PORTRAIT)

                    var imageBitmap : Bitmap? = loadBitmap(imageFilePath)
                    if(imageBitmap != null) {
                        var height = imageBitmap.height
                        var width = imageBitmap.width
                        var mime: String? = getMimeType(imageFilePath)
                        mime = mime?.lowercase(Locale.getDefault())
                        if (TextUtils.isEmpty(mime)) mime = "jpeg"

                        val maxWidth = (page.width - margin).toInt()
                        val maxHeight = (page.height - margin).toInt()

                        Utils.log("Bitmap Height $height Bitmap Width $width")
                        Utils.log("Print Height $maxHeight Width $maxWidth")

                        // The drawn rectangle is fixed here from the original pixel size, so the
                        // quality step below only changes how many pixels are embedded, not the
                        // printed size: a 4000 × 3000 image in a 485 × 732 box is drawn at 485 ×
                        // 363 points.
                        val rect = getScaledRect(
                                width.toFloat(),
                                height.toFloat(),
                                maxWidth.toFloat(),
                                maxHeight.toFloat()
                        )
                        height = rect.height().toInt()
                        width = rect.width().toInt()

                        if (imageBitmap.width > maxWidth || imageBitmap.height > maxHeight) {
                            Utils.log("Bitmap too big for PDF. Needs to be resized ${maxHeight} $maxWidth Image Quality : $imageQuality")
                            // superior keeps every pixel; high and medium cap the pixels at three
                            // and two times the box, and low fits them to the box. For medium,
                            // 4000 × 3000 is fitted into min(4000, 970) × min(3000, 1464), a
                            // uniform scale of 0.2425, giving 970 × 727 pixels.
                            if ("superior".equals(imageQuality)) {
                                // no-op
                            } else if ("high".equals(imageQuality)) {
                                // The bitmap overload recycles its input, so imageBitmap is
                                // reassigned to the returned bitmap in every branch that calls it.
                                imageBitmap = createScaledBitmap(
                                        imageBitmap,
                                        Math.min(imageBitmap.width, maxWidth * 3),
                                        Math.min(imageBitmap.height, maxHeight * 3)
                                )
                            } else if ("medium".equals(imageQuality)) {
                                imageBitmap = createScaledBitmap(
                                        imageBitmap,
                                        Math.min(imageBitmap.width, maxWidth * 2),
                                        Math.min(imageBitmap.height, maxHeight * 2)
                                )
                            } else if ("low".equals(imageQuality)) {
                                imageBitmap = createScaledBitmap(imageBitmap, maxWidth, maxHeight)
                            }
                            Utils.log("2 Final Height $height Width $width")
                        } else {
                            Utils.log("Bitmap within size for PDF.")
                        }

                        if(imageBitmap != null) {
                            // createScaledBitmap(Bitmap, ...) recycles its input, and
                            // Bitmap.createScaledBitmap may return that same object when no resize
                            // is needed. A bitmap can therefore arrive here already recycled, and
                            // it is then decoded again from disk.
                            if (imageBitmap.isRecycled) {
                                imageBitmap = BitmapFactory.decodeFile(imageFilePath)
                            }
                            val stream = ByteArrayOutputStream()
                            Utils.log("mime : $mime")
                            if (mime != null) {
                                if (mime.contains("png") && imageBitmap != null) {
                                    imageBitmap.compress(
                                        Bitmap.CompressFormat.PNG,
                                        100,
                                        stream
                                    )
                                    val data: ByteArray = stream.toByteArray()
                                    page.drawPngImage(
                                        data,
                                        (page.width - width) / 2f,
                                        (page.height - height) / 2f,
                                        width.toFloat(),
                                        height.toFloat()
                                    )
                                } else {
                                    if (imageBitmap != null) {
                                        imageBitmap.compress(
                                            Bitmap.CompressFormat.JPEG,
                                            100,
                                            stream
                                        )
                                        val data = stream.toByteArray()
                                        page.drawJpegImage(
                                            data,
                                            (page.width - width) / 2f,
                                            (page.height - height) / 2f,
                                            width.toFloat(),
                                            height.toFloat()
                                        )
                                    }
                                }
                            }
                        }else{
                            Utils.log("Bitmap is null")
                        }

                        if (mFeaturesList.contains(FEATURE_PDF_SIGNATURE)) {
                            if (signatures != null) {
                                val signature = BitmapFactory.decodeFile(signatures[imageFilePath])

                                if (signature != null) {
                                    Utils.log("")
                                    val signatureStream = ByteArrayOutputStream()
                                    signature.compress(
                                        Bitmap.CompressFormat.PNG,
                                        100,
                                        signatureStream
                                    )
                                    val data = signatureStream.toByteArray()
                                    page.drawPngImage(
                                        data,
                                        0f,
                                        0f,
                                        page.width.toFloat(),
                                        page.height.toFloat()
                                    )
                                }
                            }
                        }

                        if(printPageNumbers) {
                            page.setFontSize(16F)
                            page.beginText()

                            val pattern = "${index + 1} / ${filesToConvert.size}"
                            val textWidth = page.getTextWidth(pattern)

                            page.textRect(page.width - textWidth - 10, 30F, page.width.toFloat(), 20F,  pattern, PdfPage.TextAlign.LEFT)
                            page.endText()
                        }


                        if (waterMark != null) {
                            if (mFeaturesList.contains(FEATURE_ANTI_COUNTERFEIT)) {
                                val watermarkStream = ByteArrayOutputStream()
                                waterMark.compress(Bitmap.CompressFormat.PNG, 100, watermarkStream)
                                val data = watermarkStream.toByteArray()
                                page.drawPngImage(
                                    data,
                                    0f,
                                    0f,
                                    page.width.toFloat(),
                                    page.height.toFloat()
                                )
                                Utils.log("Drawing watermark...")
                            }
                        } else {
                            Utils.log("Watermark is null")
                        }
                    }
                }
                if (!mFeaturesList.contains(FEATURE_PDF_NO_PROMO) && filesToConvert.size > 1) {
                    val promoPage = document.addPage()
                    printPdfPromo(promoPage)
                }
                document.saveToFile(outputFilePath)
                document.close()
                Utils.log("pdf file -> $outputFilePath")
            }
        }
        val pdfFile = File(outputFilePath)
        val fileSize = Utils.getFileSize(pdfFile.length())
        Utils.log("pdf file exists-> " + pdfFile.exists() + " Size : " + fileSize)
        return outputFilePath
    }

    /**
     * Decodes through Glide synchronously, skipping the memory cache and keying the disk cache on
     * the file's modification time so an edited file is not served stale. Any exception from
     * Glide, including the one its blocking get raises on the main thread, falls back to
     * loadBitmalOldStyle. A missing file returns null.
     */
    fun loadBitmap(fileName: String): Bitmap? {
        var bitmap: Bitmap? = null
        val file = File(fileName)
        // System.gc only requests a collection; memory is freed before the full-size decode only
        // if one actually runs.
        System.gc()
        if(file.exists()){
            try {
                bitmap =
                    Glide.with(this).asBitmap().load(file).signature(ObjectKey(file.lastModified()))
                        .skipMemoryCache(true).submit().get()
            }catch (e: Exception) {
                bitmap = loadBitmalOldStyle(fileName)
            }
        }
        return bitmap
    }

    /**
     * Decodes the whole file at full size and rotates it by the EXIF orientation; only the three
     * pure rotations are handled, so mirrored orientations are drawn unrotated. Returns null when
     * the file cannot be decoded, and exceptions from the EXIF reader or bitmap creation are
     * rethrown to the caller.
     */
    fun loadBitmalOldStyle(fileName: String): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val source = BitmapFactory.decodeFile(fileName)
            if (source != null) {
                val ei = ExifInterface(fileName)
                val orientation =
                    ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                var angle = 0
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> {
                        angle = 90
                    }
                    ExifInterface.ORIENTATION_ROTATE_180 -> {
                        angle = 180
                    }
                    ExifInterface.ORIENTATION_ROTATE_270 -> {
                        angle = 270
                    }
                }
                val matrix = Matrix()
                matrix.postRotate(angle.toFloat())
                bitmap = Bitmap.createBitmap(
                    source, 0, 0, source.width, source.height,
                    matrix, true
                )
                source.recycle()
            }
        }catch (e : Exception){
            throw e
        }
        return bitmap
    }

    /**
     * Fits a width and height into the box while keeping the aspect ratio, and only shrinks: a
     * size that already fits is returned unchanged. The longer side is fitted first and the other
     * side checked; if that still overflows, the scale is taken from it instead. For 3000 × 4000
     * into 485 × 732, height gives 18.3 percent and a width of 549, which is too wide, so the
     * width rule gives 485 × 646.7.
     */
    fun getScaledRect(bmpWidth: Float, bmpHeight: Float, maxWidth:Float, maxHeight:Float): RectF {
        // calculate the scale
        var originalWidth = bmpWidth
        var originalHeight = bmpHeight
        if (originalWidth > maxWidth || originalHeight > maxHeight) {
            if (originalHeight > originalWidth) {
                var percent:Float = 100 * maxHeight / originalHeight
                var remWidth:Float = originalWidth * percent/100f
                if(remWidth > maxWidth) {
                    percent = 100 * maxWidth / originalWidth
                    originalWidth = originalWidth * percent/100f
                    originalHeight = originalHeight * percent/100f
                }else{
                    originalWidth = remWidth
                    originalHeight = maxHeight
                }
                Utils.log("1 Decode Height $originalHeight Width $originalWidth Percent : $percent")
            } else {
                var percent:Float = 100 * maxWidth / originalWidth
                var remHeight:Float = originalHeight * percent/100f
                if(remHeight > maxHeight) {
                    percent = 100 * maxHeight / originalHeight
                    originalWidth = originalWidth * percent/100f
                    originalHeight = originalHeight * percent/100f
                }else{
                    originalWidth = maxWidth
                    originalHeight = remHeight
                }
                Utils.log("2 Decode Height $originalHeight Width $maxWidth Percent : $percent")
            }
        }
        val rect = RectF(0f, 0f, originalWidth, originalHeight)
        Utils.log("Height  ${rect.height()} Width ${rect.width()} ")
        return rect
    }

    /**
     * Draws the closing promo page in PDF coordinates, where y grows upward: the app icon at 120 ×
     * 120 points, centred, with its bottom 70 points above the middle; two text lines between the
     * icon and the store logo, which sits just below the middle; a heading 40 points below the top
     * edge; and the store link under the logo. Images are drawn before beginText because libharu
     * allows image drawing only outside a text object.
     */
    fun printPdfPromo(page: PdfPage){
        val iconStream = ByteArrayOutputStream()
        val storeLogoStream = ByteArrayOutputStream()
        val icon = BitmapFactory.decodeResource(
            resources, R.drawable.icon_round_new)
        val storeLogo = BitmapFactory.decodeResource(
            resources, R.drawable.storelogo)
        icon?.compress(Bitmap.CompressFormat.PNG, 100, iconStream)
        storeLogo?.compress(Bitmap.CompressFormat.PNG, 100, storeLogoStream)
        var startX = page.width / 2f - 120 / 2f
        var startY = page.height / 2f + 70f
        Utils.log("startx : $startX startY : $startY")
        Utils.log("page width : ${page.width} height : ${page.height}")
        page.drawPngImage(
            iconStream.toByteArray(),
            startX, startY, 120f, 120f
        )
        var storeLogoStartX = page.width/2f-storeLogo.width/2
        page.drawPngImage(
            storeLogoStream.toByteArray(),
            storeLogoStartX, (page.height / 2f-storeLogo.height), storeLogo.width.toFloat(), storeLogo.height.toFloat()
        )
        page.setFontSize(30F)
        var message = "https://play.google.com/store/apps/details?id="+packageName
        val textWidth = page.getTextWidth("Camera Scanner")
        val textStart = page.width - page.width/2-textWidth/2

        page.beginText()
        page.textOut(textStart, startY-35, "Camera Scanner")

        page.setFontSize(25F)
        var messageX = page.width - page.width/2 - page.getTextWidth("PDF Created Using")/2
        page.textOut(messageX, page.height-40, "PDF Created Using")

        page.setFontSize(15F)
        page.textOut(page.width - page.width/2-page.getTextWidth("Easily Scan documents & Generate PDF")/2, startY-60, "Easily Scan documents & Generate PDF")
        var textPosX = page.width - page.width/2 - page.getTextWidth(message)/2
        // The width of 00 at the current font size serves as the gap between the logo and the link
        // text.
        var textPosY = page.height/2-storeLogo.height-page.getTextWidth("00")-5
        page.linkifyTextRect(textPosX, startY + 120f, textPosX + page.getTextWidth(message), textPosY - 40, message)
        page.textOut(textPosX, textPosY, message)
        icon?.recycle()
        storeLogo.recycle()

        page.endText()
    }

    /**
     * Looks the MIME type up from the file name, for example a.png gives image/png. MimeTypeMap is
     * tried only when the first lookup throws, not when it finds nothing, and the result is an
     * empty string when no type is known, which the PDF code treats as JPEG.
     */
    fun getMimeType(path: String): String {
        var mime: String? = ""
        try {
            if (!TextUtils.isEmpty(path)) {
                mime = URLConnection.getFileNameMap().getContentTypeFor(path)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                val pos = path.lastIndexOf('.')
                val extension = path.substring(pos + 1, path.length)
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            } catch (e1: Exception) {
                e.printStackTrace()
            }

        }

        return if (!TextUtils.isEmpty(mime)) {
            mime!!
        } else ""
    }

    /**
     * Two-pass decode: the first pass reads only the bounds, the second decodes with inSampleSize
     * set to the larger integer ratio, and a uniform fit-centre scale then sizes the result inside
     * the box. For 4000 × 3000 into 970 × 1464 the ratios are 4 and 2, so 1000 × 750 is decoded
     * and scaled by 0.97 to 970 × 727. A ratio of 0, when the box is larger than the image,
     * decodes at full size. A file that cannot be opened returns null.
     */
    fun createScaledBitmap(pathOfInputImage: String, dstWidth: Int, dstHeight: Int): Bitmap? {
        try {
            Log.d("ImageEdit", " path: " + pathOfInputImage + "w: " + dstWidth + " h: " + dstHeight)

            var inputStream: InputStream = FileInputStream(pathOfInputImage)
            var dbo: BitmapFactory.Options = BitmapFactory.Options()
            dbo.inJustDecodeBounds = true


            BitmapFactory.decodeStream(inputStream, null, dbo)
            inputStream.close()

            var rotatedWidth: Int
            var rotatedHeight: Int

            val width = dbo.outWidth
            val height = dbo.outHeight

            rotatedWidth = width
            rotatedHeight = height

            inputStream = FileInputStream(pathOfInputImage)
            dbo = BitmapFactory.Options()
            dbo.inSampleSize = Math.max(rotatedWidth / dstWidth, rotatedHeight / dstHeight)
            val unscaledBitmap = inputStream.use { BitmapFactory.decodeStream(it, null, dbo) } ?: throw NullPointerException()
            val desiredWidth = dstWidth
            val desiredHeight = dstHeight
            val rawHeight = unscaledBitmap.height.toFloat()
            val rawWidth = unscaledBitmap.width.toFloat()
            val rawRect = RectF(0f, 0f, rawWidth, rawHeight)

            val matrix = Matrix()
            matrix.postRotate(0f)
            val desiredRect = RectF(0f, 0f, desiredWidth.toFloat(), desiredHeight.toFloat())
            matrix.setRectToRect(rawRect, desiredRect, Matrix.ScaleToFit.CENTER)
            // Indexes 0 and 4 of the matrix values are the x and y scale factors; with
            // ScaleToFit.CENTER they are equal.
            val values = FloatArray(9)
            matrix.getValues(values)
            val resizedBitmap = Bitmap.createScaledBitmap(unscaledBitmap, (unscaledBitmap.width * values[0]).toInt(), (unscaledBitmap.height * values[4]).toInt(), true)

            if (!unscaledBitmap.isRecycled) {
                unscaledBitmap.recycle()
            }

            return resizedBitmap
        } catch (ex: IOException) {
            return null
        }

    }

    /**
     * Same fit-centre scaling for a bitmap already in memory; the input is recycled before
     * returning, so callers switch to the returned bitmap and do not touch the input again.
     */
    fun createScaledBitmap(inputBitmap: Bitmap, dstWidth: Int, dstHeight: Int): Bitmap? {
        try {
            Utils.log("Create scaled bitmap\nBitmap Height ${inputBitmap.height} Bitmap Width ${inputBitmap.width}")
            Utils.log("Max Height $dstHeight Bitmap Width $dstWidth")

            val matrix = Matrix()
            matrix.postRotate(0f)
            val desiredRect = RectF(0f, 0f, dstWidth.toFloat(), dstHeight.toFloat())
            matrix.setRectToRect(RectF(0f, 0f, inputBitmap.width.toFloat(), inputBitmap.height.toFloat()), desiredRect, Matrix.ScaleToFit.CENTER)
            val values = FloatArray(9)
            matrix.getValues(values)
            var resizedBitmap = Bitmap.createScaledBitmap(inputBitmap, (inputBitmap.width * values[0]).toInt(), (inputBitmap.height * values[4]).toInt(), true)

            if (!inputBitmap.isRecycled) {
                inputBitmap.recycle()
            }

            return resizedBitmap
        } catch (ex: IOException) {
            return null
        }

    }

    /**
     * Posts the change to the UI thread so background work can update the message; nothing happens
     * until a progress dialog has created its text view.
     */
    open fun updateProgressText(message: String?) {
        runOnUiThread {
            mCustomProgressText?.text = message
        }

        }

    open fun showProgress(message: String?) {
        // Uses the wandering cubes style and the default cancelable flag.
        showProgress(Style.WANDERING_CUBES, message)
    }

    /**
     * Replaces any current progress dialog with a new one. While the activity is paused the
     * request is kept as a PendingProgress; otherwise any pending request is dropped and the
     * dialog is shown. cancelable must be non-null, since a null throws NullPointerException at
     * the !!.
     */
    open fun showProgress(style: Style?, message: String?, cancelable: Boolean? = true) {
        Utils.log("show progress Activity destroyed : $mDestroyed")
        try {
            mCustomProgress?.dismiss()
        } catch (e: Exception) {
            //no-op
        }
        mCustomProgress = CustomProgress()
        mCustomProgress?.mMessage = message
        mCustomProgress?.mStyle = style
        mCustomProgress?.mCancelable = cancelable!!
        mCustomProgress?.mActivity = WeakReference(this)
        if (mDestroyed) {
            // Shown again from onResume
            mPendingProgress = PendingProgress(style, message, cancelable)
        } else {
            mPendingProgress = null
            mCustomProgress?.show(supportFragmentManager, "")
        }
    }

    /**
     * mCustomProgress is never set back to null, so this asks its dialog whether it is showing.
     */
    open fun isProgressVisible(): Boolean {
        return mCustomProgress?.dialog?.isShowing == true
    }

    open fun dismissCustomProgress() {
        // Clearing mPendingProgress too keeps a dismissed progress from reappearing on the next
        // onResume; a dismiss that throws, for example after state is saved, is ignored.
        mPendingProgress = null
        try {
            mCustomProgress?.dismiss()
        } catch (e: Exception) {
            //no-op
        }
    }

    /**
     * Expects a body shaped like code 200 with data.Data holding the sections; any other code is
     * ignored. Each section is saved in its own try, so a malformed redirect, promo or menu entry
     * does not stop the others, while an unparsable body or missing data objects throw
     * JSONException to the caller.
     */
    fun handlePlayfabRespone(response: String){
        val jobj = JSONObject(response)
            if(jobj.has("code") && jobj.getInt("code") == 200) {
                val jdata = jobj.getJSONObject("data").getJSONObject("Data")
                try {
                    saveRedirectionInfo(jdata)

                }catch (e:Exception){
                    e.printStackTrace()
                }
                try {
                    saveCrossPromoData(jdata)

                }catch (e:Exception){
                    e.printStackTrace()
                }
                try {
                    saveExtraMenus(jdata)

                }catch (e:Exception){
                    e.printStackTrace()
                }


            }
    }

    /**
     * The key is removed when the server sends no extramenu, so a menu withdrawn on the server
     * disappears locally.
     */
    @Throws(JSONException::class)
    fun saveExtraMenus(data: JSONObject){
        var editor = mSP.edit()
        if(data.has("extramenu")) {
            editor.putString("extramenu",data.getString("extramenu"))
        }else{
            editor.remove("extramenu")
        }
        editor.commit()
    }

    /**
     * gameredirectconfig holds JSON as a string and is parsed a second time. All three fields are
     * required; a missing one throws before anything is written, leaving the stored flags and
     * mForceRedirect as they were.
     */
    @Throws(JSONException::class)
    fun saveRedirectionInfo(data: JSONObject){
        val pfotaRedirect = data.has("gameredirectconfig")
        if (pfotaRedirect) {
            val pfotaRedirectObj =
                JSONObject(data.getString("gameredirectconfig"))

            val url = pfotaRedirectObj.getString("targetapp")
            val isSuspended = pfotaRedirectObj.getBoolean("suspended")
            var force = pfotaRedirectObj.getBoolean("forceupdate")
            var editor = mSP.edit()
            editor.putBoolean("forceupdate", force)
            editor.putBoolean("suspended", isSuspended)
            editor.putString("targetApp", url)
            editor.commit()
            mForceRedirect = isSuspended || force
        }else {
            mForceRedirect = false
        }

    }

    /**
     * crosspromotiondata is another JSON string. The six promo fields are required and written
     * together in one commit; the value under Utils.MAX_INTER_PREFS is optional and left unchanged
     * when absent. Without the section, stored promo data is kept.
     */
    @Throws(JSONException::class)
    fun saveCrossPromoData(data: JSONObject){
        if(data.has("crosspromotiondata")) {
            val jresp =
                JSONObject(data.getString("crosspromotiondata"))
            val showAd = jresp.getBoolean("showad")
            val frequency = jresp.getInt("frequency")
            val picurl = jresp.getString("picurl")
            val title = jresp.getString("title")
            val pack = jresp.getString("package")
            val androidurl = jresp.getString("androidappurl")
            var editor = mSP.edit()
            editor.putInt("frequency", frequency)
            editor.putBoolean("showad", showAd)
            editor.putString("androidappurl", androidurl)
            editor.putString("picurl", picurl)
            editor.putString("title", title)
            editor.putString("promo_package", pack)
            if(jresp.has(Utils.MAX_INTER_PREFS)){
                editor.putInt(Utils.MAX_INTER_PREFS, jresp.getInt(Utils.MAX_INTER_PREFS))
            }
            editor.commit()
        }
    }

    /**
     * Shows the stored cross-promo only when its package is not installed: getPackageInfo throws
     * for unknown packages, which counts as not installed, and an empty package is treated the
     * same way. The image and the positive button both open the stored app url and log
     * PROMO_RECT_CLICK, and the image also dismisses the dialog. It checks Activity.isDestroyed,
     * not mDestroyed, so it can also show while paused.
     */
    fun showPromo(){
        val pack = mSP.getString("promo_package", "")

        var installed = false
        if (pack != null) {
            try {
                if (!TextUtils.isEmpty(pack)) {
                    packageManager.getPackageInfo(pack, PackageManager.GET_ACTIVITIES)
                    installed = true
                }
            } catch (e: Exception) {
                installed = false
            }

        }
        if (!installed && !isDestroyed) {
            val builder = MaterialAlertDialogBuilder(this)
            builder.setTitle(mSP.getString("title", ""))

            val inflater = this.layoutInflater
            val dialogView = inflater.inflate(R.layout.cross_promo, null)
            // alert is declared before the click listener and assigned after show, so the
            // listener, which runs later, sees the created dialog.
            var alert: AlertDialog? = null
            dialogView.findViewById<ImageView>(R.id.image).setOnClickListener {
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(
                    mSP.getString("androidappurl",
                        "")))
                try {
                    startActivity(i)
                } catch (e: ActivityNotFoundException) {
                    //no-op
                }
                logEvent("PROMO_RECT_CLICK")

                alert?.dismiss()
            }
            Utils.log("pic url " + mSP.getString("picurl", ""))
            Glide.with(applicationContext).load(mSP.getString("picurl",""))
                .override(512,512)
                .centerInside()
                .into(
                    dialogView.findViewById<ImageView>(R.id.image)
                )
            builder.setView(dialogView)
            builder.setPositiveButton(
                R.string.visit_app
            ) { di, _ ->
                val i = Intent(
                    Intent.ACTION_VIEW, Uri.parse(mSP.getString("androidappurl",
                            "")))
                try {
                    startActivity(i)
                } catch (e: ActivityNotFoundException) {
                    //no-op
                }
                logEvent("PROMO_RECT_CLICK")
            }

            builder.setNegativeButton(
                R.string.close,
                null
            )
            alert = builder.show()
            alert?.setCanceledOnTouchOutside(false)
        }else{
            Utils.log("promo app installed")
        }
    }

    /**
     * Rewrites the PDF at path with PDFBox: it loads it with temp-file buffering, optionally
     * protects it, sets document information from the config, saves to a temp copy named 1 plus
     * the original name, then deletes the original and moves the copy into its place. A load or
     * save failure throws before the original is deleted.
     */
    fun encryptDocument(path: String) {
        Utils.log("Encrypt PDF file - $path")
        val file = File(path)
        val tempDir = File(filesDir, "temp")
        if (!tempDir.exists()) {
            tempDir.mkdirs()
        }
        val outFile = File(tempDir, "1" + file.name)
        val doc = PDDocument.load(File(path), MemoryUsageSetting.setupTempFileOnly())
        val accessPermission = AccessPermission()
        // A password is applied only when the config enables it, the password is non-empty and the
        // account has FEATURE_PASSWORD_PDF; the same string serves as owner and user password,
        // with a 128-bit key and a default AccessPermission.
        if (getConfig(this).enablePdfPassword
            && !TextUtils.isEmpty(getConfig(this).pdfPassword)
            && mFeaturesList.contains(FEATURE_PASSWORD_PDF)) {
            val pdfPassword = getConfig(this).pdfPassword
            val policy = StandardProtectionPolicy(pdfPassword, pdfPassword, accessPermission)
            policy.encryptionKeyLength = 128
            policy.permissions = accessPermission
            doc.protect(policy)
            logEvent("PDF_PASSWORD")
        }
        val docInfo = doc.documentInformation
        docInfo.author = getConfig(this).pdfAuthor
        docInfo.creator = "Download from https://play.google.com/store/apps/details?id=photo.pdf"
        docInfo.producer = "CamScanner by Example Apps"
        docInfo.title = getConfig(this).pdfTitle
        docInfo.subject = getConfig(this).pdfSubject
        docInfo.keywords = getConfig(this).pdfKeywords
        Utils.log("writing to: " + outFile.absolutePath)
        // use closes the document after saving and before the original file is removed.
        doc.use { it.save(outFile.absolutePath) }
        file.delete()
        Utils.moveFile(outFile, file)
    }

    fun displayUnityBannerAd() {
    }

    /**
     * Maps the large, medium and small buttons to a size, with smaller values in tile mode: large
     * is 25 in tile mode and 100 otherwise. Any other id gives 50 in both modes.
     */
    fun getTextSize(buttonId: Int, tile: Boolean): Int {
        var size = 50
        if (tile) {
            when (buttonId) {
                R.id.large_text -> size = 25
                R.id.medium_text -> size = 15
                R.id.small_text -> size = 10
            }
        } else {
            when (buttonId) {
                R.id.large_text -> size = 100
                R.id.medium_text -> size = 70
                R.id.small_text -> size = 55
            }
        }
        return size
    }

    /**
     * AsyncTask that shrinks one image file in place. onPreExecute shows a progress dialog on the
     * UI thread, doInBackground compresses only the first file passed, and onPostExecute reports
     * to mResizeListener with mRequestCode and dismisses the progress. As an inner class it holds
     * the activity until it finishes.
     */
    inner class Resizer : AsyncTask<File, Void, Int>() {

        lateinit var mSrcFile: File
        var mFinalFile: File ?= null
        var mResizeListener: ResizeListener ?= null
        var mRequestCode: Int = 0
        override fun onPreExecute() {
            super.onPreExecute()

            showProgress(Style.WANDERING_CUBES,
                getString(R.string.processing_single_file)
            )
        }

        override fun doInBackground(vararg files: File?): Int? {
            mSrcFile = files[0] ?: throw NullPointerException()

            // resizeImage always returns srcFile, so mFinalFile is the same file, holding
            // compressed data when compression succeeded.
            mFinalFile = resizeImage(mSrcFile)

            return 0
        }

        override fun onPostExecute(result: Int?) {
            if(mResizeListener != null)
            mResizeListener!!.onResizeComplete(mRequestCode, mSrcFile, mFinalFile)
            dismissCustomProgress()
            super.onPostExecute(result)
        }

        fun resizeImage(srcFile: File): File {
            if (srcFile.exists()) {
                val compressFileLen = srcFile.length()
                Utils.log(srcFile.absolutePath + " file size " + srcFile.length())
                // Only files over 1,500,000 bytes are recompressed: a 2,000,000-byte photo goes
                // through Compressor, a 1,200,000-byte one is left alone. Compressor caps both
                // sides at 3000 and writes JPEG, and the result is copied over the source; a
                // failure only logs and leaves the source as it was.
                if (compressFileLen > 1500000) {
                    var bmpFactoryOptions = BitmapFactory.Options()
                    var file: File? = null
                    bmpFactoryOptions.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(srcFile.absolutePath, bmpFactoryOptions)
                    Utils.log("Initial size : Height : " + bmpFactoryOptions.outHeight + " Width: " + bmpFactoryOptions.outWidth + " Size : " + Utils.getFileSize(srcFile.length()))
                    val compressFormat = Bitmap.CompressFormat.JPEG

                    try {
                        file = Compressor(this@BaseActivity)
                            .setMaxHeight(3000)
                            .setMaxWidth(3000)
                            .setCompressFormat(compressFormat)
                            .compressToFile(
                                srcFile
                            )

                        bmpFactoryOptions = BitmapFactory.Options()
                        bmpFactoryOptions.inJustDecodeBounds = true
                        BitmapFactory.decodeFile(file!!.absolutePath, bmpFactoryOptions)
                        Utils.log("AfterResize size : Height : " + bmpFactoryOptions.outHeight + " Width: " + bmpFactoryOptions.outWidth + " Size : " + Utils.getFileSize(file.length()))

                        Utils.log(srcFile.name + " compressed size " + file.length())
                        moveFile(file, srcFile)
                    } catch (e: Exception) {
                        Utils.log(srcFile.name + " error compressing file : " + e.message)
                        e.printStackTrace()
                    }

                } else {
                    Utils.log("not compressing the file")
                }
            }
            return srcFile
        }
        /**
         * The destination is deleted first, and the source is removed only after Utils.copyFile
         * returns; a source that no longer exists makes this a no-op.
         */
        @Throws(IOException::class)
        fun moveFile(src: File, newPath: File) {
            if (src.exists()) {
                if(newPath.exists()) {
                    newPath.delete()
                }
                Utils.copyFile(src.absolutePath, newPath.absolutePath)
                src.delete()
            }
        }
    }

    /**
     * Receives the request code given to the Resizer, the source file and the output file, which
     * Resizer sets to the source.
     */
    interface ResizeListener {
        fun onResizeComplete(requestCode: Int, srcFile: File, outputFile: File?)
    }

    /**
     * Background task that queues a title-data request only when more than 12 hours, 1000 × 60 ×
     * 60 × 12 = 43,200,000 ms, have passed since the time stored under lastfetch_info. Volley runs
     * the request on its own threads, so doInBackground returns as soon as it is queued.
     */
    inner class RedirectInfoFetch : AsyncTask<Int, Int, Int> (){
        /**
         * Exposes the enclosing activity through this task, which is passed to the request and
         * success listener created below.
         */
        val activity: BaseActivity get() = this@BaseActivity

        override fun doInBackground(vararg params: Int?): Int {
            val lastfetch = mSP.getLong("lastfetch_info",0)
            if(System.currentTimeMillis() - lastfetch > 1000*60*60*12) {
                val queue = Volley.newRequestQueue(this@BaseActivity)
                val url = Constants.PLAYFAB_SERVER_LINK + "Server/GetTitleData"
                val stringRequest = PlayfabStringRequest(this, url, Request.Method.POST, url, PlayfabSuccessListener<String>(this), PlayfabErrorListener)

                queue.add(stringRequest)
            }
            return 0
        }

    }

}
