// Stand-in for AppLovin MAX's revenue listener (the real SDK is not in this build).
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
