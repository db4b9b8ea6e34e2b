/*
 * Forwards user consent to the Chartboost SDK and logs a forwardConsentMode analytics event for
 * it. setConsent, called on the instance from sharedInstance, forwards only when gotConsent
 * differs from the last forwarded value; its vungleVer argument is not used here.
 */
package com.privotec.ttplugins.tt_plugins_crosspromotion;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;

import com.chartboost.sdk.Chartboost;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class TTPForwardConsentCrossPromotion {
    private static final String TAG = TTPForwardConsentCrossPromotion.class.getSimpleName();

    private static TTPForwardConsentCrossPromotion instance = null;
    /**
     * -1 until the first setConsent call, then 1 for consent or 0 for refusal.
     */
    private int mConsentMode = -1;


    private TTPForwardConsentCrossPromotion() {
    }

    /**
     * Skips logging when analytics is null; gotConsent arrives as isEER and is logged as
     * requestPersonalizedAds.
     */
    private void forwardConsentMode(Analytics analytics, String networkName, boolean isUA, boolean isEER, boolean isRequired) {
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

    private void setConsetChartboost(Context context, boolean gotConsent, boolean isUA, boolean isRequired, Analytics analytics) {
        Log.d(TAG, "setConsetChartboost gotConsent " + (gotConsent ? "YES" : "NO") + " isUA " + (isUA ? "YES" : "NO"));
        // Refusal maps to NO_BEHAVIORAL, consent to YES_BEHAVIORAL.
        if(!gotConsent) {
            Chartboost.setPIDataUseConsent(context, Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL);
        } else {
            Chartboost.setPIDataUseConsent(context, Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL);
        }
        forwardConsentMode(analytics, "chartboost", isUA, gotConsent, isRequired);
    }

    /**
     * The second null check under the class lock keeps racing threads from creating two instances.
     */
    public static TTPForwardConsentCrossPromotion sharedInstance(){
        if(null == instance){
            synchronized (TTPForwardConsentCrossPromotion.class) {
                if(null == instance){
                    instance = new TTPForwardConsentCrossPromotion();
                }
            }
        }
        return instance;
    }

    /**
     * Example: true then true forwards only once, because the second call finds 1; a following
     * false forwards again. The mode is stored before forwarding.
     */
    protected void setConsent(Context context, boolean gotConsent, boolean isUA, String vungleVer, boolean isRequired, Analytics analytics) {
        int prevConsentMode =  mConsentMode;
        mConsentMode = gotConsent ? 1 : 0;
        if(prevConsentMode != -1 && gotConsent == (prevConsentMode == 1)){
            Log.d(TAG, "setConsent No need to set consent - consent has not changed.");
        } else {
            setConsetChartboost(context, gotConsent, isUA, isRequired, analytics);
        }
    }
}
