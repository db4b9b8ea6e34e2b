package com.privotec.ttplugins.ttpcore;

import android.os.SystemClock;

import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;

/**
 * Counts sessions in TTPLocalStorage. The first resume of the process starts a session, and so
 * does a resume after more than NEW_SESSION_BACKGROUND_MS in the background.
 */
public class TTPSessionMgr {
    public enum SessionState {
        APP_START, NEW_SESSION, RESUME
    }

    private static final long NEW_SESSION_BACKGROUND_MS = 30 * 60 * 1000;
    private static final String SESSION_NUMBER_KEY = "ttpSessionNumber";

    private final TTPLocalStorage mLocalStorage;
    private boolean mStarted;
    private long mPausedAt;

    public TTPSessionMgr(TTPLocalStorage localStorage) {
        mLocalStorage = localStorage;
    }

    public static boolean isNewSession(SessionState sessionState) {
        return sessionState != SessionState.RESUME;
    }

    public long getSessionNumber() {
        return mLocalStorage.getLong(SESSION_NUMBER_KEY, 0);
    }

    SessionState onResume() {
        SessionState state = SessionState.RESUME;
        if (!mStarted) {
            mStarted = true;
            state = SessionState.APP_START;
        } else if (SystemClock.elapsedRealtime() - mPausedAt > NEW_SESSION_BACKGROUND_MS) {
            state = SessionState.NEW_SESSION;
        }
        if (isNewSession(state)) {
            mLocalStorage.setLong(SESSION_NUMBER_KEY, getSessionNumber() + 1);
        }
        return state;
    }

    void onPause() {
        mPausedAt = SystemClock.elapsedRealtime();
    }
}
