/*
 * One call passes a method name and a message string.
 */
package com.privotec.ttplugins.ttpcore.interfaces.internal;

/**
 * Sends a message to the Unity game that hosts the SDK.
 */
public interface TTPUnityMessenger {
    void unityMessage(String method, String message);
}
