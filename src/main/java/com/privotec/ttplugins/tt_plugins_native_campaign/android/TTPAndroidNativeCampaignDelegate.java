package com.privotec.ttplugins.tt_plugins_native_campaign.android;

import android.util.Log;

import com.privotec.ttplugins.tt_plugins_native_campaign.TTPNativeCampaignDelegate;

/**
 * An Android app polls isReady and getProperties itself, so each call is only logged.
 */
public class TTPAndroidNativeCampaignDelegate implements TTPNativeCampaignDelegate {
    private static final String TAG = TTPAndroidNativeCampaignDelegate.class.getSimpleName();

    @Override
    public void onIsReady() {
        Log.d(TAG, "onIsReady");
    }

    @Override
    public void onRequestShow() {
        Log.d(TAG, "onRequestShow");
    }

    @Override
    public void onRequestHide() {
        Log.d(TAG, "onRequestHide");
    }
}
