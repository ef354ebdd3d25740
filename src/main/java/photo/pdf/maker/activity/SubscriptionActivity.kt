/*
 * Runs the upgrade screen: a three-page pager of features, subscription plans and a rewarded-video
 * offer, backed by the Play Billing client and by Unity and AdMob rewarded ads. Once the billing
 * client connects, queryAvailableItems fetches the three subscription SKUs into mAvailableItems
 * and then calls queryPurchases, which rebuilds mActiveSubscriptions, redraws both plan lists and
 * sets the account type. A purchase starts in launchPurchaseFlow, and its result arrives in
 * onPurchasesUpdated, which runs the same purchase query again. The offers page chooses between
 * Unity and AdMob rewarded ads from the user's country, taken from the network or an IP lookup,
 * and from the time of the last watched ad. A finished Unity ad or an earned AdMob reward records
 * the watch time and switches the account type to VIDEO.
 */
package photo.pdf.maker.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.github.ybq.android.spinkit.Style
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.tabs.TabLayout
import com.unity3d.ads.IUnityAdsListener
import com.unity3d.ads.UnityAds

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

import org.json.JSONObject

import photo.pdf.maker.BaseActivity
import photo.pdf.maker.Constants
import photo.pdf.maker.FixHeightGlobalLayoutListener
import photo.pdf.maker.R
import photo.pdf.maker.Utils
import photo.pdf.maker.extensions.getConfig
import photo.pdf.maker.extensions.log

class SubscriptionActivity : BaseActivity(), PurchasesUpdatedListener {

    /**
     * Lower-case two-letter country codes matched by isHighecpmCountry with an exact,
     * case-sensitive contains, so userCountry must be stored lower-case; tryIpApi lower-cases the
     * code it receives before storing it.
     */
    private val HIGH_ECPM_COUNTRIES = arrayListOf(
            "us", "au", "jp", "ca", "nz", "be", "fr", "ch", "fi", "be", "at", "gb",
            "za", "de", "sg", "hk", "ie", "se", "dk", "kr", "no"
    )


    /**
     * Subscription ids requested from Play by queryAvailableItems and matched against purchased
     * SKUs in queryPurchases; they are vars, so any change must happen before queryAvailableItems
     * runs.
     */
    companion object {
        var SKU_STUDENT = "student"
        var SKU_PRO_MONTHLY = "pro_monthly"
        var SKU_PRO_ANNUALLY = "pro_annually"
    }

    lateinit var mPagerAdapter: MyPagerAdapter
    /**
     * Filled in init; its size is the adapter's page count and its order must match the positions
     * 0, 1 and 2 that instantiateItem maps to the features, subscription and offers views.
     */
    var TAB_TITLES = ArrayList<String>()

    /**
     * Used by manageSub: the first %s receives the SKU and the second receives the package name.
     */
    var deepLink = "https://play.google.com/store/account/subscriptions?sku=%s&package=%s"

    private var mBillingClient: BillingClient? = null
    /**
     * Holds every purchase from the last queryPurchases, in any purchase state; it is cleared and
     * refilled on each query.
     */
    var mActiveSubscriptions = ArrayList<Purchase>()
    /**
     * Assigned only in the SKU details response; showAvailableItems and getSkuItem read it, so
     * calling them before that response throws UninitializedPropertyAccessException.
     */
    lateinit var mAvailableItems: List<SkuDetails>

    var mProMonthly: SkuDetails? = null
    var mProAnnual: SkuDetails? = null
    var mStudent: SkuDetails? = null
    /**
     * Set by onPurchasesUpdated and reset at the start of each queryPurchases callback; while it
     * is true, launchPurchaseFlow shows a duplicate-purchase alert and does not start a flow.
     */
    var mPurchaseDone = false

    /**
     * Each page is inflated once in init and reused by the adapter, so its views and listeners
     * persist while the user swipes between pages.
     */
    lateinit var mSubscribeView: View
    lateinit var mFeaturesView: View
    lateinit var mOffersView: View

