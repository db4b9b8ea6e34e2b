/*
 * Wraps a Google Mobile Ads rewarded ad. loadAd requests an ad on the UI thread and caches it in
 * mRewardedAd, then reports the result through the inherited log and event handler. show presents
 * the cached ad and passes earned rewards to the caller's listener. isLoaded is true only while an
 * ad is cached, and resetAd clears it.
 */
package com.privotec.adsmanager.adtypeimpls

import android.app.Activity
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener

class TTPRewardedAdImpl: TTPInterstitialAdImpl, TTPRewardedAd {

    var mRewardedAd: RewardedAd? = null

    constructor(serviceMap: TTPServiceManager.ServiceMap): super(serviceMap) {
    }

    override val isLoaded: Boolean get() = mRewardedAd != null

    override fun loadAd(key: String) {
        mAppInfo.getActivity().runOnUiThread(Runnable {
            RewardedAd.load(mAppInfo.getActivity(), key, mRequestHandler.createAdRequestWithExtras(consentData), object : RewardedAdLoadCallback() {
                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    mRewardedAd = rewardedAd
                    LOGDATA.AD_LIFECYCLE.adEvent(mAdNetwork, mAdID, "OnAdLoaded")
                    mAdEventHandler.onAdLoaded()
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    // Clearing the cached ad on failure keeps isLoaded false, so a previously
                    // loaded ad cannot be shown after a failed reload.
                    mRewardedAd = null
                    LOGDATA.AD_ERROR.adError(mAdNetwork, mAdID, "onAdFailedToLoad, code: " + error.code + ", messge:" + error.message + ", domain:" + error.domain)
                    mAdEventHandler.onAdFailedToLoad(TTPAdError(error.code, error.message, error.domain))
                }
            })
        })
    }

    override fun resetAd() {
        mRewardedAd = null
    }

    override fun show(activity: Activity, listener: TTPRewardedAdsListener) {
        mAppInfo.getActivity().runOnUiThread(Runnable {
            // If no ad is cached, show does nothing and the listener is never called.
            if (mRewardedAd != null) {
                // The ad is shown on the activity from mAppInfo, not on the activity passed in.
                mRewardedAd?.show(mAppInfo.getActivity(), OnUserEarnedRewardListener { rewardItem ->
                    listener.onUserEarnedReward(rewardItem.getAmount(), rewardItem.getType(), mAdNetwork)
                })
            }
        })
    }
}
