/*
 * Reports whether remote config is on and passes the loaded configuration to listeners as JSON.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import org.json.JSONObject;

public interface RemoteConfig {
    interface Listener {
        void onRemoteConfigReady(JSONObject configuration);
    }

    boolean isEnabled();

    void addListener(Listener listener);
}
