/*
 * Interstitial manager contract: set a key and an optional waterfall, call startCaching, check
 * isLoaded, then show. The tests expect a close to start the next load on its own. They also
 * expect no load at all without a key. In the listener, isFinal marks the last failure of a
 * waterfall round.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders

interface TTPInterstitialManager {
    fun startCaching()

    fun getKey(): String

    fun getShownInterstitial(): TTPAd?

    fun isLoaded(): Boolean

    fun setKey(key: String)

    fun setWaterfall(waterfall: List<String>)

    fun show()
}

/**
 * What the interstitial manager's ads report to its caller.
 */
interface TTPInterstitialAdListener {
    fun onLoaded(ad: TTPAd)

    fun onFailedToLoad(ad: TTPAd, error: String?, adUnitId: String, isFinal: Boolean)

    fun onShown(ad: TTPAd)

    fun onClicked(ad: TTPAd)

    fun onClosed(ad: TTPAd)

    fun onRevenuePaid(ad: TTPAd, revenue: Double)
}
