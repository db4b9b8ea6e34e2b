// Stand-in for Mintegral's SDK object (the real SDK is not in this build). It reports COMPLETED
// unless a test's own call set another status, and keeps what it was told.
package com.mintegral.msdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MIntegralSDK {
    public enum PLUGIN_LOAD_STATUS {
        LOADING, COMPLETED
    }

    public PLUGIN_LOAD_STATUS status = PLUGIN_LOAD_STATUS.COMPLETED;
    public final Map<String, Integer> userPrivateInfo = new HashMap<>();
    public Boolean doNotTrack;

    public PLUGIN_LOAD_STATUS getStatus() {
        return status;
    }

    public void setUserPrivateInfoType(Context context, String key, int value) {
        userPrivateInfo.put(key, value);
    }

    public void setDoNotTrackStatus(boolean doNotTrack) {
        this.doNotTrack = doNotTrack;
    }
}
