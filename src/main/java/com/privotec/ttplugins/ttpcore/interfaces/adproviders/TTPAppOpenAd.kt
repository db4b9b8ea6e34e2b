/*
 * Contract for one app-open ad: load it with an activity and a key, check isLoaded, show it on an
 * activity, and report each step through adListener. Every callback carries the ad, so one
 * listener can serve several ads, and load success can pass a revenue that may be null.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders

import android.app.Activity

interface TTPAppOpenAd : TTPAd {
    var adListener: TTPAppOpenAdListener?

    fun loadAd(activity: Activity, key: String)

    fun isLoaded(): Boolean

    fun show(activity: Activity)
}

/**
 * What a full-screen ad object reports of its own life.
 */
interface TTPAppOpenAdListener {
    fun onLoaded(ad: TTPAd, revenue: Double?)

    fun onFailedToLoad(ad: TTPAd, errorMessage: String)

    fun onShown(ad: TTPAd)

    fun onShowFailed(errorMessage: String?)

    fun onClosed(ad: TTPAd)

    fun onClick(ad: TTPAd)

    fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData)

    fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData)

    fun onAdRevenueReceived(revenue: Double)
}
