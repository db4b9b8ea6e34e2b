/*
 * Wraps an interstitials provider with a local status that moves through NotCached, Caching,
 * Cached and Showing. cacheAdIfNeeded or cacheAd sets Caching and asks the provider to load under
 * the current key. The provider's events arrive through the listener registered in the
 * constructor; they move the status to Cached or back to NotCached and are forwarded to the load
 * or show callbacks. show switches to Showing on the UI thread before handing off to the provider,
 * and a close or failed show resets the status to NotCached so a later cacheAdIfNeeded can load
 * again. Each status change is mirrored into a breadcrumb key.
 */
package com.privotec.ttplugins.tt_plugins_interstitials;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.privotec.ttplugins.tt_plugins_interstitials.callbacks.TTPInterstitialAdLoadCallback;
import com.privotec.ttplugins.tt_plugins_interstitials.callbacks.TTPInterstitialAdShowCallback;
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdEventsListener;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsProvider;

import org.json.JSONObject;

public class TTPInterstitialAd {

    private static final String TAG = TTPInterstitialAd.class.getSimpleName();

    private final Activity mActivity;
    private final TTPInterstitialsProvider mInterstitialsProvider;

    private final TTPInterstitialAdLoadCallback mInterstitialAdLoadCallback;
    private final TTPInterstitialAdShowCallback mInterstitialAdShowCallback;
    private TTPInterstitialStatus mStatus;
    private boolean mEnabled;
    private String mKey;

    /**
     * The provider listener is registered here, so all later provider events for this instance go
     * through the handlers below; a new ad starts enabled and NotCached.
     */
    public TTPInterstitialAd(String key,
                             Activity activity,
                             TTPInterstitialsProvider interstitialsProvider,
                             TTPInterstitialAdLoadCallback interstitialAdLoadCallback,
                             TTPInterstitialAdShowCallback interstitialAdShowCallback) {
        Log.d(TAG, "init:key=" + key);
        mKey = key;
        mEnabled = true;
        mActivity = activity;
        setStatus(TTPInterstitialStatus.NotCached);
        mInterstitialsProvider = interstitialsProvider;
        mInterstitialAdLoadCallback = interstitialAdLoadCallback;
        mInterstitialAdShowCallback = interstitialAdShowCallback;
        mInterstitialsProvider.setListener(new TTPAdEventsListener() {
            // Status becomes Cached before the load callback runs, so a callback that checks
            // isReady already sees the new state.
            @Override
            public void onAdLoaded(String adCallback) {
                Log.d(TAG, "onAdLoaded:");
                synchronized (this) {
                    setStatus(TTPInterstitialStatus.Cached);
                }
                mInterstitialAdLoadCallback.onAdLoaded(adCallback);
            }

            @Override
            public void onAdRevenueReceived(double revenue) {
                Log.d(TAG, "onAdRevenueReceived: " + revenue);
                mInterstitialAdLoadCallback.onAdRevenueReceived(revenue);
            }

            @Override
            public void onAdFailedToLoad(String adCallback, String error) {
                Log.d(TAG, "onAdFailedToLoad:" + error);
                synchronized (this) {
                    setStatus(TTPInterstitialStatus.NotCached);
                }
                mInterstitialAdLoadCallback.onAdFailedToLoad(adCallback, error);
            }

            @Override
            public void onAdFailedToShow(String adCallback) {
                synchronized (this) {
                    setStatus(TTPInterstitialStatus.NotCached);
                }
                mInterstitialAdShowCallback.onAdFailedToShowFullScreenContent(adCallback);
            }

            // A successful show leaves the status at Showing; only a close or a failed show
            // returns it to NotCached.
            @Override
            public void onAdShown(String adCallback) {
                Log.v(TAG, "local log - adShow , params - " + mInterstitialsProvider.getAdShowEventParameters());
                Log.v(TAG, "local log - custom_ad_impression , params - " + mInterstitialsProvider.createFirebaseAdImpressionEvent());
                mInterstitialAdShowCallback.onAdShowedFullScreenContent(adCallback);
            }

            // Resetting to NotCached on dismissal is what lets cacheAdIfNeeded request a fresh ad
            // afterward.
            @Override
            public void onAdClosed(String adCallback) {
                synchronized (this) {
                    setStatus(TTPInterstitialStatus.NotCached);
                }
                mInterstitialAdShowCallback.onAdDismissedFullScreenContent(adCallback);
            }

            @Override
            public void onAdClicked(String adCallback) {
                mInterstitialAdShowCallback.onAdClicked(adCallback);
            }

            // Impression-level revenue data is passed to the show callback's onPaidEvent as
            // received.
            @Override
            public void onILRD(JSONObject data) {
                mInterstitialAdShowCallback.onPaidEvent(data);
            }
        });
    }

    /**
     * The breadcrumb reads "true" only for Cached; Caching and Showing both record "false".
     */
    private void setStatus(TTPInterstitialStatus status) {
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, status == TTPInterstitialStatus.Cached ? "true" : "false");
        synchronized (this) {
            mStatus = status;
        }
    }

    public synchronized boolean notCached() {
        return mStatus == TTPInterstitialStatus.NotCached;
    }

    public synchronized boolean cached() {
        return mStatus == TTPInterstitialStatus.Cached;
    }

    public synchronized boolean isViewVisible() {
        return mStatus == TTPInterstitialStatus.Showing;
    }

    public boolean keyIsEmpty() {
        return TextUtils.isEmpty(mKey);
    }

    public boolean enabled() {
        return mEnabled;
    }

    /**
     * Only stored here; nothing in this class reads the flag besides enabled().
     */
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }

    /**
     * Asks the provider directly, independent of the local status.
     */
    public boolean isLoaded() {
        return mInterstitialsProvider.loaded();
    }

    /**
     * Both must hold: for example, a provider that reports loaded while the status is Showing
     * gives false.
     */
    public boolean isReady() {
        return isLoaded() && cached();
    }

    public synchronized void setStatusNotCached() {
        setStatus(TTPInterstitialStatus.NotCached);
    }

    public void cacheAdIfNeeded() {
        Log.d(TAG, "cacheAdIfNeeded:");
        if (keyIsEmpty()) {
            Log.d(TAG, "Missing interstitial key - ad will not load");
            return;
        }

        // Loads only from NotCached with nothing loaded in the provider; Caching, Cached and
        // Showing all skip, so no second request is made while one is pending.
        if (notCached() && !isLoaded()) {
            cacheAd();
        }
    }

    /**
     * Sets Caching and calls onRequest before the provider load, so the request callback comes
     * before any load result the provider reports.
     */
    public void cacheAd() {
        Log.d(TAG, "cacheAd:");
        setStatus(TTPInterstitialStatus.Caching);
        mInterstitialAdLoadCallback.onRequest();
        mInterstitialsProvider.loadAd(mKey);
    }

    /**
     * The status change and the provider call are posted to the UI thread, so isViewVisible can
     * still return false right after show returns.
     */
    public void show(final String location) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    setStatus(TTPInterstitialStatus.Showing);
                }
                mInterstitialsProvider.show(location);
            }
        });
    }

    public TTPInterstitialStatus getStatus() {
        return mStatus;
    }

    public boolean canShowWithoutInternetConnection() {
        return mInterstitialsProvider.canShowWithoutInternetConnection();
    }

    public String getAdNetwork() {
        return mInterstitialsProvider.getAdNetwork();
    }
}
