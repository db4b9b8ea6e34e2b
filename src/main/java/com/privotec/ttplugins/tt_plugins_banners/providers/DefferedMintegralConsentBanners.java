package com.privotec.ttplugins.tt_plugins_banners.providers;

/**
 * A consent answer that waits until the Mintegral SDK has loaded.
 */
class DefferedMintegralConsentBanners {
    final boolean gotConsent;
    final boolean isUA;
    final boolean isInEU;
    final boolean isCcpaJurisdiction;

    DefferedMintegralConsentBanners(boolean gotConsent, boolean isUA, boolean isInEU, boolean isCcpaJurisdiction) {
        this.gotConsent = gotConsent;
        this.isUA = isUA;
        this.isInEU = isInEU;
        this.isCcpaJurisdiction = isCcpaJurisdiction;
    }

    DefferedMintegralConsentBanners(boolean gotConsent, boolean isCcpaJurisdiction) {
        this(gotConsent, false, false, isCcpaJurisdiction);
    }
}
