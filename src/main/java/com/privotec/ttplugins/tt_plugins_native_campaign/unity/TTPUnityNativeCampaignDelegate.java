package com.privotec.ttplugins.tt_plugins_native_campaign.unity;

import com.privotec.ttplugins.tt_plugins_native_campaign.TTPNativeCampaignDelegate;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

/**
 * Sends each call to the Unity game as a message.
 */
public class TTPUnityNativeCampaignDelegate implements TTPNativeCampaignDelegate {
    private final TTPUnityMessenger mUnityMessenger;

    public TTPUnityNativeCampaignDelegate(TTPUnityMessenger unityMessenger) {
        mUnityMessenger = unityMessenger;
    }

    @Override
    public void onIsReady() {
        mUnityMessenger.unityMessage("OnNativeCampaignIsReady", "");
    }

    @Override
    public void onRequestShow() {
        mUnityMessenger.unityMessage("OnNativeCampaignRequestShow", "");
    }

    @Override
    public void onRequestHide() {
        mUnityMessenger.unityMessage("OnNativeCampaignRequestHide", "");
    }
}
