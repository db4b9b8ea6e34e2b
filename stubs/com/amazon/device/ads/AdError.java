// Stand-in for Amazon DTB's bid error (the real SDK is not in this build).
package com.amazon.device.ads;

public class AdError {
    private final String mMessage;

    public AdError(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return mMessage;
    }
}
