/*
 * Lets a named requester ask for popups to pause or resume.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface PopupNotifier {
    enum Action {
        PAUSE, RESUME
    }

    void requestPopupAction(Action action, String requester);
}
