// Stand-in for Vungle (the real SDK is not in this build); keeps what it was told.
package com.vungle.warren;

public class Vungle {
    public enum Consent {
        OPTED_IN, OPTED_OUT
    }

    public static Consent ccpaStatus;

    public static void updateCCPAStatus(Consent status) {
        ccpaStatus = status;
    }
}
