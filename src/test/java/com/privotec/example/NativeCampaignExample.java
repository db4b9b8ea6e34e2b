/*
 * Runs the campaign end to end under Robolectric against a LoopbackServer, printing results
 * instead of asserting them. The zip and the configuration are registered before the SDK is built,
 * so they are there whenever it asks. Each campaign call then uses the videoId and location from
 * that configuration.
 */
package com.privotec.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.privotec.testutil.LoopbackServer;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.interfaces.NativeCampaign;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of a native campaign: an Activity starts the SDK with serverDomain pointing at
 * a loopback server that serves a campaign configuration and a zipped video, then makes the calls
 * an app makes and prints what each returned.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCampaignExample {
    @Test
    public void run() throws Exception {
        LoopbackServer server = new LoopbackServer();
        // Only created here; start and resume follow once the SDK exists, so the SDK sees the
        // activity move to resumed.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        server.serve("/videos/promo.zip", LoopbackServer.zip("promo.mp4", "video bytes".getBytes()));
        // videoFileName matches the zip entry name, and videoId matches the id passed to onShown,
        // onClicked and onHidden below.
        JSONObject video = new JSONObject().put("videoId", "promo").put("bundleId", "com.example.promoted")
                .put("videoUrl", server.url("/videos/promo.zip")).put("videoFileName", "promo.mp4");
        // Registered under this app's package name, with the body {"content":[video]}.
        server.serve("/native-campaign/google/" + activity.getPackageName(),
                new JSONObject().put("content", new JSONArray().put(video)).toString());

        JSONObject configuration = new JSONObject()
                .put("nativeCampaign", new JSONObject().put("serverDomain", server.url("")));
        TTPServiceManager sdk = new TTPServiceManager(activity, configuration, new HashMap<>());
        controller.start().resume();

        NativeCampaign campaign = (NativeCampaign) sdk.getServiceMap().getService(NativeCampaign.class);
        System.out.println("isReady(\"menu\") at start: " + campaign.isReady("menu"));
        // waitFor allows up to ten seconds for the download; its result is not checked, and the
        // next line prints the state either way.
        LoopbackServer.waitFor(() -> campaign.isReady("menu"));
        System.out.println("isReady(\"menu\") once downloaded: " + campaign.isReady("menu"));
        System.out.println("getProperties(\"menu\"): " + campaign.getProperties("menu"));
        campaign.onShown("promo", "menu");
        System.out.println("onShown(\"promo\", \"menu\") done");
        campaign.onClicked("promo");
        // getNextStartedActivity returns the intent the click started, or null if none was
        // started, in which case getDataString throws.
        System.out.println("onClicked(\"promo\") opened: "
                + shadowOf(activity).getNextStartedActivity().getDataString());
        campaign.onHidden("promo");
        System.out.println("onHidden(\"promo\") done");
        server.stop();
    }
}
