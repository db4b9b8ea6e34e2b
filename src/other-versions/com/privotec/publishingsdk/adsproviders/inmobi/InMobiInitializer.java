/*
 * Builds a GDPR consent JSON object from the consent instructor and passes it to the InMobi SDK
 * through a lazily created singleton. The first init call starts the SDK with that consent. Later
 * init calls, and every setConsent call, only push the refreshed consent.
 */
package com.privotec.publishingsdk.adsproviders.inmobi;

import android.app.Activity;
import android.util.Log;

import com.inmobi.sdk.InMobiSdk;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConsentInstructor;

import org.json.JSONException;
import org.json.JSONObject;

public class InMobiInitializer {
    private static final String TAG = InMobiInitializer.class.getSimpleName();

    private static InMobiInitializer mInstance = null;
    /**
     * Set before InMobiSdk.init runs, so the SDK is started at most once per process.
     */
    private boolean didInit = false;

    private InMobiInitializer() {

    }

    public static InMobiInitializer instance() {
        if (mInstance == null) {
            synchronized (InMobiInitializer.class) {
                if (mInstance == null) {
                    mInstance = new InMobiInitializer();
                }
            }
        }
        return mInstance;
    }

    public static void setConsent(Activity activity) {
        try {
            JSONObject consentObject = new JSONObject();
            ConsentInstructor consentInstructor = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
            // "gdpr" is 1 for EU users and 0 otherwise, while consent availability is sent as the
            // string "true" or "false", not as a boolean.
            consentObject.put("gdpr", (consentInstructor.isInEU()) ? 1 : 0 );
            consentObject.put("gdpr_consent_available", consentInstructor.shouldConsent("inmobi") ? "true" : "false" );
            InMobiSdk.updateGDPRConsent(consentObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    public void init(Activity activity, String accountId) {
        try {
            JSONObject consentObject = new JSONObject();
            // Consent is rebuilt on every call, so that repeat calls reach the else branch with
            // the current state.
            ConsentInstructor consentInstructor = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
            consentObject.put("gdpr", (consentInstructor.isInEU()) ? 1 : 0 );
            consentObject.put("gdpr_consent_available", consentInstructor.shouldConsent("inmobi") ? "true" : "false" );
            // The second check inside the lock on this lets only one of several concurrent first
            // calls start the SDK.
            if (!didInit) {
                synchronized (this) {
                    if (!didInit) {
                        didInit = true;
                        Log.v(TAG, "init:: accountId = " + accountId);
                        InMobiSdk.init(activity, accountId, consentObject);
                    }
                }
            } else {
                InMobiSdk.updateGDPRConsent(consentObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
