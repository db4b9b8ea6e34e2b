// Stand-in for AppLovin MAX's interstitial ad (the real SDK is not in this build). A load answers
// on the main looper and fills, unless a test's own call made that ad unit fail; a show displays,
// then closes. It keeps what it was told so a test can read it back.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MaxInterstitialAd {
    public static final String NETWORK_NAME = "stand-in";
    public static final Set<String> failingAdUnits = new HashSet<>();
    public static final List<MaxInterstitialAd> created = new ArrayList<>();

    public final String adUnitId;
    public final Map<String, Object> localExtraParameters = new HashMap<>();
    public MaxAdListener listener;
    public MaxAdRevenueListener revenueListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mReady;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
        synchronized (created) {
            created.add(this);
        }
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    public void loadAd() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (failingAdUnits.contains(adUnitId)) {
                    listener.onAdLoadFailed(adUnitId, new MaxError("no fill for " + adUnitId));
                } else {
                    mReady = true;
                    // Always fills with zero revenue unless the unit is in failingAdUnits, unlike
                    // MAX, which fetches a real ad.
                    listener.onAdLoaded(new MaxAd(NETWORK_NAME, 0));
                }
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void showAd() {
        mReady = false;
        final MaxAd ad = new MaxAd(NETWORK_NAME, 0);
        // Displays then hides at once and never calls revenueListener, unlike MAX, which waits for
        // the user and reports revenue.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdDisplayed(ad);
                listener.onAdHidden(ad);
            }
        });
    }
}
