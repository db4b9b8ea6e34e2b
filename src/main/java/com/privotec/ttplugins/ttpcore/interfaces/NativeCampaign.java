/*
 * Host-facing campaign calls: readiness and properties by location, then reports of shown, hidden
 * and clicked.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface NativeCampaign {
    String getProperties(String location);

    boolean isReady(String location);

    void onShown(String id, String location);

    void onHidden(String id);

    void onClicked(String id);
}
