/*
 * Forwards one user consent decision to several ad network SDKs, through either their GDPR-style
 * consent calls or their CCPA opt-out calls, and on the GDPR path logs a forwardConsentMode
 * analytics event per network. setConsent, called on the shared object from sharedInstance, is the
 * entry point: it skips forwarding when the consent value matches the last one forwarded, then
 * branches on isCcpaJurisdiction to setConsentCCPA or setConsentGDPR. Mintegral only accepts
 * consent once its SDK reports COMPLETED, so earlier calls park the values in a static deferred
 * record that setDefferedMintegralConsent replays later.
 */
package com.privotec.ttplugins.tt_plugins_banners.providers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.facebook.ads.AdSettings;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.ads.mediation.inmobi.InMobiConsent;
import com.ironsource.mediationsdk.IronSource;
import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mopub.common.MoPub;
import com.mopub.common.privacy.PersonalInfoManager;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.vungle.mediation.VungleConsent;
import com.vungle.warren.Vungle;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class TTPForwardConsentBanners {
    private static final String TAG = TTPForwardConsentBanners.class.getSimpleName();

    /**
     * Latest Mintegral consent that arrived before the Mintegral SDK finished loading, or null
     * when nothing is pending; being static it is shared, and each new deferral overwrites the
     * previous one.
     */
    private static DefferedMintegralConsentBanners mDefferedMintegralConsent;
    private static TTPForwardConsentBanners instance = null;
    /**
     * Last consent value forwarded through setConsent: -1 before the first call, then 1 for
     * consent and 0 for refusal.
     */
    private int mConsentMode = -1;


    private TTPForwardConsentBanners() {

    }

    /**
     * Builds one analytics event describing what was sent to networkName; nothing is logged when
     * analytics is null, and a JSON failure only prints the stack trace. Callers pass gotConsent
     * as isEER, so requestPersonalizedAds mirrors the consent flag.
     */
    private void forwardConsentMode(Analytics analytics, String networkName, boolean isUA, boolean isEER, boolean isRequired){
        if(analytics != null) {
            try {
                JSONObject eventData = new JSONObject();
                eventData.put("adNetwork", networkName);
                eventData.put("isConsentRequired", isRequired);
                eventData.put("isUnderAge", isUA);
                eventData.put("requestPersonalizedAds", isEER);
                analytics.logEvent(1, "forwardConsentMode", eventData, false, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the CCPA state to the Facebook, IronSource, Vungle, Mintegral and Fyber SDKs; unlike
     * the GDPR path, no analytics events are logged here.
     */
    private void setConsentCCPA(Context context, boolean gotConsent){
        Log.d(TAG, "setConsentCCPA:: ");
        setConsentFacebookCCPA(gotConsent);
        setConsentIronSourceCCPA(gotConsent);
        setConsentVungleCCPA(gotConsent);
        setConsentMintegralCCPA(gotConsent);
        setConsentFyberCCPA(gotConsent);
    }

    private void setConsentFacebookCCPA(boolean gotConsent) {
        Log.d(TAG, "setConsentFacebookCCPA gotConsent " + (gotConsent ? "YES" : "NO"));
        // Consent clears Facebook data processing options with an empty array; refusal sets the
        // LDU option along with the two fixed numeric arguments.
        if(gotConsent){
            AdSettings.setDataProcessingOptions(new String[]{});
        } else {
            AdSettings.setDataProcessingOptions(new String[] {"LDU"}, 1, 1000);
        }

    }

    private void setConsentInMobi(boolean gotConsent, boolean isUA, boolean isRequired, Analytics analytics) {
        Log.d(TAG, "setConsentInMobi gotConsent " + (gotConsent ? "YES" : "NO") + " isUA " + (isUA ? "YES" : "NO"));
        // The gdpr field is always "1"; if a put throws, the partly filled object is still passed
        // to InMobi.
        JSONObject consentObject = new JSONObject();
        try {
            consentObject.put("gdpr_consent_available", gotConsent);
            consentObject.put("gdpr", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        InMobiConsent.updateGDPRConsent(consentObject);
        forwardConsentMode(analytics, "inmobi", isUA, gotConsent, isRequired);
    }

    private void setConsentIronSourceCCPA(boolean gotConsent) {
        Log.d(TAG, "setConsentIronSourceCCPA gotConsent " + (gotConsent ? "YES" : "NO"));
        // The value is inverted: consent gives do_not_sell "NO", refusal gives "YES".
        IronSource.setMetaData("do_not_sell", gotConsent ? "NO" : "YES");
    }

    private void setConsentMintegral(Context context, boolean gotConsent, boolean isUA, boolean isRequired, Analytics analytics) {
        MIntegralSDK mIntegralSDK = MIntegralSDKFactory.getMIntegralSDK();
        // Only a COMPLETED SDK takes the setting; applying it clears the pending record so
        // setDefferedMintegralConsent cannot replay stale values later.
        if(mIntegralSDK.getStatus() == MIntegralSDK.PLUGIN_LOAD_STATUS.COMPLETED) {
            Log.d(TAG, "setConsentMintegral gotConsent " + (gotConsent ? "YES" : "NO") + " isUA " + (isUA ? "YES" : "NO"));
            mIntegralSDK.setUserPrivateInfoType(context, "authority_all_info", gotConsent ? 1 : 0);
            forwardConsentMode(analytics, "mintegral", isUA, gotConsent, isRequired);
            mDefferedMintegralConsent = null;
        }
        else {
            // SDK not loaded yet - keep the consent to apply it later
            mDefferedMintegralConsent = new DefferedMintegralConsentBanners(gotConsent, isUA, isRequired, false);
        }
    }

    private void setConsentMintegralCCPA(boolean gotConsent) {
        MIntegralSDK mIntegralSDK = MIntegralSDKFactory.getMIntegralSDK();
        if(mIntegralSDK.getStatus() == MIntegralSDK.PLUGIN_LOAD_STATUS.COMPLETED) {
            Log.d(TAG, "setConsentMintegralCCPA gotConsent " + (gotConsent ? "YES" : "NO"));
            // Do-not-track is the inverse of consent.
            mIntegralSDK.setDoNotTrackStatus(!gotConsent);
            mDefferedMintegralConsent = null;
        }
        else {
            // Parks the CCPA value for replay, replacing any pending GDPR record.
            mDefferedMintegralConsent = new DefferedMintegralConsentBanners(gotConsent, true);
        }
    }

    private void setConsentVungle(boolean gotConsent, boolean isUA, String vungleVer, boolean isRequired, Analytics analytics) {
        Log.d(TAG, "setConsentVungle gotConsent " + (gotConsent ? "YES" : "NO") + " isUA " + (isUA ? "YES" : "NO"));
        // A null version falls back to "1.0" before it is passed along with the consent status.
        if(vungleVer == null) {
            vungleVer = "1.0";
        }
        VungleConsent.updateConsentStatus(gotConsent ? Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT, vungleVer);
        forwardConsentMode(analytics, "vungle", isUA, gotConsent, isRequired);
    }

    private void setConsentVungleCCPA(boolean gotConsent) {
        Log.d(TAG, "setConsentVungleCCPA gotConsent " + (gotConsent ? "YES" : "NO"));
        Vungle.updateCCPAStatus(gotConsent ? Vungle.Consent.OPTED_IN  : Vungle.Consent.OPTED_OUT);
    }

    private void setConsetApplovin(Context context, boolean gotConsent, boolean isUA, boolean isRequired, Analytics analytics) {
        Log.d(TAG, "setConsetApplovin gotConsent " + (gotConsent ? "YES" : "NO") + " isUA " + (isUA ? "YES" : "NO"));
        AppLovinPrivacySettings.setHasUserConsent(gotConsent, context);
        // AppLovin gets the age restriction from isUA, separately from the consent flag.
        AppLovinPrivacySettings.setIsAgeRestrictedUser(isUA, context);
        forwardConsentMode(analytics, "applovin", isUA, gotConsent, isRequired);
    }

    private void setConsetIronSource(boolean gotConsent, boolean isUA, boolean isRequired, Analytics analytics) {
        Log.d(TAG, "setConsetIronSource gotConsent " + (gotConsent ? "YES" : "NO") + " isUA " + (isUA ? "YES" : "NO"));
        IronSource.setConsent(gotConsent);
        forwardConsentMode(analytics, "ironsource", isUA, gotConsent, isRequired);
    }

    private void setConsetMopub(boolean gotConsent, boolean isUA, boolean isRequired, Analytics analytics) {
        Log.d(TAG, "setConsetMopub gotConsent " + (gotConsent ? "YES" : "NO") + " isUA " + (isUA ? "YES" : "NO"));
        PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
        // When MoPub returns no PersonalInfoManager, the consent call is skipped but the analytics
        // event is still logged.
        if (personalInfoManager != null) {
            if (gotConsent) {
                personalInfoManager.grantConsent();
            } else {
                personalInfoManager.revokeConsent();
            }
        }
        forwardConsentMode(analytics,"mopub", isUA, gotConsent, isRequired);
    }

    /**
     * Lazily creates the single instance; the second null check inside the class lock stops two
     * racing threads from each building one.
     */
    public static TTPForwardConsentBanners sharedInstance(){
        if(null == instance){
            synchronized (TTPForwardConsentBanners.class) {
                if(null == instance){
                    instance = new TTPForwardConsentBanners();
                }
            }
        }
        return instance;
    }

    /**
     * Deduplicates on gotConsent alone: calls with true, true, false forward on the first
     * (previous -1), skip the second (previous 1 matches true) and forward the third. A change in
     * isUA, isRequired or jurisdiction with the same consent is not forwarded. mConsentMode is
     * updated before forwarding, so a later call with the same value is skipped even if this
     * forwarding throws partway.
     */
    protected void setConsent(Context context, boolean gotConsent, boolean isUA, String vungleVer, boolean isRequired, Analytics analytics, boolean isCcpaJurisdiction) {
        int prevConsentMode =  mConsentMode;
        mConsentMode = gotConsent ? 1 : 0;
        if(prevConsentMode != -1 && gotConsent == (prevConsentMode == 1)){
            Log.d(TAG, "setConsent No need to set consent - consent has not changed.");
        } else {
            if(isCcpaJurisdiction){
                setConsentCCPA(context, gotConsent);
            } else {
                setConsentGDPR(context, gotConsent, isUA, vungleVer, isRequired, analytics);
            }
        }
    }

    public void setConsentFyber(boolean gotConsent, boolean isUA, boolean isRequired, Analytics analytics) {
        Log.d(TAG, "setConsentFyber gotConsent " + (gotConsent ? "YES" : "NO") + " isUA " + (isUA ? "YES" : "NO"));
        InneractiveAdManager.setGdprConsent(gotConsent);
        forwardConsentMode(analytics, "fyber", isUA, gotConsent, isRequired);
    }

    public void setConsentFyberCCPA(boolean gotConsent) {
        Log.d(TAG, "setConsentFyberCCPA gotConsent " + (gotConsent ? "YES" : "NO"));
        // Fyber receives one of two fixed US privacy strings, chosen by consent.
        if(gotConsent){
            InneractiveAdManager.setUSPrivacyString("1YNN");
        }
        else {
            InneractiveAdManager.setUSPrivacyString("1YYN");
        }
    }

    /**
     * Calls each network setter in turn, each logging its own event, then logs an admob event
     * without any SDK call; a deferred Mintegral logs nothing until it is replayed.
     */
    protected void setConsentGDPR(Context context, boolean gotConsent, boolean isUA, String vungleVer, boolean isRequired, Analytics analytics) {
        Log.d(TAG, "setConsentGDPR:: ");
        setConsetApplovin(context, gotConsent, isUA, isRequired, analytics);
        setConsetIronSource(gotConsent, isUA, isRequired, analytics);
        setConsetMopub(gotConsent, isUA, isRequired, analytics);
        setConsentInMobi(gotConsent, isUA, isRequired, analytics);
        setConsentVungle(gotConsent, isUA, vungleVer, isRequired, analytics);
        setConsentMintegral(context, gotConsent, isUA, isRequired, analytics);
        setConsentFyber(gotConsent, isUA, isRequired, analytics);
        forwardConsentMode(analytics, "admob", isUA, gotConsent, isRequired);
    }

    /**
     * Does nothing when no Mintegral consent is pending; if the SDK is still not COMPLETED, the
     * setter stores a fresh record, so the value stays pending.
     */
    public void setDefferedMintegralConsent (Context context, Analytics analytics) {
        if(mDefferedMintegralConsent == null) {
            return;
        }
        Log.d(TAG, "setDefferedMintegralConsent:: ");
        if(mDefferedMintegralConsent.isCcpaJurisdiction) {
            setConsentMintegralCCPA(mDefferedMintegralConsent.gotConsent);
        } else {
            // The stored isInEU value is passed in the isRequired position.
            setConsentMintegral(context, mDefferedMintegralConsent.gotConsent, mDefferedMintegralConsent.isUA, mDefferedMintegralConsent.isInEU, analytics);
         }
    }
}