    /**
     * Added to UnityAds in initUnityAdListenerCustom and removed in onDestroy, which relies on
     * init having assigned it.
     */
    lateinit var mUnityAdsListenerCustom: IUnityAdsListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_features_upgrade)

        init()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_subscriptions, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.reload_subscription -> {
                // Reloading reruns the whole SKU-then-purchase chain; the readiness check matters
                // because queryAvailableItems calls mBillingClient!! without checking the
                // connection.
                if (mBillingClient != null && mBillingClient!!.isReady) {
                    showProgress()
                    queryAvailableItems()
                } else {
                    showError(R.string.try_later)
                }
            }
            R.id.my_subscriptions -> {
                val uri = Uri.parse("https://play.google.com/store/account/subscriptions")
                openLink(uri)
            }
        }
        // The reload and subscription-management items also fall through to the superclass result
        // instead of returning true.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Removes the listener before teardown so UnityAds no longer calls markAdWatchTime on this
        // activity.
        UnityAds.removeListener(mUnityAdsListenerCustom)
        super.onDestroy()
    }

    fun init() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Registers the listener before any ad can be shown from this screen, so a finished Unity
        // ad is always recorded.
        initUnityAdListenerCustom()

        TAB_TITLES.add(getString(R.string.features))
        TAB_TITLES.add(getString(R.string.subscription))
        TAB_TITLES.add(getString(R.string.offers))

        // This progress dialog is dismissed by dismissProgress after queryPurchases has redrawn
        // the plan lists.
        showProgress(Style.DOUBLE_BOUNCE, getString(R.string.validating_purchase))

        // The views are inflated without a parent; instantiateItem supplies their MATCH_PARENT
        // size when it adds them to the pager.
        mSubscribeView = layoutInflater.inflate(R.layout.subscription_view, null);
        mFeaturesView = layoutInflater.inflate(R.layout.feature_list, null);
        mOffersView = layoutInflater.inflate(R.layout.offers_check, null);

        mOffersView.findViewById<Button>(R.id.check_offer).setOnClickListener {
            checkForOffers()
        }

        mPagerAdapter = MyPagerAdapter()

        // TabLayout takes its labels from the adapter's getPageTitle, which reads TAB_TITLES.
        this.findViewById<TabLayout>(R.id.tabs).setupWithViewPager(findViewById<ViewPager>(R.id.view_pager))

        findViewById<ViewPager>(R.id.view_pager).adapter = mPagerAdapter
        findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // The features page's bottom buttons fade in only on page 0 and are hidden on the
            // other two pages.
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    mFeaturesView.findViewById<RelativeLayout>(R.id.bottom_buttons).animate().alpha(1f)
                    mFeaturesView.findViewById<RelativeLayout>(R.id.bottom_buttons).visibility = View.VISIBLE
                } else {
                    mFeaturesView.findViewById<RelativeLayout>(R.id.bottom_buttons).animate().alpha(0f)
                    mFeaturesView.findViewById<RelativeLayout>(R.id.bottom_buttons).visibility = View.INVISIBLE
                }
            }
        })

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Setting this activity as listener routes every purchase result to onPurchasesUpdated;
        // the billing library requires enablePendingPurchases before build.
        mBillingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build()
        if (mBillingClient != null) {
            mBillingClient!!.startConnection(object : BillingClientStateListener {
                // Only an OK setup starts the SKU query; any other response code is just logged,
                // and the reload menu item then shows try_later while the client is not ready.
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    Utils.log("onBillingSetupFinished " + billingResult.responseCode)
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        showProgress()
                        queryAvailableItems()
                    }
                }

                override fun onBillingServiceDisconnected() {
                    Utils.log("onBillingServiceDisconnected")
                }

            })
        }

        // Moves the pager to page 1, the subscription view.
        mFeaturesView.findViewById<Button>(R.id.check_pricing).setOnClickListener {
            findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        }

        mSubscribeView.findViewById<TextView>(R.id.c_title).paintFlags = mSubscribeView.findViewById<TextView>(R.id.c_title).paintFlags or Paint.UNDERLINE_TEXT_FLAG;
        mSubscribeView.findViewById<TextView>(R.id.other_options).paintFlags = mSubscribeView.findViewById<TextView>(R.id.other_options).paintFlags or Paint.UNDERLINE_TEXT_FLAG;


        findViewById<ViewPager>(R.id.view_pager).viewTreeObserver.addOnGlobalLayoutListener(
                FixHeightGlobalLayoutListener(this, findViewById(R.id.view_pager)))

        // Fills the offers page from the stored rewardedWatch time before the user opens that
        // page.
        updateWatchTime()
    }

    /**
     * Registers a new FixHeightGlobalLayoutListener for the view pager before the superclass
     * handles the change, as init does for the first layout.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        findViewById<ViewPager>(R.id.view_pager).viewTreeObserver.addOnGlobalLayoutListener(
                FixHeightGlobalLayoutListener(this, findViewById(R.id.view_pager)))
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Order of checks: an active video reward only shows a message; a ready Unity ad is offered at
     * once; otherwise the country is resolved from the config, then the network, then an IP
     * lookup, before decideOnOffer runs.
     */
    fun checkForOffers() {
        Utils.log("Rewarded Adready - " + UnityAds.isReady(Constants.UNITY_PLACEMENT_REWARDED))
        Utils.log("Inter Adready - " + UnityAds.isReady(Constants.UNITY_PLACEMENT_INTERSTITIAL))

        if (mAccountType == AccountType.VIDEO) {
            showError(getString(R.string.reward_active))
            return
        }

        if (UnityAds.isReady(Constants.UNITY_PLACEMENT_REWARDED)) {
            sayVideoAvailable()
        } else {

            // networkCountryIso can be empty, for example without a SIM or network, and in that
            // case the second check falls back to tryIpApi.
            if (TextUtils.isEmpty(getConfig(this).userCountry)) {
                // try the network country code before asking the IP lookup service
                val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                getConfig(this).userCountry = tm.networkCountryIso
            }

            if (TextUtils.isEmpty(getConfig(this).userCountry)) {
                // Asynchronous; tryIpApi calls decideOnOffer from both its success and its error
                // callback, so the flow continues either way.
                tryIpApi()
            } else {
                decideOnOffer()
            }
        }
    }

    /**
     * High-eCPM countries always get an AdMob offer; other countries get one only when more than
     * four days have passed since rewardedWatch. Example: a watch three days ago gives a diff of
     * about 259,200,000 ms, which is below 345,600,000, so the "no offer" dialog shows. A
     * rewardedWatch of 0 gives a huge diff, so the offer is allowed.
     */
    fun decideOnOffer() {
        if (isHighecpmCountry()) {
            // A true result means an ad is already loaded. A false result means a load has
            // started, and its callback shows the offer or the "no offer" dialog later, so nothing
            // is shown here.
            if (downloadAdmobRewardedVideo()) {
                sayVideoAvailable()
            }
        } else {
            val diff = System.currentTimeMillis() - getConfig(this).rewardedWatch
            if (diff > 4 * 24 * 60 * 60 * 1000L) {
                if (downloadAdmobRewardedVideo())
                    sayVideoAvailable()
            } else {
                sayVideoUnAvailable()
            }
        }
    }

    fun isHighecpmCountry(): Boolean {
        val country = getConfig(this).userCountry
        val contains = HIGH_ECPM_COUNTRIES.contains(country)
        Utils.log("High ecpm : " + contains);
        return contains
    }

    /**
     * The watch button checks Unity readiness when tapped, not when the dialog opens, and falls
     * back to the AdMob rewarded ad.
     */
    fun sayVideoAvailable() {
        showError(
                getString(R.string.offer_title),
                getString(R.string.offer_message),
                getString(R.string.watch_now),
                DialogInterface.OnClickListener() { p0, p1 ->
                    if (UnityAds.isReady(Constants.UNITY_PLACEMENT_REWARDED)) {
                        UnityAds.show(this@SubscriptionActivity, Constants.UNITY_PLACEMENT_REWARDED)
                    } else {
                        displayRewardedAd()
                    }
                },
                getString(R.string.cancel),
                null);
    }

    fun sayVideoUnAvailable() {
        showError(
                getString(R.string.no_offer_title),
                getString(R.string.no_offer_message),
                getString(R.string.ok), null, null, null
        )
    }

    /**
     * Only the finish callback affects state; the ready, start and error callbacks just log.
     */
    fun initUnityAdListenerCustom() {
        mUnityAdsListenerCustom = object : IUnityAdsListener {
            override fun onUnityAdsReady(placementId: String?) {
                Utils.log("onUnityAdsReady $placementId")
            }

            override fun onUnityAdsStart(placementId: String?) {
                Utils.log("onUnityAdsStart $placementId")
            }

            // Every FinishState value leads to markAdWatchTime.
            override fun onUnityAdsFinish(placementId: String?, result: UnityAds.FinishState?) {
                markAdWatchTime()
            }


            override fun onUnityAdsError(error: UnityAds.UnityAdsError?, message: String?) {
                Utils.log("onUnityAdsError $message")
            }
        }

        UnityAds.addListener(mUnityAdsListenerCustom)
    }

    /**
     * A rewardedWatch of 0 means no ad has been watched, so the date label is hidden. Otherwise
     * the label shows that time as 12-hour clock with an AM/PM marker followed by day-month-year,
     * and isRewardedVideoEligible picks the active or expired duration text.
     */
    fun updateWatchTime() {
        if (getConfig(this).rewardedWatch != 0L) {

            val calendar = Calendar.getInstance();
            calendar.timeInMillis = getConfig(this).rewardedWatch

            var isActive = isRewardedVideoEligible();

            val sdf = SimpleDateFormat("hh:mm a dd-MM-yyyy");

            if (isActive) {
                mOffersView.findViewById<TextView>(R.id.offer_unlock_date).text =
                        String.format(getString(R.string.offer_unlock_date), sdf.format(calendar.time));
                mOffersView.findViewById<TextView>(R.id.offer_duration).setText(R.string.offer_active);

            } else {
                mOffersView.findViewById<TextView>(R.id.offer_unlock_date).text =
                        String.format(getString(R.string.offer_unlock_date), sdf.format(calendar.time));

                mOffersView.findViewById<TextView>(R.id.offer_duration).setText(R.string.offer_expired);
            }
        } else {
            mOffersView.findViewById<TextView>(R.id.offer_unlock_date).visibility = View.INVISIBLE
        }
    }

    /**
     * Returns true only when an AdMob rewarded ad is already loaded. Otherwise it shows a wait
     * dialog, starts a load and returns false, and the load callbacks dismiss that dialog and open
     * the matching offer dialog.
     */
    fun downloadAdmobRewardedVideo(): Boolean {
        // The !! on isLoaded is reached only after mRewardedAd has been checked as non-null.
        if (mIPApplication?.mRewardedAd != null && mIPApplication?.mRewardedAd?.isLoaded!!) {
            return true;
        }

        showProgress(Style.DOUBLE_BOUNCE, getString(R.string.please_wait))

        mIPApplication?.loadRewardedAd(object : RewardedAdLoadCallback() {
            override fun onRewardedAdFailedToLoad(p0: LoadAdError?) {
                dismissCustomProgress()
                sayVideoUnAvailable()
                super.onRewardedAdFailedToLoad(p0)
            }

            override fun onRewardedAdLoaded() {
                dismissCustomProgress()
                // The load can finish after the user has left the screen, so the offer dialog is
                // not shown on a destroyed activity.
                if (!isDestroyed)
                    sayVideoAvailable()

                super.onRewardedAdLoaded()
            }
        })

        return false
    }

    /**
     * If mRewardedAd is null, the safe call skips show and nothing happens.
     */
    fun displayRewardedAd() {
        mIPApplication?.mRewardedAd?.show(this, object : RewardedAdCallback() {
            override fun onUserEarnedReward(item: RewardItem) {
                Utils.log("onUserEarnedReward - >Type : " + item.type + " Type : " + item.amount)
                markAdWatchTime()
            }
        })
    }

    /**
     * Stores the watch time before switching the account type and logging REWARD_UNLOCK, so
     * updateWatchTime reads the new value. The UI refresh is posted with runOnUiThread because
     * this method is called from Unity and AdMob callbacks.
     */
    fun markAdWatchTime() {
        getConfig(this).rewardedWatch = System.currentTimeMillis()
        mAccountType = AccountType.VIDEO
        logEvent("REWARD_UNLOCK");
        Toast.makeText(
                this@SubscriptionActivity,
                getString(R.string.reward_unlocked), Toast.LENGTH_SHORT
        ).show()
        runOnUiThread {
            updateWatchTime()
        }
    }

    /**
     * Rebuilds the purchase state from Play: each returned purchase goes into
     * mActiveSubscriptions, but only PURCHASED ones count toward the account type.
     */
    fun queryPurchases() {
        log(this, "Querying active subscriptions...")
        if (mBillingClient != null) {
            mBillingClient!!.queryPurchasesAsync(BillingClient.SkuType.SUBS
            ) { result, list ->
                mActiveSubscriptions.clear()

                val skusPurchased = ArrayList<String>()
                // Resetting here lets launchPurchaseFlow run again once the purchase list has been
                // reloaded.
                mPurchaseDone = false

                Utils.log("history size : " + list.size)
                for (purchase in list) {
                    Utils.log("purchase state  : " + purchase.purchaseToken)
                    val calendar = Calendar.getInstance()
                    calendar.setTimeInMillis(purchase.purchaseTime);
                    val jsonObject = JSONObject(purchase.originalJson)
                    mActiveSubscriptions.add(purchase)
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        skusPurchased.addAll(purchase.skus)
                    }
                }
                log(this, "ActiveSubscriptions : " + mActiveSubscriptions.size)

                // The view updates are posted to the main thread, whichever thread delivers the
                // billing callback.
                runOnUiThread {
                    showActiveSubscriptionDetails()
                    showAvailableItems()
                    dismissProgress()
                }

                // Priority is annual, then monthly, then student. Example: owning both pro_monthly
                // and student gives activeSubscription pro_monthly and type PRO. Owning none
                // clears activeSubscription to an empty string and picks VIDEO or BASIC from
                // isRewardedVideoEligible.
                if (skusPurchased.contains(SKU_PRO_ANNUALLY)) {
                    getConfig(this).activeSubscription = SKU_PRO_ANNUALLY
                    mAccountType = AccountType.PRO
                } else if (skusPurchased.contains(SKU_PRO_MONTHLY)) {
                    getConfig(this).activeSubscription = SKU_PRO_MONTHLY
                    mAccountType = AccountType.PRO
                } else if (skusPurchased.contains(SKU_STUDENT)) {
                    getConfig(this).activeSubscription = SKU_STUDENT
                    mAccountType = AccountType.STUDENT
                } else {
                    getConfig(this).activeSubscription = ""
                    if (isRewardedVideoEligible()) {
                        mAccountType = AccountType.VIDEO
                    } else {
                        mAccountType = AccountType.BASIC
                    }
                }
            }
        }
    }

    /**
     * The holder is cleared first so repeated queries do not stack duplicate rows. A row is added
     * only for purchases whose productId also appears in mAvailableItems, because the title,
     * description, period and price come from that SkuDetails.
     */
    fun showActiveSubscriptionDetails() {
        log(this, "showActiveSubscriptionDetails... " + mActiveSubscriptions.size)
        mSubscribeView.findViewById<LinearLayout>(R.id.subs_holder).removeAllViews()

        if (mActiveSubscriptions.size > 0) {

            mSubscribeView.findViewById<TextView>(R.id.none).visibility = View.GONE

            for (purchase in mActiveSubscriptions) {
                val originalJson = purchase.originalJson
                val jsonObject = JSONObject(originalJson)
                log(this, "active - " + jsonObject.toString())
                // JSONObject.getString throws JSONException when the key is absent, which would
                // stop the loop.
                val productId = jsonObject.getString("productId");
                log(this, "productId " + productId)
                val item = getSkuItem(productId);
                // show details
                if (item != null) {
                    val layout = layoutInflater.inflate(R.layout.subscription_item, null)
                    mSubscribeView.findViewById<LinearLayout>(R.id.subs_holder).addView(layout)

                    layout.findViewById<TextView>(R.id.title).text = item.title
                    layout.findViewById<TextView>(R.id.current_subscription_subtitle).text = item.description

                    val calendar = Calendar.getInstance()
                    // purchaseTime is epoch milliseconds and is shown as day:month-name:year.
                    calendar.timeInMillis = jsonObject.getLong("purchaseTime")

                    if (jsonObject.getBoolean("autoRenewing")) {
                        layout.findViewById<TextView>(R.id.auto_renew_status).text = String.format(
                                getString(R.string.auto_renew), getString(R.string.auto_renew_enabled)
                        )
                    } else {
                        layout.findViewById<TextView>(R.id.auto_renew_status).text = String.format(
                                getString(R.string.auto_renew), getString(R.string.auto_renew_disabled)
                        )
                    }

                    layout.findViewById<TextView>(R.id.subscription_dates).text = String.format(
                            getString(R.string.subscription_dates),
                            SimpleDateFormat("dd:MMM:yyyy").format(calendar.time)
                    )

                    // Periods use ISO 8601 durations: P1Y means one year and P1M one month, and
                    // any other period string keeps the yearly label.
                    var subscriptionType = getString(R.string.subcription_yearly)
                    if ("P1Y" == item.subscriptionPeriod) {
                        subscriptionType = getString(R.string.subcription_yearly)
                    } else if ("P1M" == item.subscriptionPeriod) {
                        subscriptionType = getString(R.string.subcription_monthly)
                    }
                    var info = String.format(getString(R.string.subcription_info), subscriptionType, item.price)

                    layout.findViewById<TextView>(R.id.price_info).text = info

                    // Manage opens the Play subscription page for this SKU through manageSub, and
                    // subscribe restarts the purchase flow for the same item.
                    layout.findViewById<Button>(R.id.manage).setOnClickListener {
                        manageSub(productId);
                    }

                    layout.findViewById<Button>(R.id.subscribe).setOnClickListener {
                        launchPurchaseFlow(item);
                    }


                } else {
                    log(this, "details not found for " + productId)
                }
            }
        } else {
            mSubscribeView.findViewById<TextView>(R.id.none).visibility = View.VISIBLE
        }
    }

    /**
     * Lists only SKUs that no purchase in mActiveSubscriptions contains. Example: a user holding
     * pro_monthly sees rows for student and pro_annually only.
     */
    fun showAvailableItems() {
        mSubscribeView.findViewById<LinearLayout>(R.id.available_subscriptions).removeAllViews()
        mSubscribeView.findViewById<ProgressBar>(R.id.loading_indicator).visibility = View.GONE

        for (i in mAvailableItems) {
            Utils.log("item : " + i.title
                    + " price : " + i.price
                    + " subscription Period " + i.subscriptionPeriod
                    + " type : " + i.type
            )

            val sku = i.sku

            if (!isSkuActive(sku)) {

                var subscriptionType = getString(R.string.subcription_yearly)
                if ("P1Y" == i.subscriptionPeriod) {
                    subscriptionType = getString(R.string.subcription_yearly)
                } else if ("P1M" == i.subscriptionPeriod) {
                    subscriptionType = getString(R.string.subcription_monthly)
                }

                val subs_info = String.format(getString(R.string.subcription_info), subscriptionType, i.price)

                val layout = layoutInflater.inflate(R.layout.subscription_item, null)

                // Reuses the active-subscription row layout but hides the renewal status, dates
                // and manage button and shows only the subscribe button.
                layout.findViewById<TextView>(R.id.auto_renew_status).visibility = View.GONE
                layout.findViewById<Button>(R.id.manage).visibility = View.GONE
                layout.findViewById<TextView>(R.id.subscription_dates).visibility = View.GONE
                layout.findViewById<Button>(R.id.subscribe).visibility = View.VISIBLE
                layout.findViewById<TextView>(R.id.price_info).text = subs_info

                layout.findViewById<Button>(R.id.subscribe).setOnClickListener {
                    launchPurchaseFlow(i)
                }

                layout.findViewById<TextView>(R.id.title).text = i.title
                mSubscribeView.findViewById<LinearLayout>(R.id.available_subscriptions).addView(layout)
            }
        }
    }

    /**
     * The wrapper lets billing callbacks call it from any thread.
     */
    fun showProgress() {
        runOnUiThread {
            showProgress(Style.DOUBLE_BOUNCE, getString(R.string.validating_purchase))
        }
    }

    fun dismissProgress() {
        runOnUiThread {
            dismissCustomProgress()
        }
    }

    /**
     * Linear scan that returns the first SkuDetails whose sku equals productId, or null when none
     * does.
     */
    fun getSkuItem(productId: String): SkuDetails? {
        var item: SkuDetails? = null

        for (i in mAvailableItems) {
            if (TextUtils.equals(i.sku, productId)) {
                item = i;
                break
            }
        }

        return item;
    }

    /**
     * Requests details for all three SKUs as subscriptions; the response feeds mAvailableItems and
     * then calls queryPurchases.
     */
    fun queryAvailableItems() {

        val skuList = ArrayList<String>()
        val params = SkuDetailsParams.newBuilder()
        skuList.add(SKU_STUDENT)
        skuList.add(SKU_PRO_MONTHLY)
        skuList.add(SKU_PRO_ANNUALLY)

        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)

        mBillingClient!!.querySkuDetailsAsync(
                params.build(),
                object : SkuDetailsResponseListener {
                    override fun onSkuDetailsResponse(
                            billingResult: BillingResult,
                            skuDetailsList: MutableList<SkuDetails>?
                    ) {
                        Utils.log("onSkuDetailsResponse")
                        // A null list ends the chain here, so mAvailableItems and the plan views
                        // keep their earlier state.
                        if (skuDetailsList != null) {
                            Utils.log("total sku count : " + skuDetailsList.size)
                            mAvailableItems = skuDetailsList;
                            queryPurchases()
                        }
                    }
                }
        )
    }

    /**
     * With no existing subscription this is a plain purchase. Otherwise the token of the first
     * entry in mActiveSubscriptions is passed as the subscription being replaced, with
     * IMMEDIATE_AND_CHARGE_FULL_PRICE, so Play switches plans at once and charges the new plan's
     * full price.
     */
    fun launchPurchaseFlow(skuDetails: SkuDetails) {
        if (mPurchaseDone) {
            showError(R.string.duplicate_purchase_alert)
            return
        }

        var builder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
        if (mActiveSubscriptions.size > 0) {
            val purchase = mActiveSubscriptions[0];
            val subscriptionUpdateParams =
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldSkuPurchaseToken(purchase.purchaseToken)
                            .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_FULL_PRICE)

            // The builder is rebuilt from scratch with the same SkuDetails plus the update params,
            // replacing the plain builder made above.
            builder = BillingFlowParams.newBuilder().
                    setSkuDetails(skuDetails).
                    setSubscriptionUpdateParams(
                            subscriptionUpdateParams.build())

            log(this, "adding subscription update params")
        } else {
            log(this, "no subscription update params")
        }

        mBillingClient!!.launchBillingFlow(this, builder.build())
    }

    /**
     * Only an OK result with a non-null list is handled; cancelled or failed purchases are
     * ignored. Each purchased item starts its own queryPurchases call.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            mPurchaseDone = true
            for (item in purchases) {
                Utils.log("purchased : " + item.skus)
                showProgress()
                queryPurchases()
                // the acknowledgement state is read but not acted on here
                item.isAcknowledged
            }
        }
    }

    /**
     * True as soon as any stored purchase lists this SKU, whatever that purchase's state.
     */
    fun isSkuActive(sku: String): Boolean {
        var active = false
        for (p in mActiveSubscriptions) {
            for (s in p.skus) {
                if (TextUtils.equals(s, sku)) {
                    active = true
                    break
                }
            }

            if (active) {
                return true
            }
        }
        return active;
    }

    /**
     * Acknowledges only PURCHASED, not-yet-acknowledged purchases. The response handler queries
     * purchases again whatever the result code, so the views reflect the new state.
     */
    fun acknowledgePurchase(purchase: Purchase) {
        log(this, "Trying to acknowledge Purchase json" + purchase.originalJson)

        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
            val params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
            mBillingClient!!.acknowledgePurchase(
                    params,
                    object : AcknowledgePurchaseResponseListener {
                        override fun onAcknowledgePurchaseResponse(
                                billingResult: BillingResult
                        ) {
                            Utils.log("Ack result : " + billingResult.responseCode)
                            queryPurchases()
                        }
                    }
            )
        }
    }

    /**
     * Example: sku pro_monthly fills the first %s and this app's package name fills the second.
     */
    fun manageSub(sku: String) {
        val url = String.format(deepLink, sku, packageName)
        val uri = Uri.parse(url)
        openLink(uri)
    }

    /**
     * ActivityNotFoundException is thrown when no installed app handles ACTION_VIEW for the URI;
     * it becomes a toast instead of a crash.
     */
    fun openLink(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                    this,
                    "No application can handle this request. Please install a web browser or check your URL.",
                    Toast.LENGTH_LONG
            ).show()
            e.printStackTrace()
        }
    }

    /**
     * Serves the three prebuilt views by position instead of creating pages; the views outlive
     * removal from the container and are added back as the pager needs them.
     */
    inner class MyPagerAdapter : PagerAdapter() {

        override fun getCount(): Int {
            return TAB_TITLES.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return view == obj
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = if (position == 0) {
                mFeaturesView
            } else if (position == 1) {
                mSubscribeView
            } else {
                mOffersView
            }
            // Adding the view is required here; PagerAdapter does not attach the returned object
            // itself.
            container.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            return view;
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // Removes the view but keeps the field reference, so instantiateItem can attach the
            // same instance again.
            container.removeView(`object` as View)
        }

        // Returns the page title for the top indicator
        override fun getPageTitle(position: Int): CharSequence? {
            // Indexes TAB_TITLES directly, so the position must be less than its size, which
            // getCount guarantees.
            return TAB_TITLES[position]
        }
    }

    /**
     * Uses a new Volley queue for this one request and stops it in both callbacks. On success the
     * country_code field is lower-cased and stored; parse errors are ignored. decideOnOffer runs
     * in every case, and an empty country fails isHighecpmCountry, so the four-day rule then
     * applies.
     */
    fun tryIpApi() {
        val queue = Volley.newRequestQueue(this)
        val stringRequest = object : StringRequest(Request.Method.GET, "https://ipapi.co/json/",
                Response.Listener<String> { response ->
                    queue.stop()

                    try {
                        val obj = JSONObject(response)
                        getConfig(this@SubscriptionActivity).userCountry = obj.getString("country_code").toLowerCase()
                        Utils.log("ipapi success response : $response \nCountry code " + getConfig(this@SubscriptionActivity).userCountry)
                    } catch (e: Exception) {
                    }

                    decideOnOffer()
                }, Response.ErrorListener { error ->
            queue.stop()
            decideOnOffer()
            Utils.log("ipapi error response : ${error.networkResponse?.statusCode}")
        }) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val params: MutableMap<String, String> =
                        HashMap()
                // Sends a fixed User-Agent header in place of Volley's default.
                params["User-Agent"] = "PostmanRuntime/7.26.8"
                return params
            }
        }
        // Add the request to the RequestQueue.
        queue.add(stringRequest)
    }
}
