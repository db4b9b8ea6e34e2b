/*
 * Tests that TTPForwardConsentBanners passes a consent answer into each ad network's privacy
 * settings, reading the results from those libraries' static fields. setConsent takes a context,
 * two flags, a version string, a flag, an optional Analytics, and a last flag. That last flag
 * selects the CCPA path when true and the GDPR path when false. The GDPR path sends one
 * forwardConsentMode event per network to the Analytics, while the CCPA path sends none.
 * MIntegralSDK settings are written only when its status is COMPLETED.
 */
package com.privotec.ttplugins.tt_plugins_banners.providers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.facebook.ads.AdSettings;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.ads.mediation.inmobi.InMobiConsent;
import com.ironsource.mediationsdk.IronSource;
import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mopub.common.MoPub;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.vungle.mediation.VungleConsent;
import com.vungle.warren.Vungle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The singleton and the stand-ins keep their state between tests, so each test first sets the
 * answer opposite to the one it checks.
 */
@RunWith(RobolectricTestRunner.class)
public class TTPForwardConsentBannersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TTPForwardConsentBanners banners = TTPForwardConsentBanners.sharedInstance();
    private final MIntegralSDK mintegral = MIntegralSDKFactory.getMIntegralSDK();
    private final List<String> networks = new ArrayList<>();
    /**
     * Records each event as its name and adNetwork parameter, for example "forwardConsentMode
     * applovin".
     */
    private final Analytics analytics = (targets, name, params, timed, internal) -> networks.add(name + " " + params.optString("adNetwork"));

    @Test
    public void gdprReachesEveryNetworkOnceAndAChangeAgain() {
        // With no Analytics this reset records nothing, yet it makes the next call a change.
        banners.setConsent(context, false, false, null, true, null, false);
        // The first flag grants consent and the second sets the age-restricted flag, both read
        // back from AppLovinPrivacySettings below.
        banners.setConsent(context, true, true, null, true, analytics, false);
        assertEquals(true, AppLovinPrivacySettings.hasUserConsent);
        assertEquals(true, AppLovinPrivacySettings.isAgeRestrictedUser);
        assertEquals(true, IronSource.consent);
        assertEquals(true, MoPub.getPersonalInformationManager().consentGranted);
        assertTrue(InMobiConsent.consent.optBoolean("gdpr_consent_available"));
        assertEquals(Vungle.Consent.OPTED_IN, VungleConsent.consentStatus);
        assertEquals("1.0", VungleConsent.consentMessageVersion);
        // The grant reaches MIntegralSDK as the Integer 1 under authority_all_info.
        assertEquals(Integer.valueOf(1), mintegral.userPrivateInfo.get("authority_all_info"));
        assertEquals(true, InneractiveAdManager.gdprConsent);
        // One event per network in this fixed order, eight in all.
        assertEquals(List.of("forwardConsentMode applovin", "forwardConsentMode ironsource", "forwardConsentMode mopub",
                "forwardConsentMode inmobi", "forwardConsentMode vungle", "forwardConsentMode mintegral",
                "forwardConsentMode fyber", "forwardConsentMode admob"), networks);

        // Granting again, now with version 2.0 and the fifth flag false, forwards nothing: no new
        // event, and the version stays 1.0.
        banners.setConsent(context, true, false, "2.0", false, analytics, false);
        assertEquals(8, networks.size());
        assertEquals("1.0", VungleConsent.consentMessageVersion);

        // Withdrawing consent is a change and is forwarded even with no Analytics; only the events
        // are skipped.
        banners.setConsent(context, false, false, "2.0", true, null, false);
        assertEquals(false, MoPub.getPersonalInformationManager().consentGranted);
        assertEquals(Vungle.Consent.OPTED_OUT, VungleConsent.consentStatus);
        assertEquals("2.0", VungleConsent.consentMessageVersion);
        assertEquals(8, networks.size());
    }

    @Test
    public void ccpaReachesItsFiveNetworksWithoutEvents() {
        // The last flag true takes the CCPA path; this opt-in with no Analytics makes the next
        // call a change.
        banners.setConsent(context, true, false, null, true, null, true);
        // Opting out sets each library's restricted value, for example the LDU processing option
        // and do_not_sell set to YES.
        banners.setConsent(context, false, false, null, true, analytics, true);
        assertArrayEquals(new String[]{"LDU"}, AdSettings.dataProcessingOptions);
        assertEquals("YES", IronSource.metaData.get("do_not_sell"));
        assertEquals(Vungle.Consent.OPTED_OUT, Vungle.ccpaStatus);
        assertEquals(true, mintegral.doNotTrack);
        // 1YYN when opted out, and 1YNN after the opt-in below.
        assertEquals("1YYN", InneractiveAdManager.usPrivacyString);

        banners.setConsent(context, true, false, null, true, analytics, true);
        assertArrayEquals(new String[0], AdSettings.dataProcessingOptions);
        assertEquals("NO", IronSource.metaData.get("do_not_sell"));
        assertEquals(Vungle.Consent.OPTED_IN, Vungle.ccpaStatus);
        assertEquals(false, mintegral.doNotTrack);
        assertEquals("1YNN", InneractiveAdManager.usPrivacyString);
        // CCPA changes send no events even though an Analytics was given.
        assertTrue(networks.isEmpty());
    }

    @Test
    public void mintegralWaitsForItsSdkAndTakesTheLatestAnswer() {
        banners.setConsent(context, false, false, null, true, null, false);
        // Marks the SDK as still loading and empties its settings, so any write would show.
        mintegral.status = MIntegralSDK.PLUGIN_LOAD_STATUS.LOADING;
        mintegral.userPrivateInfo.clear();
        mintegral.doNotTrack = null;
        banners.setConsent(context, true, false, null, true, analytics, false);
        // A GDPR grant and then a CCPA opt-out arrive while loading; the opt-out is the latest
        // answer.
        banners.setConsent(context, false, false, null, true, analytics, true);
        // Still loading, so the deferred call applies nothing yet.
        banners.setDefferedMintegralConsent(context, analytics);
        assertTrue(mintegral.userPrivateInfo.isEmpty());
        assertNull(mintegral.doNotTrack);

        mintegral.status = MIntegralSDK.PLUGIN_LOAD_STATUS.COMPLETED;
        // Once the SDK has loaded, only the latest answer is applied: doNotTrack becomes true and
        // the GDPR field stays empty.
        banners.setDefferedMintegralConsent(context, analytics);
        assertEquals(true, mintegral.doNotTrack);
        assertTrue(mintegral.userPrivateInfo.isEmpty());
        // Neither the calls made while loading nor the deferred one sent a mintegral event.
        assertFalse(networks.contains("forwardConsentMode mintegral"));
    }
}
