package com.privotec.ttplugins.ttpcore.common;

import org.json.JSONObject;

/**
 * The SDK configuration: one JSON object per named part, such as "nativeCampaign" or "global".
 */
public class TTPConfiguration {
    private final JSONObject mConfiguration;

    public TTPConfiguration(JSONObject configuration) {
        mConfiguration = configuration;
    }

    /**
     * Returns an empty object for a part that is absent.
     */
    public JSONObject getConfiguration(String name) {
        JSONObject configuration = mConfiguration.optJSONObject(name);
        return configuration != null ? configuration : new JSONObject();
    }
}
