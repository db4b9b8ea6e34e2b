// Stand-in for Chartboost (the real SDK is not in this build); keeps what it was told.
package com.chartboost.sdk;

import android.content.Context;

public class Chartboost {
    public enum CBPIDataUseConsent {
        NO_BEHAVIORAL, YES_BEHAVIORAL
    }

    public static CBPIDataUseConsent piDataUseConsent;

    public static void setPIDataUseConsent(Context context, CBPIDataUseConsent consent) {
        piDataUseConsent = consent;
    }
}
