package com.privotec.ttplugins.ttpcore.interfaces;

/**
 * Registered when the app attributes installs; its presence turns on the tracking links.
 */
public interface AppsFlyer {
}
