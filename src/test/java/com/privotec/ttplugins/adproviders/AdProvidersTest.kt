/*
 * Tests AdmobAppOpenProvider and AdmobRewardedInterstitialsProvider through a TTPServiceManager
 * service map. That map holds an ads manager that hands out the ad objects defined below and an
 * Analytics that records what it is sent. One Recorder serves as both the provider's internal
 * event sink and its listener. The ads and Analytics append to the same events list, so each test
 * checks one fully ordered sequence. Tests drive the ad side by calling the adListener that the
 * provider installed on the ad during loadAd.
 */
package com.privotec.ttplugins.adproviders

import android.app.Activity
import com.privotec.ttplugins.adproviders.appopen.AdmobAppOpenProvider
import com.privotec.ttplugins.adproviders.rewardedinter.AdmobRewardedInterstitialsProvider
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.*
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app-open and rewarded-interstitial providers over the ads that a fake ads manager hands out.
 */
@RunWith(RobolectricTestRunner::class)
class AdProvidersTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).create().get()
    /**
     * Every record lands here in call order, whether from the Recorder, the ad objects or the
     * Analytics lambda.
     */
    private val events = mutableListOf<String>()
    private val services = HashMap<Class<*>, Any>()
    /**
     * Revenue 0.25 appears in the impression event as value and in the ILRD event as revenue.
     */
    private val ilrd = object : TTPILRDData { override val revenue = 0.25 }
    /**
     * A var the ads manager reads on each call, so setting it to null makes the manager hand out
     * no app-open ad until a new one is assigned.
     */
    private var appOpenAd: AppOpenAd? = AppOpenAd()
    private val rewardedAd = RewardedAd()

    /**
     * Implements both interfaces so one object receives the provider's internal request and ready
     * events and its listener callbacks.
     */
    private inner class Recorder : TTPAdProviderInternal, TTPRewardedInterstitialsListener {
        override fun sendAdRequestEvent(adType: TTPAdType) { events += "request $adType" }
        override fun sendAdLoadedInfo(adType: TTPAdType, adapterResponseInfo: String?) { events += "info $adapterResponseInfo" }
        override fun sendAdReadyEvent(ready: Boolean, network: String, adType: TTPAdType, ad: TTPAd, revenue: Double?, errorMessage: String?) {
            events += "ready $ready $network $revenue $errorMessage"
        }
        override fun onAdLoaded(network: String?) { events += "loaded $network" }
        override fun onAdFailedToLoad(network: String?, error: String?) { events += "failed $network $error" }
        override fun onAdShown(network: String?) { events += "shown $network" }
        override fun onAdFailedToShow(error: String?) { events += "showFailed $error" }
        override fun onAdClosed(network: String?) { events += "closed $network" }
        override fun onAdClicked(network: String?) { events += "clicked $network" }
        override fun onILRD(data: JSONObject) { events += "ilrd $data" }
        override fun onUserEarnedReward(amount: Int, type: String, tag: String?) { events += "reward $amount $type $tag" }
    }

    inner class AppOpenAd : TTPAppOpenAd {
        override val adNetwork = "admob"
        /**
         * Set by the provider; tests call through it with !!, so it must be set by the time loadAd
         * returns.
         */
        override var adListener: TTPAppOpenAdListener? = null
        override fun getAdapterResponseInfo() = "adapters"
        override fun loadAd(activity: Activity, key: String) { events += "ad.load $key" }
        /**
         * Always loaded, so show goes ahead even without a load callback.
         */
        override fun isLoaded() = true
        override fun show(activity: Activity) { events += "ad.show" }
    }

    inner class RewardedAd : TTPRewardedInterstitialAd {
        override val adNetwork = "admob"
        override var adListener: TTPRewardedInterstitialAdListener? = null
        override fun getAdapterResponseInfo() = "adapters"
        override fun loadAd(key: String) { events += "ad.load $key" }
        override fun isLoaded() = true
        override fun show(activity: Activity, onUserEarnedReward: (Int, String, String?) -> Unit) {
            events += "ad.show"
            // Pays the reward synchronously inside show, so "reward 10 coins admob" follows
            // ad.show directly.
            onUserEarnedReward(10, "coins", "admob")
        }
    }

    private fun serviceMap(withAnalytics: Boolean = true): TTPServiceManager.ServiceMap {
        if (withAnalytics) {
            // A SAM lambda that keeps only the event name and the parameters.
            services[Analytics::class.java] = Analytics { _, name, params, _, _ -> events += "analytics $name $params" }
        }
        services[TTPAdsManager::class.java] = object : TTPAdsManager {
            override fun getDefaultNetworkName() = "default"
            // Returns appOpenAd as it is at call time, not as it was when the map was built.
            override fun getAppOpenAd() = appOpenAd
            override fun getRewardedInterstitialAd() = rewardedAd
            override fun getMediationProvider() = object : TTPMediationProvider {
                override fun appOpenShouldWaitForMedInit() = true
            }
        }
        // The configuration is empty, so only the services registered here matter.
        return TTPServiceManager(activity, JSONObject(), services).serviceMap
    }

    @Test
    fun appOpenLoadsShowsAndHandlesTheImpression() {
        val recorder = Recorder()
        val provider = AdmobAppOpenProvider(serviceMap(), recorder)
        provider.setListener(recorder)
        // loadAd records the request and then loads the ad with the key; the ad's listener is in
        // place afterwards.
        provider.loadAd("open-key", false, true)
        val ad = appOpenAd!!
        // Revenue 0.5 from the load is passed into the ready event, whose error message is null.
        ad.adListener!!.onLoaded(ad, 0.5)
        assertTrue(provider.loaded())
        provider.show()
        ad.adListener!!.onShown(ad)
        ad.adListener!!.onClick(ad)
        ad.adListener!!.onClosed(ad)
        // The impression goes first to Analytics as custom_ad_impression and then to the
        // listener's onILRD.
        ad.adListener!!.onILRDDataReceived(ad, ilrd)
        // Events compare JSON text, so key order is checked too.
        assertEquals(listOf("request APP_OPEN", "ad.load open-key", "info adapters", "ready true admob 0.5 null",
            "loaded admob", "ad.show", "shown admob", "clicked admob", "closed admob",
            "analytics custom_ad_impression {\"adType\":\"APP_OPEN\",\"adNetwork\":\"admob\",\"value\":0.25}",
            "ilrd {\"adType\":\"APP_OPEN\",\"network\":\"admob\",\"revenue\":0.25}"), events)
    }

    @Test
    fun appOpenFailuresAndFallbacks() {
        val recorder = Recorder()
        // With no ad handed out, loaded() stays false after loadAd.
        appOpenAd = null
        val provider = AdmobAppOpenProvider(serviceMap(), recorder)
        provider.setListener(recorder)
        provider.loadAd("open-key", false, true)
        assertFalse(provider.loaded())
        // Without an ad, the network name falls back to the ads manager's default.
        assertEquals("default", provider.getAdNetwork())
        // Comes from the mediation provider, which answers true here.
        assertTrue(provider.shouldWaitForMediationInit())

        appOpenAd = AppOpenAd()
        // The provider takes the ad anew on each load, so the ad assigned just above is the one
        // used.
        provider.loadAd("open-key", false, true)
        // Cleared after the load so that only the callbacks below are compared.
        events.clear()
        val ad = appOpenAd!!
        // A failed load still reports adapter info, then a ready event with false, null revenue
        // and the error, then the listener's failure.
        ad.adListener!!.onFailedToLoad(ad, "no fill")
        // A show failure goes to Analytics as adShowFailed with the error before the listener
        // hears of it.
        ad.adListener!!.onShowFailed("expired")
        assertEquals(listOf("info adapters", "ready false admob null no fill", "failed admob no fill",
            "analytics adShowFailed {\"adType\":\"APP_OPEN\",\"error\":\"expired\"}", "showFailed expired"), events)
    }

    @Test
    fun rewardedShowsAtItsLocationAndPassesTheReward() {
        val recorder = Recorder()
        val provider = AdmobRewardedInterstitialsProvider(serviceMap(), recorder)
        provider.setListener(recorder)
        provider.loadAd("rewarded-key")
        // The location given to show is kept for the impression events that follow.
        provider.show("level_end")
        rewardedAd.adListener!!.onILRDDataReceived(rewardedAd, ilrd)
        assertEquals("admob", provider.getAdNetwork())
        // level_end sits between adNetwork and value in the Analytics parameters but comes last in
        // the ILRD data.
        assertEquals(listOf("request REWARDED_INTERSTITIAL", "ad.load rewarded-key", "ad.show", "reward 10 coins admob",
            "analytics custom_ad_impression {\"adType\":\"REWARDED_INTERSTITIAL\",\"adNetwork\":\"admob\",\"location\":\"level_end\",\"value\":0.25}",
            "ilrd {\"adType\":\"REWARDED_INTERSTITIAL\",\"network\":\"admob\",\"revenue\":0.25,\"location\":\"level_end\"}"), events)
    }

    @Test
    fun rewardedEventsStillGoOutWithoutListenerOrAnalytics() {
        // No Analytics is registered, since this test instance's fresh services map holds none.
        val provider = AdmobRewardedInterstitialsProvider(serviceMap(withAnalytics = false), Recorder())
        // A null listener is accepted.
        provider.setListener(null)
        provider.loadAd("rewarded-key")
        // Internal events still go out: adapter info, then a ready event with null revenue and
        // null error.
        rewardedAd.adListener!!.onLoaded(rewardedAd, null)
        // With neither Analytics nor a listener, the show failure and the impression leave no
        // record and throw nothing.
        rewardedAd.adListener!!.onShowFailed("expired")
        rewardedAd.adListener!!.onILRDDataReceived(rewardedAd, ilrd)
        // The ad still shows, but its reward has no listener to reach, so no reward entry follows.
        provider.show("level_end")
        assertEquals(listOf("request REWARDED_INTERSTITIAL", "ad.load rewarded-key", "info adapters",
            "ready true admob null null", "ad.show"), events)
    }
}
