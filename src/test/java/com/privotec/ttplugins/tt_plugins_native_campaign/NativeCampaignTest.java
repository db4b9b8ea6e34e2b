/*
 * Starts the real campaign through TTPServiceManager, with fake Analytics, PopupNotifier and Unity
 * messenger services that record what they receive. A LoopbackServer serves the configuration at
 * configPath and zipped clips under /videos. Fetches and downloads finish asynchronously, so tests
 * poll with waitFor and waitForThreadsToLeave before asserting. newSession pauses, lets 31 minutes
 * pass on the shadow clock and resumes, which makes the campaign fetch its configuration again.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign;

import static com.privotec.testutil.LoopbackServer.waitFor;
import static com.privotec.testutil.LoopbackServer.waitForThreadsToLeave;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.privotec.testutil.LoopbackServer;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer;
import com.privotec.ttplugins.ttpcore.interfaces.NativeCampaign;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The native campaign as an app runs it: an Activity starts TTPServiceManager, and the campaign
 * fetches its configuration and videos from a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCampaignTest {
    private static final byte[] CLIP = "clip bytes".getBytes();
    private LoopbackServer server;
    private ActivityController<Activity> controller;
    /**
     * Synchronized lists, because waitFor polls them while the campaign may append from its own
     * threads.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final List<PopupNotifier.Action> popupActions = new ArrayList<>();
    private NativeCampaign campaign;
    private String configPath;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        controller = Robolectric.buildActivity(Activity.class).create();
        configPath = "/native-campaign/google/" + controller.get().getPackageName();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Serves a zip holding id.mp4 with CLIP as its only content, and returns the entry the
     * configuration lists for it. With withCrc false, videoCRC32 is 0; otherwise it is the CRC32
     * of CLIP.
     */
    private JSONObject video(String id, boolean withCrc) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(CLIP);
        server.serve("/videos/" + id + ".zip", LoopbackServer.zip(id + ".mp4", CLIP));
        return new JSONObject().put("videoId", id).put("bundleId", "com.promoted." + id)
                .put("videoUrl", server.url("/videos/" + id + ".zip?v=1")).put("videoFileName", id + ".mp4")
                .put("videoCRC32", withCrc ? crc.getValue() : 0)
                .put("impressionUrl", server.url("/impression/" + id)).put("trackingUrl", server.url("/track/" + id));
    }

    private void start(JSONObject localCampaign) throws Exception {
        Map<Class<?>, Object> services = new HashMap<>();
        services.put(Analytics.class, (Analytics) (targets, name, params, timed, internal) -> events.add(name));
        services.put(PopupNotifier.class, (PopupNotifier) (action, requester) -> popupActions.add(action));
        services.put(AppsFlyer.class, new AppsFlyer() { });
        services.put(TTPUnityMessenger.class, (TTPUnityMessenger) (method, message) -> messages.add(method));
        localCampaign.put("serverDomain", server.url(""));
        TTPServiceManager serviceManager = new TTPServiceManager(controller.get(),
                new JSONObject().put("nativeCampaign", localCampaign), services);
        campaign = (NativeCampaign) serviceManager.getServiceMap().getService(NativeCampaign.class);
        // The resume starts the first session, which sets off the configuration fetch and the
        // downloads.
        controller.start().resume();
    }

    private String shownVideoId() throws Exception {
        String properties = campaign.getProperties("menu");
        return properties == null ? null : new JSONObject(properties).getString("videoId");
    }

    private void newSession() {
        controller.pause();
        // 31 minutes of pause is enough for this resume to count as a new session, which fetches
        // the configuration again.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        controller.resume();
    }

    @Test
    public void downloadsShowsAndClicksTheServedVideo() throws Exception {
        server.serve(configPath, new JSONObject().put("content", new JSONArray().put(video("v1", true))).toString());
        start(new JSONObject().put("hideBanners", true));

        // The campaign tells the Unity side it is ready once the download completes; isReady is
        // checked only after that.
        assertTrue(waitFor(() -> messages.contains("OnNativeCampaignIsReady")));
        assertTrue(campaign.isReady("menu"));
        JSONObject properties = new JSONObject(campaign.getProperties("menu"));
        assertEquals("v1", properties.getString("videoId"));
        // Downloaded clips land under ttp/nativeCampaign/<videoId>/ with the name from
        // videoFileName, and localFile is false for them.
        assertTrue(properties.getString("path").endsWith("/ttp/nativeCampaign/v1/v1.mp4"));
        assertFalse(properties.getBoolean("localFile"));

        campaign.onShown("v1", "menu");
        // The impression URL is requested asynchronously, so this waits for the single hit.
        assertTrue(waitFor(() -> server.hits("/impression/v1") == 1));
        campaign.onClicked("v1");
        campaign.onHidden("v1");

        // Order: onShown gives uiInteraction then the view event, onClicked gives uiInteraction
        // then the click event, and onHidden gives one more uiInteraction.
        assertEquals(List.of("uiInteraction", "Promotion Page Ad Unit View", "uiInteraction",
                "Promotion Page Ad Unit Click", "uiInteraction"), events);
        assertEquals(List.of(PopupNotifier.Action.PAUSE, PopupNotifier.Action.RESUME), popupActions);
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The click opens the tracking URL with a query in which af_adset is the location and
        // af_ad the video id.
        assertTrue(opened.getDataString().startsWith(server.url("/track/v1?")));
        assertTrue(opened.getDataString().contains("af_adset=menu&af_ad=v1"));
        TTPLocalStorage storage = new TTPLocalStorage(controller.get());
        // One show and one click leave 1 in the per-video counters display_<id> and click_<id>.
        assertEquals(1, storage.getLong("display_v1", 0));
        assertEquals(1, storage.getLong("click_v1", 0));
    }

    @Test
    public void newSessionConfigReplacesVideosOnlyAfterTheShownOneHides() throws Exception {
        server.serve(configPath, new JSONObject().put("content", new JSONArray().put(video("v1", false))).toString());
        start(new JSONObject());
        assertTrue(waitFor(() -> campaign.isReady("menu")));
        // v1 is now on screen, so any swap to a new configuration has to wait for onHidden.
        campaign.onShown("v1", "menu");

        JSONObject second = new JSONObject().put("content", new JSONArray().put(video("v2", false)));
        server.serve(configPath, second.toString());
        newSession();
        TTPLocalStorage storage = new TTPLocalStorage(controller.get());
        // The new configuration is cached as its exact JSON string under
        // nativeCampaignCachedConfig.
        assertTrue(waitFor(() -> second.toString().equals(storage.getString("nativeCampaignCachedConfig"))));
        // The download thread caches the configuration before it defers the swap.
        assertTrue(waitForThreadsToLeave(NativeCampaignVideo.class));
        // Even with v2's entry cached, the shown v1 is still offered until it hides.
        assertEquals("v1", shownVideoId());

        campaign.onHidden("v1");
        assertEquals("v2", shownVideoId());
    }

    @Test
    public void failedDownloadsLeaveTheCampaignNotReady() throws Exception {
        JSONObject missing = video("missing", false);
        JSONObject badZip = video("bad", false);
        // Replaces the zip that video() served for bad with text that is not a zip.
        server.serve("/videos/bad.zip", "not a zip");
        server.serve("/videos/missing.zip", new byte[0]);
        // This entry now points at a path the server was never given, so its download fails.
        missing.put("videoUrl", server.url("/videos/absent.zip"));
        server.serve(configPath, new JSONObject().put("content", new JSONArray().put(missing)).toString());
        start(new JSONObject());
        assertTrue(waitFor(() -> server.hits("/videos/absent.zip") == 1));

        server.serve(configPath, new JSONObject().put("content", new JSONArray().put(badZip)).toString());
        newSession();
        // The new session fetches the second configuration and tries bad.zip once. Waiting for the
        // video threads to finish makes the null below final rather than early.
        assertTrue(waitFor(() -> server.hits("/videos/bad.zip") == 1));
        assertTrue(waitForThreadsToLeave(NativeCampaignVideo.class));
        assertNull(campaign.getProperties("menu"));
        assertFalse(messages.contains("OnNativeCampaignIsReady"));
    }

    @Test
    public void configurationThatIsNotJsonFallsBackToTheLocalOne() throws Exception {
        // A response that is not JSON makes the campaign use the content given in its local
        // configuration.
        server.serve(configPath, "<html>not json</html>");
        start(new JSONObject().put("content", new JSONArray().put(video("local", false))));
        assertTrue(waitFor(() -> campaign.isReady("menu")));
        assertEquals("local", shownVideoId());
        // One hit: the failed parse does not cause another fetch.
        assertEquals(1, server.hits(configPath));
    }

    @Test
    public void videoOnDiskIsReusedOnlyWhenItsCrcMatches() throws Exception {
        server.serve(configPath, new JSONObject().put("content", new JSONArray().put(video("v1", true))).toString());
        start(new JSONObject());
        assertTrue(waitFor(() -> campaign.isReady("menu")));
        // A second service manager with an empty configuration, used only to build
        // NativeCampaignVideo objects that look at the files the first campaign downloaded.
        TTPServiceManager.ServiceMap services = new TTPServiceManager(controller.get(), new JSONObject(),
                new HashMap<>()).getServiceMap();

        assertTrue(new NativeCampaignVideo(services, video("v1", true), false).serialize().getBoolean("existsOnDisk"));
        JSONObject wrongCrc = video("v1", true).put("videoCRC32", 12345);
        // Same file with a CRC that does not match: reported as not on disk.
        assertFalse(new NativeCampaignVideo(services, wrongCrc, false).serialize().getBoolean("existsOnDisk"));
        JSONObject noUrl = video("v2", true);
        noUrl.remove("videoUrl");
        // v2 was never downloaded and has no URL, so it is not on disk.
        assertFalse(new NativeCampaignVideo(services, noUrl, false).serialize().getBoolean("existsOnDisk"));
    }
}
