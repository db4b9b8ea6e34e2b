/*
 * Gives providers the current app-open and rewarded ads, which may be null, a default network
 * name, and the mediation provider that says whether app-open waits for mediation init.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders

/**
 * The ads manager, found in the ServiceMap; it hands out the ad objects.
 */
interface TTPAdsManager {
    fun getDefaultNetworkName(): String

    fun getAppOpenAd(): TTPAppOpenAd?

    fun getRewardedInterstitialAd(): TTPRewardedInterstitialAd?

    fun getMediationProvider(): TTPMediationProvider
}

interface TTPMediationProvider {
    fun appOpenShouldWaitForMedInit(): Boolean
}
