/*
 * Base class whose onResume does nothing, so a listener overrides only the callbacks it needs.
 */
package com.privotec.ttplugins.ttpcore.interfaces.delegates;

import com.privotec.ttplugins.ttpcore.TTPSessionMgr;

/**
 * Life cycle callbacks that do nothing until a listener overrides them.
 */
public class AppLifeCycleOptionalListener {
    public void onResume(TTPSessionMgr.SessionState sessionState) {
    }
}
