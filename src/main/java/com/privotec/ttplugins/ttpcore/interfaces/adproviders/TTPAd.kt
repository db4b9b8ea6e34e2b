/*
 * Common base of app-open and rewarded ads: network name and adapter response info.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders

/**
 * An ad that the ads manager hands out.
 */
interface TTPAd {
    val adNetwork: String?

    fun getAdapterResponseInfo(): String?
}
