// Stand-in for AppLovin MAX's loaded ad (the real SDK is not in this build).
package com.applovin.mediation;

public class MaxAd {
    private final String mAdUnitId;
    private final String mNetworkName;
    private final double mRevenue;

    public MaxAd(String adUnitId, String networkName, double revenue) {
        mAdUnitId = adUnitId;
        mNetworkName = networkName;
        mRevenue = revenue;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public String getNetworkName() {
        return mNetworkName;
    }

    public double getRevenue() {
        return mRevenue;
    }
}
