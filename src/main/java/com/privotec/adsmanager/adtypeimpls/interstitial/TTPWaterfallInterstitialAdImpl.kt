/*
 * Loads one interstitial by trying a list of ad unit ids in order until one fills. loadAd
 * registers the completion callback and restarts from the first id each time. Every failure is
 * reported to the listener, marked final only when no ids remain, and then the next id is loaded.
 * A success logs per-id and total load time and passes control to the base class. For example,
 * with ids A, B and C all failing, A and B are reported as non-final, C as final, and the callback
 * receives false.
 */
package com.privotec.adsmanager.adtypeimpls.interstitial

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener
import java.util.ArrayList

class TTPWaterfallInterstitialAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private val waterfall: List<String>,
    interstitialListener: TTPInterstitialAdListener,
    amazonExtras: Pair<String, Any>?
) :
    TTPBaseInterstitialAd(
        serviceMap,
        interstitialListener,
        amazonExtras
    ) {
    companion object {
        private const val TAG = "TTPWaterfallInterstitialAdImpl"
    }

    /**
     * Only stored and returned by isWaterfall; nothing in this class reads it to change how
     * loading works.
     */
    private var waterfallEnabled = true

    /**
     * Reset for each id tried, whereas initialLoadStartTime marks the start of the whole pass.
     */
    private var loadStartTime: Long = 0
    private var initialLoadStartTime: Long = 0

    /**
     * Ids not yet tried in the current pass; the id being loaded has already been removed from it.
     */
    private var iteratingWaterfallArray: MutableList<String> = mutableListOf()
    private  var cachingKey: String = ""

    private fun getLoadingTimeInSeconds(startTime: Long): Double {
        // For example, a start 1500 ms ago gives 1.5.
        return (System.currentTimeMillis() - startTime) / 1000.0
    }

    private fun startCachingFromBeginning(){
        Log.d(TAG, "startCaching: start of the interstitialWaterfall count=${waterfall.size}")
        if (waterfall.isEmpty()) {
            Log.d(TAG, "startCaching called with empty waterfall")
            // An empty list fails at once without loading any ad unit.
            getCurrentLoadingCallback()?.invoke(false)
            return
        }

        initialLoadStartTime = System.currentTimeMillis()
        loadStartTime = System.currentTimeMillis()
        iteratingWaterfallArray = ArrayList(waterfall)
        cachingKey = iteratingWaterfallArray.removeAt(0)
        loadAdWithKey(getAdUnitId(), true)
    }

    override fun setWaterfall(isWaterfall: Boolean) {
        waterfallEnabled = isWaterfall
    }

    override fun loadAd(onLoadingFinished: (Boolean) -> Unit){
        Log.d(TAG, "loadAd: ")
        setCurrentLoadingCallback(onLoadingFinished)
        startCachingFromBeginning()
    }

    override fun isWaterfall(): Boolean {
        return waterfallEnabled
    }

    override fun processAdLoadFailed(error: MaxError) {
        val totalLoadingTime = getLoadingTimeInSeconds(loadStartTime)
        Log.d(getTag(), "onAdFailedToLoad from key = ${getAdUnitId()} and loading time of $totalLoadingTime seconds")
        Log.d(getTag(), "onAdFailedToLoad interstitialWaterfall count = ${iteratingWaterfallArray.size}")
        // No ids left means this failure ends the pass, so the network is set to max-unknown and
        // the caller is told loading failed.
        if(iteratingWaterfallArray.size == 0){
            setMAdNetwork("max-unknown")
            interstitialListener.onFailedToLoad(this,error.message, getAdUnitId(),true)
            getCurrentLoadingCallback()?.invoke(false)
        }else {
            interstitialListener.onFailedToLoad(this,error.message, getAdUnitId(),false)
            cachingKey = iteratingWaterfallArray.removeAt(0)
            loadStartTime = System.currentTimeMillis()
            loadAdWithKey(getAdUnitId(), true)
        }
    }

    override fun processAdLoaded(ad: MaxAd) {
        val currentTime = getLoadingTimeInSeconds(loadStartTime)
        val totalTime = getLoadingTimeInSeconds(initialLoadStartTime)
        Log.d(getTag(), "onAdLoaded from key = ${getAdUnitId()} and loading time of $currentTime seconds")
        Log.d(getTag(), "onAdLoaded adNetwork = ${ad.networkName}, total loading time = $totalTime seconds")
        super.processAdLoaded(ad)
    }

    /**
     * Both the load target and the events id follow cachingKey, so both change as the waterfall
     * advances.
     */
    override fun getAdUnitId(): String {
        return cachingKey
    }

    override fun getEventsAdUnitId(): String {
        return cachingKey
    }

    override fun getTag(): String = TAG

}
