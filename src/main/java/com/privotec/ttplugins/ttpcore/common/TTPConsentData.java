package com.privotec.ttplugins.ttpcore.common;

import java.util.HashMap;

/**
 * The privacy values that the privacy module gives, as the Amazon loader forwards them.
 */
public class TTPConsentData {
    private final HashMap<String, Object> mPrivacyMap;

    public TTPConsentData(HashMap<String, Object> privacyMap) {
        mPrivacyMap = privacyMap;
    }

    public HashMap<String, Object> getPrivacyMap() {
        return mPrivacyMap;
    }
}
