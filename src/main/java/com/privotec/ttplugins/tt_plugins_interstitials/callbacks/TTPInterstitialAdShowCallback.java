/*
 * Receives the display events of an interstitial: shown, failed to show, dismissed, clicked, and
 * paid events carrying revenue data as JSON.
 */
package com.privotec.ttplugins.tt_plugins_interstitials.callbacks;

import org.json.JSONObject;

public interface TTPInterstitialAdShowCallback {

    public void onAdShowedFullScreenContent(String location);

    public void onAdFailedToShowFullScreenContent(String tag);

    public void onAdDismissedFullScreenContent(String location);

    public void onAdClicked(String location);

    public void onPaidEvent(JSONObject data);
}
