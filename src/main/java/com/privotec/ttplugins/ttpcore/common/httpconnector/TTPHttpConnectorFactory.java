/*
 * Creates a new TTPHttpConnector on every call and caches nothing.
 */
package com.privotec.ttplugins.ttpcore.common.httpconnector;

public class TTPHttpConnectorFactory {
    public TTPHttpConnector createHttpConnector() {
        return new TTPHttpConnector();
    }
}
