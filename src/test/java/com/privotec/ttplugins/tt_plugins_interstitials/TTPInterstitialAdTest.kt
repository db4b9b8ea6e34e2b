/*
 * Drives TTPInterstitialAd through a fake TTPInterstitialsProvider that keeps the
 * TTPAdEventsListener the ad hands it, so each test fires provider events by hand and then checks
 * the ad's status. Every provider call and every load or show callback appends one line to calls,
 * so the expected list fixes both which callbacks fire and their order. providerLoaded is what the
 * fake reports from loaded(), and both tests end with the ad back in NotCached.
 */
package com.privotec.ttplugins.tt_plugins_interstitials

import android.app.Activity
import com.privotec.ttplugins.tt_plugins_interstitials.callbacks.TTPInterstitialAdLoadCallback
import com.privotec.ttplugins.tt_plugins_interstitials.callbacks.TTPInterstitialAdShowCallback
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdEventsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TTPInterstitialAdTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).create().get()
    private val calls = mutableListOf<String>()
    /**
     * Assigned when the ad calls setListener; the tests fire events right after the first
     * cacheAdIfNeeded, so registration must have happened by then or this lateinit read throws.
     */
    private lateinit var events: TTPAdEventsListener
    private var providerLoaded = false

    private val provider = object : TTPInterstitialsProvider {
        override fun setListener(listener: TTPAdEventsListener) { events = listener }
        override fun getAdShowEventParameters() = JSONObject()
        override fun createFirebaseAdImpressionEvent() = JSONObject()
        override fun loaded() = providerLoaded
        override fun loadAd(key: String) { calls += "provider.load $key" }
        override fun show(location: String) { calls += "provider.show $location" }
        override fun canShowWithoutInternetConnection() = false
        override fun getAdNetwork() = "admob"
    }

    private val loadCallback = object : TTPInterstitialAdLoadCallback {
        override fun onRequest() { calls += "request" }
        override fun onAdLoaded(adCallback: String) { calls += "loaded $adCallback" }
        override fun onAdFailedToLoad(adCallback: String, error: String) { calls += "loadFailed $error" }
        override fun onAdRevenueReceived(revenue: Double) { calls += "revenue $revenue" }
    }

    private val showCallback = object : TTPInterstitialAdShowCallback {
        override fun onAdShowedFullScreenContent(location: String) { calls += "showed $location" }
        override fun onAdFailedToShowFullScreenContent(tag: String) { calls += "showFailed $tag" }
        override fun onAdDismissedFullScreenContent(location: String) { calls += "dismissed $location" }
        override fun onAdClicked(location: String) { calls += "clicked $location" }
        override fun onPaidEvent(data: JSONObject) { calls += "paid $data" }
    }

    @Test
    fun cachesShowsAndReturnsToNotCachedOnClose() {
        val ad = TTPInterstitialAd("inter-key", activity, provider, loadCallback, showCallback)
        assertEquals(TTPInterstitialStatus.NotCached, ad.status)
        ad.cacheAdIfNeeded()
        // A second request while Caching adds nothing: the expected list holds one request and one
        // provider.load.
        ad.cacheAdIfNeeded()
        assertEquals(TTPInterstitialStatus.Caching, ad.status)
        // Set before the load event so the provider reports itself loaded along with it.
        providerLoaded = true
        events.onAdLoaded("admob")
        assertTrue(ad.isReady)
        assertTrue(ShadowLog.getLogsForTag("TTPBreadCrumbs").last().msg == "interCached=true")
        // Once cached, this makes no new request, and nothing for it appears in calls.
        ad.cacheAdIfNeeded()
        ad.show("menu")
        assertEquals(TTPInterstitialStatus.Showing, ad.status)
        // The show and close callbacks receive the network name the event carries, admob, not the
        // location menu that went to provider.show.
        events.onAdShown("admob")
        events.onAdClicked("admob")
        // The impression-level data reaches onPaidEvent as the same JSON, and the revenue reaches
        // the load callback's onAdRevenueReceived.
        events.onILRD(JSONObject().put("revenue", 0.1))
        events.onAdRevenueReceived(0.1)
        events.onAdClosed("admob")
        assertEquals(TTPInterstitialStatus.NotCached, ad.status)
        assertEquals(listOf("request", "provider.load inter-key", "loaded admob", "provider.show menu", "showed admob",
            "clicked admob", "paid {\"revenue\":0.1}", "revenue 0.1", "dismissed admob"), calls)
    }

    @Test
    fun emptyKeyAndFailuresLeaveItNotCached() {
        // With an empty key nothing is requested: neither onRequest nor provider.load is recorded.
        TTPInterstitialAd("", activity, provider, loadCallback, showCallback).cacheAdIfNeeded()
        assertTrue(calls.isEmpty())

        val ad = TTPInterstitialAd("inter-key", activity, provider, loadCallback, showCallback)
        ad.cacheAdIfNeeded()
        events.onAdFailedToLoad("admob", "no fill")
        assertEquals(TTPInterstitialStatus.NotCached, ad.status)
        providerLoaded = true
        // A load event after the failure still marks the ad loaded without a new request: the
        // expected list has no second request before loaded admob, and the show still reaches the
        // provider.
        events.onAdLoaded("admob")
        ad.show("menu")
        events.onAdFailedToShow("expired")
        assertEquals(TTPInterstitialStatus.NotCached, ad.status)
        assertEquals(listOf("request", "provider.load inter-key", "loadFailed no fill", "loaded admob",
            "provider.show menu", "showFailed expired"), calls)
    }
}
