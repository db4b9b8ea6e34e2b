/*
 * Interstitial provider contract whose events go to a TTPAdEventsListener. That listener adds
 * revenue to the app-open callbacks, so one listener type covers both.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders

import org.json.JSONObject

interface TTPInterstitialsProvider {
    fun setListener(listener: TTPAdEventsListener)

    fun getAdShowEventParameters(): JSONObject

    fun createFirebaseAdImpressionEvent(): JSONObject

    fun loaded(): Boolean

    fun loadAd(key: String)

    fun show(location: String)

    fun canShowWithoutInternetConnection(): Boolean

    fun getAdNetwork(): String
}

interface TTPAdEventsListener : TTPAppOpenListener {
    fun onAdRevenueReceived(revenue: Double)
}
