// Stand-in for Amazon DTB's bid callback (the real SDK is not in this build).
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse dtbAdResponse);
}
