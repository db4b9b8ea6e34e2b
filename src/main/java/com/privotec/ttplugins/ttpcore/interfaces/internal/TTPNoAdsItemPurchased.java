/*
 * Callback that receives whether the no-ads item is purchased.
 */
package com.privotec.ttplugins.ttpcore.interfaces.internal;

public interface TTPNoAdsItemPurchased {
    void noAdsPurchased(boolean noAdsPurchased);
}
