/*
 * Contract an app uses for app-open ads: loadAd, then loaded, then show, with results sent to the
 * TTPAppOpenListener given in setListener. It also supplies the network name and the JSON
 * parameters for show and impression events. In the tests, getAdNetwork falls back to the ads
 * manager's default name when there is no ad.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders

import org.json.JSONObject

interface TTPAppOpenProvider {
    fun createFirebaseAdImpressionEvent(): JSONObject

    fun getAdNetwork(): String

    fun getAdShowEventParameters(): JSONObject

    fun loadAd(key: String, landscape: Boolean, gotConsent: Boolean)

    fun loaded(): Boolean

    fun setListener(appOpenListener: TTPAppOpenListener)

    fun shouldWaitForMediationInit(): Boolean

    fun show()
}

/**
 * What a provider passes on to the app, named by the ad's network.
 */
interface TTPAppOpenListener {
    fun onAdLoaded(network: String?)

    fun onAdFailedToLoad(network: String?, error: String?)

    fun onAdShown(network: String?)

    fun onAdFailedToShow(error: String?)

    fun onAdClosed(network: String?)

    fun onAdClicked(network: String?)

    fun onILRD(data: JSONObject)
}
