/*
 * Gives the consent answer and a map of privacy values, such as gdpr set to 1 in the tests, and
 * notifies listeners of consent updates.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.enums.ConsentType;

import java.util.HashMap;

public interface PrivacySettings {
    interface Listener {
        void onConsentUpdate();
    }

    ConsentType getConsent();

    void addListener(Listener listener);

    HashMap<String, Object> getPrivacyMap();
}
