/*
 * Rewarded provider contract: show takes a location, and the listener, which may be null, adds
 * onUserEarnedReward to the app-open callbacks.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders

import org.json.JSONObject

interface TTPRewardedInterstitialsProvider {
    fun createFirebaseAdImpressionEvent(): JSONObject

    fun getAdNetwork(): String

    fun getAdShowEventParameters(): JSONObject

    fun loadAd(key: String)

    fun loaded(): Boolean

    fun setListener(listener: TTPRewardedInterstitialsListener?)

    fun show(location: String)
}

interface TTPRewardedInterstitialsListener : TTPAppOpenListener {
    fun onUserEarnedReward(amount: Int, type: String, tag: String?)
}
