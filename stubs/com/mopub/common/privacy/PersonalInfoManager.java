// Stand-in for MoPub's personal info manager (the real SDK is not in this build); keeps what it was told.
package com.mopub.common.privacy;

public class PersonalInfoManager {
    public Boolean consentGranted;

    public void grantConsent() {
        consentGranted = true;
    }

    public void revokeConsent() {
        consentGranted = false;
    }
}
