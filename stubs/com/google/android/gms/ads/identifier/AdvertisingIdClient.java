// Stand-in for Play services' advertising id client (Play services are not in this build): the
// device's advertising id is a random one, made once per process.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final String deviceAdvertisingId = UUID.randomUUID().toString();

    public static class Info {
        private final String mId;

        Info(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }

    /**
     * Never throws, even on the main thread, unlike Play services.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(deviceAdvertisingId);
    }
}
