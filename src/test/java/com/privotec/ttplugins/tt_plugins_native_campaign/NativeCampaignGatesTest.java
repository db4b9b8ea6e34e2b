/*
 * Builds NativeCampaignImpl through campaign(), which makes a fresh TTPServiceManager from the
 * services map on every call. A test therefore installs a fake Billing, RemoteConfig or
 * PrivacySettings before building, then keeps the listener the campaign registers with it. The
 * video manager answers with v1 and empty properties, so only the campaign's own rules decide, and
 * a non-null getProperties result means the campaign would show. Delegate calls are recorded in
 * order so tests can check which requests the campaign made.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.interfaces.Billing;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * NativeCampaignImpl's gates and display counter, over a video manager that always has a video.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCampaignGatesTest {
    private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final List<String> delegateCalls = new ArrayList<>();
    /**
     * Each of these three fields holds the listener from the most recently built campaign, since
     * every registration overwrites it. A field stays null when the matching service is not
     * installed.
     */
    private TTPNoAdsItemPurchased noAdsListener;
    private RemoteConfig.Listener remoteConfigListener;
    private PrivacySettings.Listener consentListener;

    private NativeCampaignImpl campaign(JSONObject configuration) throws JSONException {
        // A closed loopback port: the configuration fetch at resume fails at once.
        JSONObject sdkConfiguration = new JSONObject().put("nativeCampaign",
                new JSONObject().put("serverDomain", "http://127.0.0.1:9"));
        TTPServiceManager.ServiceMap serviceMap = new TTPServiceManager(controller.get(), sdkConfiguration, services).getServiceMap();
        NativeCampaignVideoMgr.Listener noListener = new NativeCampaignVideoMgr.Listener() {
            public void onNewConfigSet() { }
            public void onVideoMgrReady(boolean isReady) { }
        };
        NativeCampaignVideoMgr videoMgr = new NativeCampaignVideoMgr(serviceMap, noListener) {
            @Override
            public String chooseVideoId() {
                return "v1";
            }

            @Override
            public JSONObject getProperties(String location, String videoId) {
                return new JSONObject();
            }
        };
        TTPNativeCampaignDelegate delegate = new TTPNativeCampaignDelegate() {
            public void onIsReady() { delegateCalls.add("isReady"); }
            public void onRequestShow() { delegateCalls.add("requestShow"); }
            public void onRequestHide() { delegateCalls.add("requestHide"); }
        };
        return new NativeCampaignImpl(serviceMap, null, videoMgr, configuration, delegate);
    }

    @Test
    public void showsEveryXthRequestFromTheConfiguredSession() throws JSONException {
        // With showEveryXDisplays 3, the getProperties calls after resume go show, null, null,
        // show: the first request and then every third one. The two isReady calls before them do
        // not move that count. An empty configuration answers getProperties before any resume in
        // the next tests, so the null before resume here comes from firstDisplayAtSession 1, which
        // the resume meets.
        NativeCampaignImpl campaign = campaign(new JSONObject().put("showEveryXDisplays", 3).put("firstDisplayAtSession", 1));
        assertNull(campaign.getProperties("menu"));

        controller.start().resume();
        assertTrue(campaign.isReady("menu"));
        assertTrue(campaign.isReady("menu"));
        assertNotNull(campaign.getProperties("menu"));
        assertNull(campaign.getProperties("menu"));
        assertNull(campaign.getProperties("menu"));
        assertNotNull(campaign.getProperties("menu"));
    }

    @Test
    public void noAdsPurchaseHoldsItBackAndALaterPurchaseAsksToHide() throws JSONException {
        // An array, so the anonymous Billing reads the value the test changes between the two
        // campaigns.
        final boolean[] purchased = {true};
        services.put(Billing.class, new Billing() {
            public boolean isNoAdsItemPurchased() { return purchased[0]; }
            public void registerNoAdsItemPurchasedListener(TTPNoAdsItemPurchased listener) { noAdsListener = listener; }
        });
        assertNull(campaign(new JSONObject()).getProperties("menu"));

        purchased[0] = false;
        NativeCampaignImpl campaign = campaign(new JSONObject());
        assertNotNull(campaign.getProperties("menu"));
        // A purchase reported after the campaign is built asks the delegate to hide, and no
        // further properties are given.
        noAdsListener.noAdsPurchased(true);
        assertEquals(List.of("requestHide"), delegateCalls);
        assertNull(campaign.getProperties("menu"));
    }

    @Test
    public void disabledByTheConfigurationOrByRemoteConfig() throws JSONException {
        assertNull(campaign(new JSONObject().put("enable", false)).getProperties("menu"));

        services.put(RemoteConfig.class, new RemoteConfig() {
            // With remote config enabled, the campaign holds back until onRemoteConfigReady
            // arrives.
            public boolean isEnabled() { return true; }
            public void addListener(Listener listener) { remoteConfigListener = listener; }
        });
        NativeCampaignImpl waiting = campaign(new JSONObject());
        assertNull(waiting.getProperties("menu"));
        remoteConfigListener.onRemoteConfigReady(new JSONObject().put("disableAds", false));
        assertNotNull(waiting.getProperties("menu"));

        NativeCampaignImpl disabled = campaign(new JSONObject());
        // This reaches the disabled campaign only, because building it replaced the listener kept
        // from waiting.
        remoteConfigListener.onRemoteConfigReady(new JSONObject().put("disableAds", true));
        assertNull(disabled.getProperties("menu"));
    }

    @Test
    public void unknownConsentWaitsAndARequestMadeMeanwhileAsksToShowWhenReady() throws JSONException {
        services.put(PrivacySettings.class, new PrivacySettings() {
            // getConsent keeps answering UNKNOWN even after onConsentUpdate below, so the update
            // call alone ends the wait.
            public ConsentType getConsent() { return ConsentType.UNKNOWN; }
            public void addListener(Listener listener) { consentListener = listener; }
            public HashMap<String, Object> getPrivacyMap() { return new HashMap<>(); }
        });
        NativeCampaignImpl campaign = campaign(new JSONObject());
        assertNull(campaign.getProperties("menu"));
        // While the campaign is waiting, a ready-state change does not reach onIsReady.
        campaign.nativeCampaignReadyStateChange();
        assertFalse(delegateCalls.contains("isReady"));

        consentListener.onConsentUpdate();
        campaign.nativeCampaignReadyStateChange();
        // The request made at the earlier null getProperties is remembered, so once ready the
        // delegate is also asked to show.
        assertEquals(List.of("isReady", "requestShow"), delegateCalls);
    }
}
