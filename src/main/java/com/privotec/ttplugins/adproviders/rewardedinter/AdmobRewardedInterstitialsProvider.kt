/*
 * Wraps a rewarded interstitial from the ads manager behind the TTPRewardedInterstitialsProvider
 * interface. loadAd fetches a fresh ad object and attaches a listener to it. That listener reports
 * load results to adProvider and forwards load, show, close, click and impression-revenue
 * callbacks to the listener from setListener. The listener can be replaced or cleared at any time,
 * since every forward checks it for null at call time. show records the placement location on the
 * impression handler before showing, and routes the earned reward to whichever listener is current
 * when the reward fires.
 */
package com.privotec.ttplugins.adproviders.rewardedinter

import android.app.Activity
import android.util.Log
import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialAdListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsProvider
import org.json.JSONObject

/**
 * The service map must supply TTPAppInfo and TTPAdsManager; a missing or wrong service makes the
 * casts throw during construction.
 */
class AdmobRewardedInterstitialsProvider(
    serviceMap: TTPServiceManager.ServiceMap,
    private val adProvider: TTPAdProviderInternal
) : TTPRewardedInterstitialsProvider {
    private var adType: TTPAdType = TTPAdType.REWARDED_INTERSTITIAL
    /**
     * Built once with REWARDED_INTERSTITIAL; it receives show-failure events, impressions and the
     * location set by show.
     */
    private var impressionHandler: TTPImpressionHandler = TTPImpressionHandler(serviceMap, adType)

    /**
     * Null until loadAd runs, or when the ads manager has no rewarded interstitial to give.
     */
    private var rewardedInterstitialAd: TTPRewardedInterstitialAd? = null
    private var activity: Activity = (serviceMap.getService(TTPAppInfo::class.java) as TTPAppInfo).activity
    private var adsManager: TTPAdsManager = serviceMap.getService(TTPAdsManager::class.java) as TTPAdsManager
    private var rewardedInterstitialListener: TTPRewardedInterstitialsListener? = null

    override fun createFirebaseAdImpressionEvent(): JSONObject {
        return impressionHandler.createFirebaseCustomAdImpressionEvent(null, rewardedInterstitialAd)
    }

    override fun getAdNetwork(): String {
        // Before any ad object exists, the manager's default network name is used.
        return rewardedInterstitialAd?.adNetwork ?: adsManager.getDefaultNetworkName()
    }

    override fun getAdShowEventParameters(): JSONObject {
        return impressionHandler.getAdShowEventParameters(rewardedInterstitialAd)
    }

    override fun loadAd(key: String) {
        Log.d(TAG, "loadAd::key=$key")
        // Every call replaces the stored ad, so later loaded() and show() calls act on the newest
        // ad only.
        rewardedInterstitialAd = adsManager.getRewardedInterstitialAd()
        rewardedInterstitialAd?.let {
            it.adListener = object : TTPRewardedInterstitialAdListener {
                override fun onLoaded(ad: TTPAd, revenue: Double?) {
                    Log.d(TAG, "loadAd::onAdLoaded: ")
                    adProvider.sendAdLoadedInfo(adType, ad.getAdapterResponseInfo())
                    // The network comes from the stored ad via getAdNetwork(), which may differ
                    // from ad.adNetwork if loadAd ran again meanwhile.
                    adProvider.sendAdReadyEvent(true, getAdNetwork(), adType, ad, revenue)
                    rewardedInterstitialListener?.onAdLoaded(ad.adNetwork)
                }

                override fun onFailedToLoad(ad: TTPAd, errorMessage: String) {
                    Log.d(TAG, "loadAd::onAdFailedToLoad:error=$errorMessage")
                    adProvider.sendAdLoadedInfo(adType, ad.getAdapterResponseInfo())
                    // On failure, revenue is null and the error message is appended to the ready
                    // event.
                    adProvider.sendAdReadyEvent(false, getAdNetwork(), adType, ad, null, errorMessage)
                    rewardedInterstitialListener?.onAdFailedToLoad(ad.adNetwork, errorMessage)
                }

                override fun onShown(ad: TTPAd) {
                    rewardedInterstitialListener?.onAdShown(ad.adNetwork)
                }

                override fun onShowFailed(errorMessage: String?) {
                    // The failure event is built from the ad type and message only, since this
                    // callback receives no ad.
                    impressionHandler.sendAdShowFailedEvent(adType, errorMessage)
                    rewardedInterstitialListener?.onAdFailedToShow(errorMessage)
                }

                override fun onClosed(ad: TTPAd) {
                    rewardedInterstitialListener?.onAdClosed(ad.adNetwork)
                }

                override fun onClick(ad: TTPAd) {
                    rewardedInterstitialListener?.onAdClicked(ad.adNetwork)
                }

                override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
                    Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=" + ilrdData.revenue.toString())
                    // The impression is handled before the listener is notified, so the handler
                    // has recorded it when onILRD runs.
                    impressionHandler.handleImpression(ad, ilrdData)
                    rewardedInterstitialListener?.onILRD(impressionHandler.createILRDParametersForUnity(ilrdData, ad.adNetwork))
                }

                // No work is done here; revenue handling happens in onILRDDataReceived.
                override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
                }

                override fun onAdRevenueReceived(revenue: Double) {
                }
            }
        }
        // Sent before loading starts, and also when no ad object was returned, in which case
        // nothing loads.
        adProvider.sendAdRequestEvent(adType)
        rewardedInterstitialAd?.loadAd(key)
    }

    override fun loaded(): Boolean {
        // False when loadAd has not produced an ad object.
        return rewardedInterstitialAd?.isLoaded() ?: false
    }

    override fun setListener(listener: TTPRewardedInterstitialsListener?) {
        // A null listener is accepted and silently drops every later callback, including rewards.
        rewardedInterstitialListener = listener
    }

    override fun show(location: String) {
        // The location is set before show, so impression data from this showing can carry it.
        impressionHandler.setLocation(location)
        // Forward the earned reward to the current listener
        rewardedInterstitialAd?.show(activity) { amount, type, tag ->
            rewardedInterstitialListener?.onUserEarnedReward(amount, type, tag)
        }
    }

    companion object {
        private const val TAG = "AdmobRewardedInterstitialsProvider"
    }
}
