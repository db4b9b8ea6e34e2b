/*
 * The two ad kinds that providers name in their request events, such as "request APP_OPEN".
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders

enum class TTPAdType {
    APP_OPEN, REWARDED_INTERSTITIAL
}
