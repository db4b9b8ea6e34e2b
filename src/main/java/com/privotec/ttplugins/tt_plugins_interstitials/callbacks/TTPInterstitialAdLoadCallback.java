package com.privotec.ttplugins.tt_plugins_interstitials.callbacks;

public interface TTPInterstitialAdLoadCallback {

    public void onRequest();

    public void onAdLoaded(String adCallback);

    public void onAdFailedToLoad(String adCallback, String error);

    public void onAdRevenueReceived(double revenue);
}
