/*
 * Feeds VideoChooser arrays of video entries built as plain JSON: priority, isInstalled,
 * existsOnDisk, and an optional switchVideo condition with display and click counters. A smaller
 * priority number wins, and an installed video or one not on disk is never chosen to play.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoChooserTest {
    private final VideoChooser chooser = new VideoChooser();

    private static JSONObject video(String id, int priority, boolean installed, boolean onDisk) throws JSONException {
        return new JSONObject().put("videoId", id).put("priority", priority)
                .put("isInstalled", installed).put("existsOnDisk", onDisk);
    }

    /**
     * switchVideo names the counter that limits the video, display or click, with its limit in
     * count. display and click hold the counts so far.
     */
    private static JSONObject withCondition(JSONObject video, String type, int max, int display, int click) throws JSONException {
        return video.put("switchVideo", new JSONObject().put("condition", type).put("count", max))
                .put("display", display).put("click", click);
    }

    @Test
    public void picksLowestPriorityValueAmongPlayableVideos() throws JSONException {
        JSONArray videos = new JSONArray()
                .put(video("later", 5, false, true))
                .put(video("installed", 0, true, true))
                .put(video("notOnDisk", 1, false, false))
                .put(video("first", 2, false, true));
        // installed (0) and notOnDisk (1) are skipped, so first at 2 beats later at 5.
        assertEquals("first", chooser.chooseVideoId(videos));
        // With only an installed video, there is nothing to play.
        assertNull(chooser.chooseVideoId(new JSONArray().put(video("installed", 0, true, true))));
    }

    @Test
    public void exhaustedDisplayOrClickConditionPassesToTheNextVideo() throws JSONException {
        JSONArray byDisplay = new JSONArray()
                .put(withCondition(video("shownEnough", 0, false, true), "display", 3, 3, 0))
                .put(withCondition(video("fresh", 1, false, true), "display", 3, 2, 0));
        // 3 displays against a limit of 3 exhausts shownEnough, so fresh, at 2 of 3, is chosen.
        assertEquals("fresh", chooser.chooseVideoId(byDisplay));

        JSONArray byClick = new JSONArray()
                .put(withCondition(video("clickedEnough", 0, false, true), "click", 1, 9, 1))
                .put(withCondition(video("unclicked", 1, false, true), "click", 1, 9, 0));
        // Under a click condition only clicks count: 1 of 1 exhausts clickedEnough, though both
        // videos have 9 displays.
        assertEquals("unclicked", chooser.chooseVideoId(byClick));
    }

    @Test
    public void whenAllAreExhaustedTheLowestRatioWins() throws JSONException {
        JSONArray videos = new JSONArray()
                .put(withCondition(video("twiceOver", 0, false, true), "display", 3, 7, 0))
                .put(withCondition(video("onceOver", 1, false, true), "display", 4, 4, 0))
                .put(withCondition(video("zeroLimit", 2, false, true), "display", 0, 5, 0));
        // Ratios of displays to limit are 7/3 for twiceOver and 4/4 = 1 for onceOver; zeroLimit,
        // with a limit of 0, does not beat 1. A lone exhausted video is still returned.
        assertEquals("onceOver", chooser.chooseVideoId(videos));
        assertEquals("zeroLimit", chooser.chooseVideoId(new JSONArray()
                .put(withCondition(video("zeroLimit", 2, false, true), "display", 0, 5, 0))));
    }

    @Test
    public void nextDownloadableIsTheTopIdleVideoMissingFromDisk() throws JSONException {
        JSONArray videos = new JSONArray()
                .put(withCondition(video("exhausted", 0, false, false), "display", 1, 1, 0))
                .put(video("installed", 1, true, false))
                .put(video("toDownload", 2, false, false))
                .put(video("lower", 3, false, false));
        assertEquals("toDownload", chooser.getNextDownloadable(videos));

        JSONArray topCached = new JSONArray()
                .put(video("cached", 0, false, true))
                .put(video("lower", 1, false, false));
        // The top video is already cached, so nothing is offered even though lower is missing from
        // disk.
        assertNull(chooser.getNextDownloadable(topCached));
    }
}
