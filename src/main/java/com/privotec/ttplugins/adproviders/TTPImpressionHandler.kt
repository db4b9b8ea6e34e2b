package com.privotec.ttplugins.adproviders

import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import org.json.JSONObject

/**
 * Builds the show and impression parameters of one ad type and logs its show-failed and
 * impression events to Analytics, when the app registered one.
 */
class TTPImpressionHandler(serviceMap: TTPServiceManager.ServiceMap, private val adType: TTPAdType) {
    private val analytics: Analytics? = serviceMap.getService(Analytics::class.java) as Analytics?
    private var location: String? = null

    fun setLocation(location: String) {
        this.location = location
    }

    fun getAdShowEventParameters(ad: TTPAd?): JSONObject {
        return JSONObject()
            .put("adType", adType.name)
            .put("adNetwork", ad?.adNetwork)
            .put("location", location)
    }

    fun createFirebaseCustomAdImpressionEvent(ilrdData: TTPILRDData?, ad: TTPAd?): JSONObject {
        val params = getAdShowEventParameters(ad)
        ilrdData?.let { params.put("value", it.revenue) }
        return params
    }

    fun createILRDParametersForUnity(ilrdData: TTPILRDData, network: String?): JSONObject {
        return JSONObject()
            .put("adType", adType.name)
            .put("network", network)
            .put("revenue", ilrdData.revenue)
            .put("location", location)
    }

    fun handleImpression(ad: TTPAd, ilrdData: TTPILRDData) {
        analytics?.logEvent(1, "custom_ad_impression", createFirebaseCustomAdImpressionEvent(ilrdData, ad), false, true)
    }

    fun sendAdShowFailedEvent(adType: TTPAdType, errorMessage: String?) {
        val params = JSONObject()
            .put("adType", adType.name)
            .put("error", errorMessage)
            .put("location", location)
        analytics?.logEvent(1, "adShowFailed", params, false, true)
    }
}
