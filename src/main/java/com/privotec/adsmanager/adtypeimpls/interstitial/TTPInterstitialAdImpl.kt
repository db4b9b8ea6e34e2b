package com.privotec.adsmanager.adtypeimpls.interstitial

import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener

/**
 * Loads one MAX ad unit id.
 */
class TTPInterstitialAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private val key: String,
    interstitialListener: TTPInterstitialAdListener,
    amazonExtras: Pair<String, Any>?
) : TTPBaseInterstitialAd(serviceMap, interstitialListener, amazonExtras) {
    companion object {
        private const val TAG = "TTPInterstitialAdImpl"
    }

    override fun loadAd(onLoadingFinished: (Boolean) -> Unit) {
        setCurrentLoadingCallback(onLoadingFinished)
        loadAdWithKey(key, true)
    }

    override fun getAdUnitId(): String = key

    override fun getEventsAdUnitId(): String = key

    override fun getTag(): String = TAG
}
