/*
 * Keeps one JSON object in memory, mirrored to LocalStorage under a fixed key. The constructor
 * loads it and falls back to an empty object on a missing key or any failure; each write
 * re-serializes the whole object to storage.
 */
package com.privotec.publishingsdk.CrossDevicePersistency;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.utils.LocalStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class CachedJson {

    private static final String TAG = CachedJson.class.getSimpleName();

    private static final String CACHED_JSON_KEY = "psdkCDPCachedJson";

    private LocalStorage mLocalStorage;

    private JSONObject cachedObject;

    /**
     * Any exception from storage access or from parsing malformed text leaves an empty object, so
     * later reads find no keys.
     */
    public CachedJson(Activity activity) {
        try {
            mLocalStorage = new LocalStorage(activity);
            if (mLocalStorage.hasKey(CACHED_JSON_KEY)) {
                String json = mLocalStorage.getString(CACHED_JSON_KEY);
                if (json != null)
                    cachedObject = new JSONObject(json);

            } else {
                cachedObject = new JSONObject();
            }
        } catch (Exception e) {
            cachedObject = new JSONObject();
            Log.e(TAG, "failed to create json. exception - " + e.getMessage());
        }
    }

    /**
     * Throws JSONException when the key is absent.
     */
    public Object get(String key) throws JSONException {
        return cachedObject.get(key);
    }

    public JSONObject getJsonObject() {
        return cachedObject;
    }

    public void setJson(JSONObject json) {
        cachedObject = json;
        mLocalStorage.setString(CACHED_JSON_KEY, cachedObject.toString());
    }

    @Override
    public String toString() {
        return cachedObject.toString();
    }

    /**
     * putOpt skips the write when the key or value is null; on a JSONException both memory and
     * storage stay unchanged.
     */
    public void writeObject(String key, Object value) {
        try {
            cachedObject.putOpt(key, value);
            mLocalStorage.setString(CACHED_JSON_KEY, cachedObject.toString());
        } catch (JSONException e) {
        }
    }
}
