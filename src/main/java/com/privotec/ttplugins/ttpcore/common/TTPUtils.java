package com.privotec.ttplugins.ttpcore.common;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TTPUtils {
    private static final String TAG = TTPUtils.class.getSimpleName();
    private static volatile String sAdvertisingId;

    /**
     * True when both hold the same content, whatever the order of their keys; two nulls are equal.
     */
    public static boolean compareJsons(JSONObject left, JSONObject right) {
        if (left == null || right == null) {
            return left == right;
        }
        return toPlainValue(left).equals(toPlainValue(right));
    }

    private static Object toPlainValue(Object json) {
        if (json instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toPlainValue(jsonObject.opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(toPlainValue(jsonArray.opt(i)));
            }
            return list;
        }
        return json;
    }

    /**
     * Null until fetchAdvertisingId has read it.
     */
    public static String getAdvertisingId() {
        return sAdvertisingId;
    }

    /**
     * Reads the advertising id once, off the calling thread, as Play services requires.
     */
    public static void fetchAdvertisingId(final Context context) {
        if (sAdvertisingId != null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sAdvertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                } catch (Exception e) {
                    Log.e(TAG, "failed to read the advertising id. exception - " + e.getMessage());
                }
            }
        }).start();
    }
}
