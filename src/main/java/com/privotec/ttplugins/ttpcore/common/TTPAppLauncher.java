package com.privotec.ttplugins.ttpcore.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class TTPAppLauncher {
    private static final String TAG = TTPAppLauncher.class.getSimpleName();

    /**
     * Opens the link when one is given, else the store page of bundleId.
     */
    public void OpenAppImpl(String store, String bundleId, String link, Activity activity) {
        String target = link != null ? link : "market://details?id=" + bundleId;
        Log.d(TAG, "OpenAppImpl store: " + store + " target: " + target);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "OpenAppImpl failed. exception - " + e.getMessage());
        }
    }
}
