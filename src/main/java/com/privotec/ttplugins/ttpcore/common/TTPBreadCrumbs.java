package com.privotec.ttplugins.ttpcore.common;

import android.util.Log;

/**
 * Breadcrumbs and custom keys for crash reports; written to the log.
 */
public class TTPBreadCrumbs {
    private static final String TAG = TTPBreadCrumbs.class.getSimpleName();
    public static final String INTER_CACHED = "interCached";

    public static void writeBreadCrumb(String breadCrumb) {
        Log.i(TAG, breadCrumb);
    }

    public static void setCustomKey(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }
}
