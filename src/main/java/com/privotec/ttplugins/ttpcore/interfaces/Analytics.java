/*
 * One call logs a named event with JSON parameters, a targets value and two flags.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import org.json.JSONObject;

public interface Analytics {
    void logEvent(long targets, String eventName, JSONObject eventParams, boolean timed, boolean ttpInternal);
}
