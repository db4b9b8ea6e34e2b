package com.privotec.ttplugins.ttpcore.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners whenever Android's ConnectivityManager reports the default network gained
 * or lost.
 */
public class TTPConnectivityManager {
    public interface Listener {
        void onConnectivityChanged(boolean connected);
    }

    private final ConnectivityManager mConnectivityManager;
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();

    public TTPConnectivityManager(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mConnectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                notifyListeners(true);
            }

            @Override
            public void onLost(Network network) {
                notifyListeners(false);
            }
        });
    }

    public boolean isConnectedToTheInternet() {
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    private void notifyListeners(boolean connected) {
        for (Listener listener : mListeners) {
            listener.onConnectivityChanged(connected);
        }
    }
}
