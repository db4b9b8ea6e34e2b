/*
 * A rewarded ad: loadAd by key, check isLoaded, then show with a callback that receives the
 * reward's amount, type and tag.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders

import android.app.Activity

interface TTPRewardedInterstitialAd : TTPAd {
    var adListener: TTPRewardedInterstitialAdListener?

    fun loadAd(key: String)

    fun isLoaded(): Boolean

    fun show(activity: Activity, onUserEarnedReward: (amount: Int, type: String, tag: String?) -> Unit)
}

interface TTPRewardedInterstitialAdListener : TTPAppOpenAdListener
