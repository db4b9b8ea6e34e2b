package com.privotec.adsmanager.adtypeimpls.interstitial

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener

/**
 * One MAX interstitial: loads by ad unit id with the Amazon bid as a local extra, reports to the
 * listener, runs the loading callback once the load ends, and calls back when a shown ad is
 * dismissed.
 */
abstract class TTPBaseInterstitialAd(
    serviceMap: TTPServiceManager.ServiceMap,
    protected val interstitialListener: TTPInterstitialAdListener,
    private val amazonExtras: Pair<String, Any>?
) : TTPAd, MaxAdListener, MaxAdRevenueListener {
    companion object {
        private const val TAG = "TTPBaseInterstitialAd"
    }

    private val appInfo = serviceMap.getService(TTPAppInfo::class.java) as TTPAppInfo
    private var maxInterstitialAd: MaxInterstitialAd? = null
    private var loadedAd: MaxAd? = null
    private var currentLoadingCallback: ((Boolean) -> Unit)? = null
    private var onDismiss: (() -> Unit)? = null

    override var adNetwork: String? = null

    abstract fun loadAd(onLoadingFinished: (Boolean) -> Unit)

    abstract fun getAdUnitId(): String

    abstract fun getEventsAdUnitId(): String

    open fun getTag(): String = TAG

    open fun setWaterfall(isWaterfall: Boolean) {
    }

    open fun isWaterfall(): Boolean = false

    protected fun getCurrentLoadingCallback(): ((Boolean) -> Unit)? = currentLoadingCallback

    protected fun setCurrentLoadingCallback(onLoadingFinished: (Boolean) -> Unit) {
        currentLoadingCallback = onLoadingFinished
    }

    protected fun setMAdNetwork(network: String) {
        adNetwork = network
    }

    protected fun loadAdWithKey(key: String, withAmazonExtras: Boolean) {
        Log.d(getTag(), "loadAdWithKey::key=$key")
        maxInterstitialAd = MaxInterstitialAd(key, appInfo.activity).also { ad ->
            ad.setListener(this)
            ad.setRevenueListener(this)
            if (withAmazonExtras) {
                amazonExtras?.let { ad.setLocalExtraParameter(it.first, it.second) }
            }
            ad.loadAd()
        }
    }

    open fun processAdLoaded(ad: MaxAd) {
        loadedAd = ad
        setMAdNetwork(ad.networkName)
        interstitialListener.onLoaded(this)
        currentLoadingCallback?.invoke(true)
    }

    open fun processAdLoadFailed(error: MaxError) {
        Log.d(getTag(), "onAdLoadFailed key = ${getAdUnitId()} error = ${error.message}")
        interstitialListener.onFailedToLoad(this, error.message, getEventsAdUnitId(), true)
        currentLoadingCallback?.invoke(false)
    }

    fun isLoaded(): Boolean = maxInterstitialAd?.isReady ?: false

    /**
     * Shows the loaded ad; onDismiss runs once it is closed or fails to display.
     */
    fun show(onDismiss: () -> Unit) {
        if (!isLoaded()) {
            Log.d(getTag(), "show: no loaded ad")
            return
        }
        this.onDismiss = onDismiss
        maxInterstitialAd?.showAd()
    }

    override fun getAdapterResponseInfo(): String? = loadedAd?.networkName

    override fun onAdLoaded(ad: MaxAd) = processAdLoaded(ad)

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) = processAdLoadFailed(error)

    override fun onAdDisplayed(ad: MaxAd) = interstitialListener.onShown(this)

    override fun onAdClicked(ad: MaxAd) = interstitialListener.onClicked(this)

    override fun onAdHidden(ad: MaxAd) {
        interstitialListener.onClosed(this)
        onDismiss?.invoke()
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        Log.d(getTag(), "onAdDisplayFailed error = ${error.message}")
        onDismiss?.invoke()
    }

    override fun onAdRevenuePaid(ad: MaxAd) = interstitialListener.onRevenuePaid(this, ad.revenue)
}
