/*
 * Checks bundle ids against local apps and tells listeners when installed apps change.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface Elephant {
    interface Listener {
        void onInstalledAppsUpdated();
    }

    void addListener(Listener listener);

    boolean isLocalApp(String bundleId);
}
