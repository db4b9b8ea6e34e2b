/*
 * Wraps an app-open ad from the ads manager behind the TTPAppOpenProvider interface. loadAd
 * fetches a fresh ad object and attaches a listener to it. That listener reports load results to
 * adProvider and forwards load, show, close, click and impression-revenue callbacks to the
 * listener stored by setListener. loaded, show and the event-parameter getters all act on the ad
 * that loadAd stored last, so before the first loadAd they return defaults or do nothing. The
 * activity and ads manager are read from the service map once, at construction.
 */
package com.privotec.ttplugins.adproviders.appopen

import android.app.Activity
import android.util.Log
import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenAdListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import org.json.JSONObject

/**
 * The service map must hold a TTPAppInfo and a TTPAdsManager, or the casts below throw while the
 * provider is being built.
 */
class AdmobAppOpenProvider(serviceMap: TTPServiceManager.ServiceMap, private val adProvider: TTPAdProviderInternal) :
    TTPAppOpenProvider {
    private val adType = TTPAdType.APP_OPEN
    private val impressionHandler: TTPImpressionHandler = TTPImpressionHandler(serviceMap, adType)

    /**
     * Replaced on every loadAd call; null before the first call or when the ads manager returns no
     * ad.
     */
    private var appOpenAd: TTPAppOpenAd? = null
    private var activity: Activity = (serviceMap.getService(TTPAppInfo::class.java) as TTPAppInfo).activity
    private var adsManager: TTPAdsManager = serviceMap.getService(TTPAdsManager::class.java) as TTPAdsManager
    private var appOpenListener: TTPAppOpenListener? = null

    override fun createFirebaseAdImpressionEvent(): JSONObject {
        return impressionHandler.createFirebaseCustomAdImpressionEvent(null, appOpenAd)
    }

    override fun getAdNetwork(): String {
        // Falls back to the manager's default network name while no ad object exists, for example
        // before loadAd.
        return appOpenAd?.adNetwork ?: adsManager.getDefaultNetworkName()
    }

    override fun getAdShowEventParameters(): JSONObject {
        return impressionHandler.getAdShowEventParameters(appOpenAd)
    }

    override fun loadAd(key: String, landscape: Boolean, gotConsent: Boolean) {
        Log.d(TAG, "loadAd::key=$key")
        // Each call swaps in a new ad object, so loaded(), show() and the event getters switch to
        // it at once.
        appOpenAd = adsManager.getAppOpenAd()
        appOpenAd?.let {
            it.adListener = object : TTPAppOpenAdListener {
                override fun onLoaded(ad: TTPAd, revenue: Double?) {
                    Log.d(TAG, "loadAd::onAdLoaded: ")
                    adProvider.sendAdLoadedInfo(adType, ad.getAdapterResponseInfo())
                    // getAdNetwork() reads the stored ad, not the callback's ad. So this reports
                    // the network of whichever ad loadAd stored last, while the app listener below
                    // gets ad.adNetwork.
                    adProvider.sendAdReadyEvent(true, getAdNetwork(), adType, ad, revenue)
                    appOpenListener?.onAdLoaded(ad.adNetwork)
                }

                override fun onFailedToLoad(ad: TTPAd, errorMessage: String) {
                    Log.d(TAG, "loadAd::onAdFailedToLoad:error=$errorMessage")
                    adProvider.sendAdLoadedInfo(adType, ad.getAdapterResponseInfo())
                    // A failed load gives no revenue, so null is passed, followed by the error
                    // message.
                    adProvider.sendAdReadyEvent(false, getAdNetwork(), adType, ad, null, errorMessage)
                    appOpenListener?.onAdFailedToLoad(ad.adNetwork, errorMessage)
                }

                override fun onShown(ad: TTPAd) {
                    appOpenListener?.onAdShown(ad.adNetwork)
                }

                override fun onShowFailed(errorMessage: String?) {
                    // Only the error message reaches this callback, so the failure event carries
                    // the ad type and message but no ad.
                    impressionHandler.sendAdShowFailedEvent(TTPAdType.APP_OPEN, errorMessage)
                    appOpenListener?.onAdFailedToShow(errorMessage)
                }

                override fun onClosed(ad: TTPAd) {
                    appOpenListener?.onAdClosed(ad.adNetwork)
                }

                override fun onClick(ad: TTPAd) {
                    appOpenListener?.onAdClicked(ad.adNetwork)
                }

                override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
                    Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=" + ilrdData.revenue.toString())
                    // The impression is recorded by the handler first, then turned into
                    // Unity-facing parameters for the app listener.
                    impressionHandler.handleImpression(ad, ilrdData)
                    appOpenListener?.onILRD(impressionHandler.createILRDParametersForUnity(ilrdData, ad.adNetwork))
                }

                // These two callbacks do nothing here; revenue reaches this provider only through
                // onILRDDataReceived.
                override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
                }

                override fun onAdRevenueReceived(revenue: Double) {
                }
            }
        }
        // The request event is sent even when the ads manager returned no ad, in which case no
        // load starts and no callback follows.
        adProvider.sendAdRequestEvent(adType)
        appOpenAd?.loadAd(activity, key)
    }

    override fun loaded(): Boolean {
        // Reports false rather than failing when no ad object exists yet.
        return appOpenAd?.isLoaded() ?: false
    }

    override fun setListener(appOpenListener: TTPAppOpenListener) {
        this.appOpenListener = appOpenListener
    }

    override fun shouldWaitForMediationInit(): Boolean {
        // The mediation provider decides whether app-open loading must wait for mediation setup.
        return adsManager.getMediationProvider().appOpenShouldWaitForMedInit()
    }

    override fun show() {
        // Does nothing if no ad exists; the ad is shown in the activity captured at construction.
        appOpenAd?.show(activity)
    }

    companion object {
        private const val TAG = "AdmobAppOpenProvider"
    }
}
