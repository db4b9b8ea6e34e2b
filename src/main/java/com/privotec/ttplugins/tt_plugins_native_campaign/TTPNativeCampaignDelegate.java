package com.privotec.ttplugins.tt_plugins_native_campaign;

/**
 * Tells the host what the native campaign needs from it.
 */
public interface TTPNativeCampaignDelegate {
    void onIsReady();

    void onRequestShow();

    void onRequestHide();
}
