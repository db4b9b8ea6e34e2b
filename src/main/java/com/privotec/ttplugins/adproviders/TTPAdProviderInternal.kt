package com.privotec.ttplugins.adproviders

import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType

/**
 * The ads module's event reporting, handed in to each provider.
 */
interface TTPAdProviderInternal {
    fun sendAdRequestEvent(adType: TTPAdType)

    fun sendAdLoadedInfo(adType: TTPAdType, adapterResponseInfo: String?)

    fun sendAdReadyEvent(ready: Boolean, network: String, adType: TTPAdType, ad: TTPAd, revenue: Double?, errorMessage: String? = null)
}
