// Stand-in for Amazon DTB's bid response (the real SDK is not in this build).
package com.amazon.device.ads;

public class DTBAdResponse {
    private final String mSlotUUID;

    public DTBAdResponse(String slotUUID) {
        mSlotUUID = slotUUID;
    }

    public String getSlotUUID() {
        return mSlotUUID;
    }
}
