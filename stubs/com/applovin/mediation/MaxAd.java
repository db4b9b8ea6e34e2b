// Stand-in for AppLovin MAX's loaded ad (the real SDK is not in this build).
package com.applovin.mediation;

public class MaxAd {
    private final String mNetworkName;
    private final double mRevenue;

    public MaxAd(String networkName, double revenue) {
        mNetworkName = networkName;
        mRevenue = revenue;
    }

    public String getNetworkName() {
        return mNetworkName;
    }

    public double getRevenue() {
        return mRevenue;
    }
}
