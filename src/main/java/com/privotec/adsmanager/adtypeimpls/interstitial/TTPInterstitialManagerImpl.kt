/*
 * Keeps at most one interstitial ad loading or loaded at a time, and loads a fresh one after each
 * dismissal, each failed load, and each return of network connectivity. startCaching needs a
 * non-empty key set beforehand. When an Amazon slot id is configured, it first requests an Amazon
 * bid and stores the response or error as extras for every ad built afterwards. Only then does it
 * open the readyToCache gate. cacheNextAd builds either a waterfall ad or a single-key ad, failed
 * loads are retried through a Timer with exponential backoff, and a connectivity listener cuts
 * that wait short when the device comes back online.
 */
package com.privotec.adsmanager.adtypeimpls.interstitial

import android.util.Log
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.privotec.adsmanager.adtypeimpls.amazonAds.TTPAmazonFullScreenAdLoader
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager
import com.privotec.ttplugins.ttpcore.common.TTPConsentData
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialManager
import java.util.Timer
import java.util.TimerTask
import kotlin.math.pow
import org.json.JSONObject

class TTPInterstitialManagerImpl(private val serviceMap: TTPServiceManager.ServiceMap,
                                 private val interstitialListener: TTPInterstitialAdListener): TTPInterstitialManager {

    companion object {
        private const val TAG = "TTPInterstitialManagerImpl"
        private const val AMAZON_INTERSTITIAL_SLOT_ID_KEY = "amazonInterstitialSlotId"
    }

    /**
     * Pending backoff retry; it is cancelled before each new schedule, so at most one retry is
     * waiting.
     */
    private var cachingTimer: Timer? = null
    /**
     * Count of consecutive failed loads, used as the backoff exponent; it is reset to 0 when a
     * load succeeds.
     */
    private var cachingRetryAttempt: Int = 0
    /**
     * Non-null from the moment a load starts until that load fails or the shown ad is dismissed,
     * which is what blocks a second concurrent load.
     */
    private var interstitialAd: TTPBaseInterstitialAd? = null
    private var key: String = ""
    private var waterfall: List<String> = emptyList()
    /**
     * Amazon bid response or AdError, set once the Amazon request completes and passed unchanged
     * to every ad created afterwards.
     */
    private var amazonExtras: Pair<String, Any>? = null
    private val privacySettings: PrivacySettings?
    private val appInfo: TTPAppInfo
    private var globalConfig: JSONObject? =
        (serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration).getConfiguration(
            "global"
        )
    private var additionalConfig: JSONObject =
        (serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration).getConfiguration(
            "additionalConfig"
        )
    /**
     * Stays false until startCaching runs with a key, so connectivity events or retries before
     * that point do nothing.
     */
    private var readyToCache = false
    private var connected: Boolean

    init {
        privacySettings = serviceMap.getService(PrivacySettings::class.java) as PrivacySettings?
        appInfo = serviceMap.getService(TTPAppInfo::class.java) as TTPAppInfo

        val connectivityManager = serviceMap.getService(TTPConnectivityManager::class.java) as TTPConnectivityManager
        connected = connectivityManager.isConnectedToTheInternet()
        // Only a disconnected-to-connected transition triggers a reload; connected is updated
        // after the check, so the comparison uses the previous state.
        connectivityManager.addListener { connStatus ->
            if (connStatus && !connected) { // went from disconnected to connected
                Log.d(TAG, "reachabilityChangedRV connectedStatus=$connStatus connected=$connected")
                // Drops any waiting backoff so the load happens now instead of after a delay of up
                // to 64 seconds.
                cancelCachingTimer()
                cacheNextAd()
            }
            connected = connStatus
        }
    }

    override fun startCaching() {
        Log.d(TAG, "startCaching: ")
        // The empty-string default applies when the config lacks the slot id, and it skips the
        // Amazon step.
        val amazonSlotId = additionalConfig.optString(AMAZON_INTERSTITIAL_SLOT_ID_KEY, "")
        if (key.isNotEmpty()) {
            if(amazonSlotId.isNotEmpty()) {
                loadAmazonAd(amazonSlotId)
            } else{
                Log.d(TAG, "loadAmazonAd:: amazonSlotId is empty")
                readyToCache = true
                cacheNextAd()
            }
        } else{
            Log.d(TAG, "interstitial will not start caching,the key is empty")
        }
    }

    override fun getKey(): String {
        return this.key
    }

    override fun getShownInterstitial(): TTPAd? {
        return interstitialAd
    }

    override fun isLoaded(): Boolean {
        return interstitialAd?.isLoaded() ?: false
    }

    override fun setKey(key: String) {
        Log.d(TAG, "setKey: key=$key")
        this.key = key
    }

    override fun setWaterfall(waterfall: List<String>) {
        this.waterfall = waterfall
    }

    override fun show() {
        interstitialAd?.show {
            handleDismissAd()
        }
    }

    private fun cacheNextAd() {
        Log.d(TAG, "cacheNextAd: ")
        if (!readyToCache) {
            Log.d(TAG, "cacheNextAd: not ready to cache yet")
            return
        }

        if (interstitialAd != null) {
            Log.d(TAG, "cacheNextAd: interstitialAd already cached or caching")
            return
        }

        interstitialAd =  createInterstitialAd()
        // On success the backoff resets; on failure the ad is cleared so the scheduled retry is
        // not stopped by the null guard above.
        interstitialAd?.loadAd() { loaded ->
            if (loaded) {
                cachingRetryAttempt = 0
            } else {
                // drop the failed ad so the delayed retry can create a new one
                interstitialAd = null
                cacheNextAdWithDelay()
            }
        }
    }

    private fun cacheNextAdWithDelay() {
        // Delay in seconds is 2 to the power of the attempt count capped at 6, so the first
        // failure waits 2 s, the second 4 s, and the sixth and later 64 s.
        val retryDelay = 2.0.pow((++cachingRetryAttempt).coerceAtMost(6)).toLong()
        cancelCachingTimer()

        // The TimerTask runs on the Timer's own background thread, so the retried cacheNextAd is
        // not called on the thread that scheduled it.
        cachingTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    cacheNextAd()
                }
            }, 1000 * retryDelay)
        }
    }

    private fun cancelCachingTimer() {
        cachingTimer?.let {
            it.cancel()
            it.purge()
        }
        cachingTimer = null
    }

    private fun createInterstitialAd(): TTPBaseInterstitialAd {
        // The waterfall is copied so later setWaterfall calls do not alter an ad already built; an
        // empty waterfall falls back to the single key.
        return if (waterfall.isNotEmpty()){
            Log.d(TAG, "createInterstitialAd::interstitialWaterfall count=${waterfall.size}")
            TTPWaterfallInterstitialAdImpl(serviceMap, ArrayList(waterfall), interstitialListener, amazonExtras)
        } else {
            Log.d(TAG, "createInterstitialAd::key=$key")
            TTPInterstitialAdImpl(serviceMap, key, interstitialListener, amazonExtras)
        }
    }

    /**
     * Runs from the show callback after the ad is dismissed, freeing the slot and loading the
     * replacement.
     */
    private fun handleDismissAd() {
        interstitialAd = null
        cacheNextAd()
    }

    private fun loadAmazonAd(amazonKey: String) {
        Log.d(TAG, "loadAmazonAd::amazonKey=$amazonKey")
        val amazonFullScreenAdLoader = TTPAmazonFullScreenAdLoader(
            appInfo.activity.applicationContext,
            amazonKey,
            globalConfig,
            getConsentData()
        )
        // Both outcomes go on to caching; a failed Amazon request only changes what is stored in
        // amazonExtras.
        amazonFullScreenAdLoader.loadAd(object : DTBAdCallback {
            override fun onFailure(adError: AdError) {
                Log.d(TAG, "loadAmazonAd::onFailure:error=$adError")
                amazonExtras = Pair("amazon_ad_response", adError)
                readyToCache = true
                cacheNextAd()
            }

            override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                Log.d(TAG, "loadAmazonAd::onSuccess")
                amazonExtras = Pair("amazon_ad_response", dtbAdResponse)
                readyToCache = true
                cacheNextAd()
            }
        })
    }

    private fun getConsentData(): TTPConsentData {
        // Without privacy settings, the consent data is built from an empty map.
        val privacyMap: HashMap<String, Any> = privacySettings?.getPrivacyMap() ?: HashMap()
        return TTPConsentData(privacyMap)
    }

}
