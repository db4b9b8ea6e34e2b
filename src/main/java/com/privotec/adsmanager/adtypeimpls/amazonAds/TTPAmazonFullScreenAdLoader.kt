package com.privotec.adsmanager.adtypeimpls.amazonAds

import android.content.Context
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.privotec.ttplugins.ttpcore.common.TTPConsentData
import org.json.JSONObject

/**
 * Requests an Amazon bid for a full-screen slot, with the user's privacy values as targeting.
 */
class TTPAmazonFullScreenAdLoader(
    private val context: Context,
    private val slotId: String,
    globalConfig: JSONObject?,
    private val consentData: TTPConsentData
) {
    fun loadAd(callback: DTBAdCallback) {
        val request = DTBAdRequest(context)
        request.setSlotUUID(slotId)
        consentData.privacyMap.forEach { (key, value) -> request.putCustomTarget(key, value.toString()) }
        request.loadAd(callback)
    }
}
