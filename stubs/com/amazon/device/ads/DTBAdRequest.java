// Stand-in for Amazon DTB's bid request (the real SDK is not in this build). It answers on the
// main looper with a bid, unless a test's own call made that slot fail, and keeps what it was
// told so a test can read it back.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DTBAdRequest {
    public static final Set<String> failingSlots = new HashSet<>();
    public static DTBAdRequest last;

    public final Map<String, String> customTargets = new HashMap<>();
    public String slotUUID;

    public DTBAdRequest(Context context) {
        last = this;
    }

    public void setSlotUUID(String slotUUID) {
        this.slotUUID = slotUUID;
    }

    public void putCustomTarget(String key, String value) {
        customTargets.put(key, value);
    }

    /**
     * Unlike the Amazon SDK, this makes no network call; it posts a failure for slots in
     * failingSlots, else success, on the main looper.
     */
    public void loadAd(final DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failingSlots.contains(slotUUID)) {
                    callback.onFailure(new AdError("no bid for " + slotUUID));
                } else {
                    callback.onSuccess(new DTBAdResponse());
                }
            }
        });
    }
}
