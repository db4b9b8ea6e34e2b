/*
 * Keeps two sets of campaign videos keyed by videoId: the current set that is shown, and a pending
 * set built from later configurations. The pending set replaces the current one only once
 * VideoChooser can pick a playable video from it. setConfig fills the current set on its first
 * call and the pending set afterwards. onVideosStateChange then either refreshes readiness and
 * starts caching the next downloadable current video, or tests the pending set and caches one of
 * its videos until it qualifies. onShown and onHidden track whether a video is on screen, because
 * a pending set that qualifies while a video is showing is swapped in only after onHidden.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign;

import android.util.Log;

import androidx.annotation.Keep;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.interfaces.Elephant;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class NativeCampaignVideoMgr implements Elephant.Listener {

    protected static final String TAG = NativeCampaignVideoMgr.class.getSimpleName();

    /**
     * Callbacks to the owner: onNewConfigSet fires as soon as a pending configuration qualifies,
     * even if the switch waits for the showing video to end; onVideoMgrReady fires only when
     * readiness flips.
     */
    interface Listener {
        void onNewConfigSet();
        void onVideoMgrReady(boolean isReady);
    }

    /**
     * Selects which map onVideosStateChange re-evaluates: mVideos for CURRENT, mPendingVideos for
     * PENDING.
     */
    public enum ConfigTarget {
        PENDING, CURRENT
    }

    /**
     * Videos served by getProperties, onShown, onClicked and onHidden, keyed by videoId.
     */
    private Map<String, NativeCampaignVideo> mVideos;
    /**
     * Videos from non-first setConfig calls, waiting to qualify; entries accumulate across calls
     * until a swap clears the map, and a repeated videoId replaces its earlier entry.
     */
    private Map<String, NativeCampaignVideo> mPendingVideos;

    private final VideoChooser mChooser;
    private final TTPServiceManager.ServiceMap mServices;

    private Elephant mElephant;
    /**
     * True until the first setConfig with a non-null configuration; decides whether that call
     * fills mVideos or mPendingVideos.
     */
    private boolean mFirstInit;
    /**
     * Last readiness reported to the delegate; updateIsReady compares against it so the delegate
     * hears only transitions.
     */
    private boolean mIsReady = false;

    private Listener mDelegate;
    private boolean mVideoIsShowing;
    /**
     * Set when a pending set qualified while a video was showing; consumed by
     * updateConfigurationOnVideoEnd after onHidden.
     */
    private boolean mShouldSetConfigurationOnVideoEnd;

    public NativeCampaignVideoMgr(TTPServiceManager.ServiceMap serviceMap, Listener delegate) {
        mDelegate = delegate;
        mVideos = new HashMap<>();
        mPendingVideos = new HashMap<>();
        mServices = serviceMap;
        mChooser = new VideoChooser();
        // The Elephant service may be absent from the map; the installed-apps listener is
        // registered only when it is present.
        mElephant = (Elephant) mServices.getService(Elephant.class);
        mFirstInit = true;
        mVideoIsShowing = false;
        if (mElephant != null) {
            mElephant.addListener(this);
        }
        mShouldSetConfigurationOnVideoEnd = false;
    }

    /**
     * Called after a video is hidden: re-asks the chooser about the pending set and, if it still
     * yields a video, lets updateConfigurationOnVideoEnd perform a swap that was deferred.
     */
    private void checkIfNewConfigurationIsValid() {
        String newVideoId = mChooser.chooseVideoId(serialize(mPendingVideos));
        if (newVideoId != null) {
            updateConfigurationOnVideoEnd();
        }
    }

    /**
     * Looks up a video under the lock; a null id or an unknown id yields null, the latter with an
     * error log.
     */
    private NativeCampaignVideo getVideo(String videoId, Map<String, NativeCampaignVideo> videoContainer) {
        if (videoId == null) {
            return null;
        }

        NativeCampaignVideo ret;
        synchronized (this) {
            ret = videoContainer.get(videoId);
        }
        if (ret == null) {
            Log.e(TAG, "NativeCampaignVideoMgr::showLocation no configured video with id " + videoId);
            return null;
        }
        return ret;
    }

    /**
     * Called once the pending set yields a playable video. The delegate is told immediately; the
     * map swap happens now only if nothing is showing, otherwise it is flagged for onHidden so the
     * playing video stays in mVideos until it ends.
     */
    private void newConfigurationIsValid()
    {
        Log.d(TAG, "Updating config");
        mDelegate.onNewConfigSet();
        if (!mVideoIsShowing) {
            Log.d(TAG, "Updating config. Video not showing. updating is ready if needed.");
            // Pending becomes current; the old current map is reused as the empty pending one
            Map<String, NativeCampaignVideo> newVideos = mVideos;
            mVideos = mPendingVideos;
            mPendingVideos = newVideos;
            mPendingVideos.clear();
            updateIsReady();
        }
        else {
            Log.d(TAG, "Updating config, but waiting for video end to actually switch");
            mShouldSetConfigurationOnVideoEnd = true;
        }
    }

    /**
     * Swaps only when no video is showing and a swap was flagged; otherwise it does nothing, so it
     * can be called after every hide.
     */
    private void updateConfigurationOnVideoEnd() {
        if (!mVideoIsShowing && mShouldSetConfigurationOnVideoEnd) {
            Log.d(TAG, "Updating config, updateConfigurationOnVideoEnd");
            Map<String, NativeCampaignVideo> newVideos = mVideos;
            mVideos = mPendingVideos;
            mPendingVideos = newVideos;
            mPendingVideos.clear();
            updateIsReady();
            mShouldSetConfigurationOnVideoEnd = false;
        }
    }

    /**
     * Ready means the chooser finds a playable video in mVideos. Example: wasReady is false and
     * the chooser now returns an id, so onVideoMgrReady(true) fires; a second call with the same
     * result fires nothing.
     */
    private void updateIsReady() {
        boolean wasReady = mIsReady;
        mIsReady = chooseVideoId() != null;
        Log.d(TAG, "Updating current is ready. Was Ready:" + wasReady + " isReady:" + mIsReady);
        if (!wasReady && mIsReady) {
            Log.d(TAG, "Updating current is ready: true");
            mDelegate.onVideoMgrReady(true);
        }
        else if (wasReady && !mIsReady) {
            Log.d(TAG, "Updating current is ready: false");
            mDelegate.onVideoMgrReady(false);
        }
    }

    /**
     * Serializes the current map and lets VideoChooser pick; null when no video qualifies.
     */
    public String chooseVideoId() {
        JSONArray configJSON = serialize(mVideos);
        return mChooser.chooseVideoId(configJSON);
    }
    
    public void onResume() {

    }

    /**
     * Returns null for a null or unknown id; otherwise videoId, the location-specific path and
     * whether the video is local. A JSONException is only printed, so a partly filled object can
     * be returned.
     */
    public JSONObject getProperties(String location, String videoId) {
        NativeCampaignVideo video = getVideo(videoId, mVideos);
        if (video != null) {
            JSONObject dict = new JSONObject();
            try {
                dict.put("videoId", videoId);
                dict.put("path", video.getPath(location));
                dict.put("localFile", video.isLocalVideo());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return dict;
        }
        return null;
    }

    /**
     * A click can change click-count conditions, so the current set is re-evaluated.
     */
    void onClicked(String videoId) {
        NativeCampaignVideo video = getVideo(videoId, mVideos);
        if (video != null) {
            video.onClicked();
            onVideosStateChange(ConfigTarget.CURRENT);
        }
    }

    /**
     * Clearing mVideoIsShowing before the check is what lets a deferred swap proceed; an unknown
     * id leaves the showing flag untouched.
     */
    void onHidden(String videoId) {
        NativeCampaignVideo video = getVideo(videoId, mVideos);
        if (video != null) {
            video.onHidden();
            mVideoIsShowing = false;
            checkIfNewConfigurationIsValid();
        }
    }

    /**
     * Elephant callback; re-evaluates the current set, whose readiness and next download depend on
     * each video's isInstalled field in the chooser.
     */
    @Override
    public void onInstalledAppsUpdated() {
        onVideosStateChange(ConfigTarget.CURRENT);
    }

    /**
     * Marks a video as on screen so any qualifying pending set waits for onHidden; returns false
     * for an unknown id.
     */
    boolean onShown(String videoId) {
        NativeCampaignVideo video = getVideo(videoId, mVideos);
        if (video != null) {
            video.onShown();
            onVideosStateChange(ConfigTarget.CURRENT);
            mVideoIsShowing = true;
            return true;
        }
        return false;
    }

    /**
     * CURRENT recomputes readiness, caches the chooser's next downloadable video and recomputes
     * readiness again when caching ends, whatever its outcome. PENDING switches at once if the
     * pending set already has a playable video; otherwise it caches the next downloadable pending
     * video and switches only if that succeeds and a video is then playable.
     */
    void onVideosStateChange(ConfigTarget configTarget) {
        if (configTarget == ConfigTarget.CURRENT) {
            Log.d(TAG, "Updating current config (onVideosStateChange), config:" + serialize(mVideos).toString());
            updateIsReady();
            String videoIdForDownload = mChooser.getNextDownloadable(serialize(mVideos));
            if (videoIdForDownload != null) {
                NativeCampaignVideo nextVideo = getVideo(videoIdForDownload, mVideos);
                nextVideo.videoShouldCache(new NativeCampaignVideo.VideoReadyCallback() {
                    @Override
                    public void onVideoReady(boolean success) {
                        updateIsReady();
                    }
                });
            }
        }
        else
        {
            Log.d(TAG, "Updating pending config (onVideosStateChange): config: " + serialize(mPendingVideos).toString());
            String newVideoId = mChooser.chooseVideoId(serialize(mPendingVideos));
            if (newVideoId != null) {
                Log.d(TAG, "Updating pending config (onVideosStateChange) - available video: " + newVideoId);
                newConfigurationIsValid();
            } else {
                Log.d(TAG, "Updating pending config (onVideosStateChange) - no video. Checking if can download");
                String videoIdForDownload = mChooser.getNextDownloadable(serialize(mPendingVideos));
                if (videoIdForDownload != null) {
                    Log.d(TAG, "Updating pending config (onVideosStateChange) - downloading video: " + videoIdForDownload);
                    NativeCampaignVideo nextVideo = getVideo(videoIdForDownload, mPendingVideos);
                    nextVideo.videoShouldCache(new NativeCampaignVideo.VideoReadyCallback() {
                        @Override
                        public void onVideoReady(boolean success) {
                            if (success) {
                                String newVideoId = mChooser.chooseVideoId(serialize(mPendingVideos));
                                Log.d(TAG, "Updating pending config (onVideosStateChange) - available video: " + newVideoId);
                                if (newVideoId != null) {
                                    Log.d(TAG, "Updating pending config (onVideosStateChange) video was available");
                                    newConfigurationIsValid();
                                }
                            }
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Snapshots the key set under the lock, then reads each entry without it; an entry missing by
     * then is skipped rather than serialized as null.
     */
    public JSONArray serialize(Map<String, NativeCampaignVideo> videoContainer)
    {
        JSONArray jsonArray = new JSONArray();
        HashSet<String> videoIdSet;
        synchronized (this) {
            videoIdSet = new HashSet<>(videoContainer.keySet());
        }
        for (String videoId : videoIdSet) {
            NativeCampaignVideo nativeCampaignVideo = videoContainer.get(videoId);
            if (nativeCampaignVideo != null) {
                jsonArray.put(nativeCampaignVideo.serialize());
            }
        }
        return jsonArray;
    }

    /**
     * A null configuration is ignored and leaves first-init state unchanged. Elements that fail to
     * parse are logged and skipped, so a first call can leave mVideos empty yet still mark
     * initialization done.
     */
    public void setConfig(JSONArray configuration, boolean eolEnabled) {

        if (configuration == null) {
            Log.e(TAG, "NativeCampaignVideoMgr::setConfig no content configured");
            return;
        }
        // Captured before the block because mFirstInit is cleared inside it, and the target passed
        // to onVideosStateChange depends on the old value.
        boolean wasFirstInit = mFirstInit;
        synchronized (this) {
            if (mFirstInit) {
                for (int videoIt = 0; videoIt < configuration.length(); ++videoIt)
                    try {
                        JSONObject videoConfig = configuration.getJSONObject(videoIt);
                        NativeCampaignVideo video = new NativeCampaignVideo(mServices, videoConfig, eolEnabled);
                        mVideos.put(video.getVideoId(), video);
                    } catch (JSONException e) {
                        Log.e(TAG, "failed to parse json for video. exception - " + e.getMessage());
                    }
                mFirstInit = false;
            } else {
                for (int videoIt = 0; videoIt < configuration.length(); ++videoIt)
                    try {
                        JSONObject videoConfig = configuration.getJSONObject(videoIt);
                        NativeCampaignVideo video = new NativeCampaignVideo(mServices, videoConfig, eolEnabled);
                        mPendingVideos.put(video.getVideoId(), video);
                    } catch (JSONException e) {
                        Log.e(TAG, "failed to parse json for video. exception - " + e.getMessage());
                    }
            }
        }

        if (wasFirstInit) {
            onVideosStateChange(ConfigTarget.CURRENT);
        }
        else {
            onVideosStateChange(ConfigTarget.PENDING);
        }
    }

    /**
     * True after the first setConfig with a non-null configuration.
     */
    public boolean wasInitialized() {
        return !mFirstInit;
    }
}
