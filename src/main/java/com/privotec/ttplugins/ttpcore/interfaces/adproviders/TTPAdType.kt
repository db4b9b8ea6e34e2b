package com.privotec.ttplugins.ttpcore.interfaces.adproviders

enum class TTPAdType {
    INTERSTITIAL, APP_OPEN, REWARDED_INTERSTITIAL
}
