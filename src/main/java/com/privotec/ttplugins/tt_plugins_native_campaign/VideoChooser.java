/*
 * Ranks campaign videos, given as JSON objects, to pick which one to play and which one to
 * download next. Both methods copy the array, sort it by ascending priority, then walk it applying
 * the same switch condition: a display or click count compared with a threshold under switchVideo.
 * chooseVideoId considers only downloaded videos whose promoted app is not installed. It returns
 * the first whose count is still under its threshold, otherwise the exhausted one with the lowest
 * count-to-threshold ratio. getNextDownloadable stops at the first not-installed video still under
 * its threshold and returns its id only if it is not yet on disk; neither method keeps state
 * between calls.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class VideoChooser {

    private static final String TAG = "VideoChooser";

    /**
     * Keys read from each video object: videoId, priority, existsOnDisk, isInstalled and the
     * display and click counters at top level, plus a switchVideo object whose condition names the
     * counter and whose count holds the threshold.
     */
    final static String VIDEO_ID_KEY = "videoId";
    final static String PRIORITY_KEY = "priority";
    final static String CAMPAIGN_VIDEO_EXISTS_ON_DISK = "existsOnDisk";
    final static String IS_APP_TO_PROMOTE_INSTALLED = "isInstalled";
    final static String SWITCH_VIDEO_CONDITION_OBJECT = "switchVideo";

    final static String CONDITION_KEY = "condition";
    final static String CONDITION_DISPLAY_MAX_COUNT = "count";
    final static String ACTUAL_DISPLAY_COUNT_KEY = "display";
    final static String CONDITION_CLICK_MAX_CLICK = "count";
    final static String ACTUAL_CLICK_COUNT_KEY = "click";
    final static String CONDITION_TYPE_DISPLAY = "display";
    final static String CONDITION_TYPE_CLICK = "click";

    /**
     * Three-way integer comparison returning -1, 0 or 1, used by both priority sorts.
     */
    public static int intCompare(int lhs, int rhs) {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }

    /**
     * Returns null when no video qualifies or the array cannot be read; the caller must not pass
     * null.
     */
    String chooseVideoId(@NonNull JSONArray videos) {

        JSONObject[] videosVector = new JSONObject[videos.length()];
        String firstIdleVideoId = null;
        String bestConditionedVideoId = null;

        // Any JSONException while copying elements aborts the choice with null.
        try {
            for (int videoIt = 0, n = videos.length(); videoIt < n; ++videoIt) {
                videosVector[videoIt] = (JSONObject) videos.get(videoIt);
            }
        } catch (JSONException e) {
            Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: malformed JSONArray.");
            e.printStackTrace();
            return null;
        }

        // Missing priorities count as 0; Arrays.sort on objects is stable, so equal priorities
        // keep their input order.
        Arrays.sort(videosVector, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject left, JSONObject right) {
                return (VideoChooser.intCompare(left.optInt(PRIORITY_KEY),
                        right.optInt(PRIORITY_KEY)));
            }
        });

        // Integer.MAX_VALUE means no exhausted video has been recorded yet.
        int bestRate = Integer.MAX_VALUE;

        for (JSONObject video : videosVector) {
            String videoId = video.optString(VIDEO_ID_KEY);
            // A missing isInstalled counts as installed and a missing existsOnDisk as not on disk,
            // so both fields must be present for a video to be considered.
            boolean isInstalled = video.optBoolean(IS_APP_TO_PROMOTE_INSTALLED, true);
            boolean campaignVideoExists = video.optBoolean(CAMPAIGN_VIDEO_EXISTS_ON_DISK, false);
            // Only not-installed, downloaded videos are candidates; all others pass to the next
            // iteration untouched.
            if (!isInstalled && campaignVideoExists) {
                JSONObject switchVideoCondition = video.optJSONObject(SWITCH_VIDEO_CONDITION_OBJECT);
                // No condition object or an empty condition means the video never exhausts, so it
                // is taken at once.
                if (switchVideoCondition != null && !switchVideoCondition.optString(CONDITION_KEY).isEmpty()) {
                    String conditionString = switchVideoCondition.optString(CONDITION_KEY);
                    // Display condition: a count still below the threshold means playable now.
                    // Example: with threshold 3, display 2 is taken and ends the loop, while
                    // display 5 is exhausted with ratio 5/3 = 1.
                    if (conditionString.compareTo(CONDITION_TYPE_DISPLAY) == 0) {
                        try {
                            // A missing threshold or counter is caught below and the video is
                            // taken at once, as if it had no condition.
                            int conditionValue = switchVideoCondition.getInt(CONDITION_DISPLAY_MAX_COUNT);
                            try {
                                int curDisplayCount = video.getInt(ACTUAL_DISPLAY_COUNT_KEY);
                                if (curDisplayCount >= conditionValue) {
                                    if (conditionValue == 0) {
                                        // A zero threshold only replaces the initial sentinel
                                        if (bestRate > Integer.MAX_VALUE - 1) {
                                            // Any lower ratio from a positive threshold still
                                            // displaces a zero-threshold video.
                                            bestRate = Integer.MAX_VALUE - 1;
                                            bestConditionedVideoId = videoId;
                                        }
                                    } else {
                                        // Prefer the lowest integer count/threshold ratio; on ties the
                                        // earlier video (lower priority value) is kept

                                        int curMetricRate = curDisplayCount / conditionValue;
                                        // Example: A with display 5 over threshold 3 (ratio 1)
                                        // comes before B with 6 over 2 (ratio 3); if no video is
                                        // under its threshold, A is returned.
                                        if (curMetricRate < bestRate) {
                                            bestRate = curMetricRate;
                                            bestConditionedVideoId = videoId;
                                        }
                                    }

                                    // An exhausted video is only a fallback; the loop keeps
                                    // looking for one still under its threshold.
                                    continue;
                                }
                                // The first video still under its threshold wins because the array
                                // is in priority order.
                                firstIdleVideoId = videoId;
                                break;
                            } catch (JSONException e) {
                                Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: " +
                                        "No actual display count. Treating as 0. (pass).");
                                firstIdleVideoId = videoId;
                                break;
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: bad " +
                                    "structure - switch condition was display but had no 'count' property. " +
                                    "Treating as if no condition.");
                            firstIdleVideoId = videoId;
                            break;
                        }
                    } else if (conditionString.compareTo(CONDITION_TYPE_CLICK) == 0) {
                        try {
                            int conditionValue = switchVideoCondition.getInt(CONDITION_CLICK_MAX_CLICK);
                            try {
                                int actualClickCount = video.getInt(ACTUAL_CLICK_COUNT_KEY);
                                if (actualClickCount >= conditionValue) {
                                    if (conditionValue == 0) {
                                        // Same zero-threshold rule as for display: it only takes
                                        // the slot while no ratio has been recorded.
                                        if (bestRate > Integer.MAX_VALUE - 1) {
                                            bestRate = Integer.MAX_VALUE - 1;
                                            bestConditionedVideoId = videoId;
                                        }
                                    } else {
                                        // Prefer the lowest integer count/threshold ratio; on ties the
                                        // earlier video (lower priority value) is kept
                                        int curMetricRate = actualClickCount / conditionValue;
                                        if (curMetricRate < bestRate) {
                                            bestRate = curMetricRate;
                                            bestConditionedVideoId = videoId;
                                        }
                                    }

                                    continue;
                                }
                                firstIdleVideoId = videoId;
                                break;
                            } catch (JSONException e) {
                                Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: " +
                                        "No actual click count. Treating as 0. (pass).");
                                firstIdleVideoId = videoId;
                                break;
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: bad structure - " +
                                    "switch condition was click but had no 'click' property. " +
                                    "Treating as if no condition.");
                            firstIdleVideoId = videoId;
                            break;
                        }
                    } else {
                        // An unrecognised condition type skips the video, so it is neither taken
                        // nor kept as a fallback.
                        continue;
                    }
                } else {
                    firstIdleVideoId = videoId;
                    break;
                }

            }
        }

        // Any video still under its threshold beats every exhausted one, whatever their
        // priorities.
        return (firstIdleVideoId != null) ? firstIdleVideoId : bestConditionedVideoId;
    }

    /**
     * Walks the same priority order but does not require existsOnDisk: the first not-installed
     * video that is still playable decides the result, giving its id if it is not on disk,
     * otherwise null, because the top choice is already cached and lower ones are never reached.
     * Example: A (priority 0) exhausted is passed over; B (priority 1) with no condition and not
     * on disk is returned; if B were on disk, null.
     */
    String getNextDownloadable(@NonNull JSONArray videos) {
        JSONObject[] videosVector = new JSONObject[videos.length()];

        try {
            for (int videoIt = 0, n = videos.length(); videoIt < n; ++videoIt) {
                videosVector[videoIt] = (JSONObject) videos.get(videoIt);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }


        Arrays.sort(videosVector, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject left, JSONObject right) {
                    return (VideoChooser.intCompare(left.optInt(PRIORITY_KEY),
                            right.optInt(PRIORITY_KEY)));
                }
        });

        for (JSONObject video : videosVector) {
            String videoId = video.optString(VIDEO_ID_KEY);
            boolean isInstalled = video.optBoolean(IS_APP_TO_PROMOTE_INSTALLED, true);
            // Installed videos, and those without an isInstalled field, are skipped.
            if (!isInstalled) {
                boolean existOnDisk = video.optBoolean(CAMPAIGN_VIDEO_EXISTS_ON_DISK, false);
                JSONObject switchVideoCondition =video.optJSONObject(SWITCH_VIDEO_CONDITION_OBJECT);
                if (switchVideoCondition != null && !switchVideoCondition.optString(CONDITION_KEY).isEmpty()) {
                    String conditionString = switchVideoCondition.optString(CONDITION_KEY);
                    if (conditionString.compareTo(CONDITION_TYPE_DISPLAY) == 0) {
                        try {
                            int conditionValue = switchVideoCondition.getInt(CONDITION_DISPLAY_MAX_COUNT);

                            try {
                                int curDisplayCount = video.getInt(ACTUAL_DISPLAY_COUNT_KEY);
                                // Exhausted videos, whose count is at or above the threshold, fall
                                // through to the next one instead of stopping the walk.
                                if (curDisplayCount < conditionValue) {
                                    if (!existOnDisk) {
                                        return videoId;
                                    }
                                    break;
                                }
                            } catch (JSONException e) {
                                Log.d(TAG,"TTPNativeCampaignImpl::chooseVideo id Warning: "+
                                        "No actual display count. Treating as 0. (pass).");
                                if (!existOnDisk) {
                                    return videoId;
                                } else {
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: bad "+
                                    "structure - switch condition was display but had no 'count' property. "+
                                    "Treating as if no condition.");
                            if (!existOnDisk) {
                                return videoId;
                            } else {
                                break;
                            }
                        }
                    } else if (conditionString.compareTo(CONDITION_TYPE_CLICK) == 0)  {
                        try {
                            int conditionValue = switchVideoCondition.getInt(CONDITION_CLICK_MAX_CLICK);
                            try {
                                int actualClickCount = video.getInt(ACTUAL_CLICK_COUNT_KEY);
                                if (actualClickCount < conditionValue) {
                                    if (!existOnDisk) {
                                        return videoId;
                                    }
                                    break;
                                }
                            } catch (JSONException e) {
                                Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: No "+
                                        "actual click count. Treating as 0. (pass).");
                                if (!existOnDisk) {
                                    return videoId;
                                } else {
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: bad "+
                                    "structure - switch condition was click but had no 'count' property. "+
                                    "Treating as if no condition.");
                            if (!existOnDisk) {
                                return videoId;
                            } else {
                                break;
                            }
                        }
                    }
                } else {
                    // Without a condition the video is always playable, so it ends the walk either
                    // way.
                    if (!existOnDisk) {
                        return videoId;
                    } else {
                        break;
                    }
                }
            }
        }

        // Reached when the array is empty or every video is installed, exhausted or of an unknown
        // condition type.
        return null;
    }
}
