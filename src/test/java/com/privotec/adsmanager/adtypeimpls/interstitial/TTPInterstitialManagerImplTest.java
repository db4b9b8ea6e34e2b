/*
 * Tests the interstitial manager against MaxInterstitialAd and DTBAdRequest classes. Their static
 * sets decide which ad units and slots fail, and their static list records every ad created. Each
 * test builds a manager through a new TTPServiceManager, sets a key or a waterfall, and calls
 * startCaching. It then runs the main looper with idle() so that load, show and close results
 * reach the recording listener. Tests with timed retries first wait on real background threads
 * with waitFor and waitForThreadsToLeave, then idle. Recorded events are compared as whole lists,
 * so their order is part of every check.
 */
package com.privotec.adsmanager.adtypeimpls.interstitial;

import static com.privotec.testutil.LoopbackServer.waitFor;
import static com.privotec.testutil.LoopbackServer.waitForThreadsToLeave;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class TTPInterstitialManagerImplTest {
    /**
     * Created once per test instance; it is the context given to TTPServiceManager and the
     * activity whose connectivity service the reconnect test drives.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();
    /**
     * Synchronized because retries can call the listener from background threads while the test
     * thread reads or clears the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Shared by every manager a test builds, so a PrivacySettings put here before manager() also
     * reaches a second manager in the same test.
     */
    private final Map<Class<?>, Object> services = new HashMap<>();
    /**
     * Turns each callback into a string. Loads carry the ad's network, and failures carry the ad
     * unit id and the isFinal flag, so a test can read the waterfall order and see which failure
     * ended a round.
     */
    private final TTPInterstitialAdListener listener = new TTPInterstitialAdListener() {
        public void onLoaded(TTPAd ad) { events.add("loaded " + ad.getAdNetwork()); }
        public void onFailedToLoad(TTPAd ad, String error, String adUnitId, boolean isFinal) { events.add("failed " + adUnitId + " " + isFinal); }
        public void onShown(TTPAd ad) { events.add("shown"); }
        public void onClicked(TTPAd ad) { events.add("clicked"); }
        public void onClosed(TTPAd ad) { events.add("closed"); }
        public void onRevenuePaid(TTPAd ad, double revenue) { events.add("revenue"); }
    };

    /**
     * The registries are static and outlive a test, so each test starts with no recorded ads and
     * nothing set to fail.
     */
    @Before
    public void setUp() {
        MaxInterstitialAd.created.clear();
        MaxInterstitialAd.failingAdUnits.clear();
        DTBAdRequest.failingSlots.clear();
    }

    private TTPInterstitialManagerImpl manager(JSONObject additionalConfig) throws Exception {
        // The given settings go under additionalConfig; for example
        // {"amazonInterstitialSlotId":"slot-1"} becomes
        // {"additionalConfig":{"amazonInterstitialSlotId":"slot-1"}}.
        JSONObject configuration = new JSONObject().put("additionalConfig", additionalConfig);
        // Each call builds a new TTPServiceManager from the shared services map and passes its
        // service map, with the recording listener, to the manager.
        return new TTPInterstitialManagerImpl(new TTPServiceManager(activity, configuration, services).getServiceMap(), listener);
    }

    /** A manager whose first load of adUnitId has failed; later loads of it fill. */
    private TTPInterstitialManagerImpl managerAfterAFailedLoad(String adUnitId) throws Exception {
        // Marked before startCaching so the first load fails. The set is cleared only after idle()
        // has delivered that failure, so later loads of the same unit fill.
        MaxInterstitialAd.failingAdUnits.add(adUnitId);
        TTPInterstitialManagerImpl manager = manager(new JSONObject());
        manager.setKey(adUnitId);
        manager.startCaching();
        idle();
        MaxInterstitialAd.failingAdUnits.clear();
        return manager;
    }

    /** Counts by ad unit, since retries left by other tests may still create ads. */
    private static long created(String adUnitId) {
        return ads(adUnitId).size();
    }

    private static List<MaxInterstitialAd> ads(String adUnitId) {
        // Background threads may add to the static list while this reads it, so the stream runs
        // under the list's own lock and toList returns a snapshot.
        synchronized (MaxInterstitialAd.created) {
            return MaxInterstitialAd.created.stream().filter(ad -> ad.adUnitId.equals(adUnitId)).toList();
        }
    }

    private static void idle() {
        // Runs every task queued on the main looper, where load, show and close results are
        // delivered in these tests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsShowsAndCachesTheNextAfterTheClose() throws Exception {
        TTPInterstitialManagerImpl manager = manager(new JSONObject());
        manager.setKey("inter-1");
        manager.startCaching();
        idle();
        assertTrue(manager.isLoaded());
        // Taken before show() to compare with what the manager returns after the close.
        TTPAd shown = manager.getShownInterstitial();
        MaxInterstitialAd first = ads("inter-1").get(0);
        // Click and revenue are fired by hand on the first ad's listeners before show(), so they
        // come before shown and closed in the expected list.
        first.listener.onAdClicked(new MaxAd("stand-in", 0));
        first.revenueListener.onAdRevenuePaid(new MaxAd("stand-in", 0.01));

        manager.show();
        idle();
        // After the close the manager loads again on its own; the last loaded entry and the second
        // inter-1 ad both come from that reload.
        assertEquals(List.of("loaded stand-in", "clicked", "revenue", "shown", "closed", "loaded stand-in"), events);
        assertEquals(2, created("inter-1"));
        assertTrue(manager.isLoaded());
        // A reference comparison: after the reload the manager returns a different object from the
        // one it returned before show().
        assertTrue(shown != manager.getShownInterstitial());
    }

    @Test
    public void emptyKeyCachesNothing() throws Exception {
        TTPInterstitialManagerImpl manager = manager(new JSONObject());
        manager.setWaterfall(List.of("unused"));
        manager.startCaching();
        idle();
        // With no key set, the waterfall alone starts nothing: no ad is created for its id.
        assertEquals(0, created("unused"));
    }

    @Test
    public void waterfallTriesItsIdsInOrderAndReportsTheLastFailureAsFinal() throws Exception {
        // w1 and w2 fail and w3 does not, so the first round reports two failures with isFinal
        // false and then a load.
        MaxInterstitialAd.failingAdUnits.addAll(List.of("w1", "w2"));
        TTPInterstitialManagerImpl manager = manager(new JSONObject());
        manager.setKey("inter-1");
        manager.setWaterfall(List.of("w1", "w2", "w3"));
        manager.startCaching();
        idle();
        // Failures report isFinal false while ids remain in the waterfall.
        assertEquals(List.of("failed w1 false", "failed w2 false", "loaded stand-in"), events);
        assertTrue(manager.isLoaded());

        events.clear();
        // Now every id fails, so the reload after the close goes through w1, w2 and w3 again and
        // marks only the last failure final.
        MaxInterstitialAd.failingAdUnits.add("w3");
        manager.show();
        idle();
        // No unit filled, so nothing is loaded once the round ends.
        assertEquals(List.of("shown", "closed", "failed w1 false", "failed w2 false", "failed w3 true"), events);
        assertFalse(manager.isLoaded());
    }

    @Test
    public void waitsForTheAmazonBidAndPassesItOrItsErrorToMax() throws Exception {
        HashMap<String, Object> privacy = new HashMap<>();
        // gdpr is stored as the Integer 1; the bid request below must carry it as the string "1".
        privacy.put("gdpr", 1);
        // Registered before manager() so that the service map built there includes it.
        services.put(PrivacySettings.class, new PrivacySettings() {
            public ConsentType getConsent() { return ConsentType.PERSONALIZED; }
            public void addListener(Listener listener) { }
            public HashMap<String, Object> getPrivacyMap() { return privacy; }
        });
        TTPInterstitialManagerImpl manager = manager(new JSONObject().put("amazonInterstitialSlotId", "slot-1"));
        manager.setKey("amazon-1");
        manager.startCaching();
        // Before idle() no MaxInterstitialAd exists for the unit: the Max load waits for the bid
        // result, which is delivered on the main looper.
        assertEquals(0, created("amazon-1"));
        // The bid request was already sent inside startCaching, for the slot taken from
        // additionalConfig.
        assertEquals("slot-1", DTBAdRequest.last.slotUUID);
        assertEquals("1", DTBAdRequest.last.customTargets.get("gdpr"));
        idle();
        // The bid response reaches the Max ad as the amazon_ad_response local extra parameter.
        assertTrue(ads("amazon-1").get(0).localExtraParameters.get("amazon_ad_response") instanceof DTBAdResponse);
        assertTrue(manager.isLoaded());

        // A failing slot yields an error instead of a response.
        DTBAdRequest.failingSlots.add("slot-2");
        TTPInterstitialManagerImpl failing = manager(new JSONObject().put("amazonInterstitialSlotId", "slot-2"));
        failing.setKey("amazon-2");
        failing.startCaching();
        idle();
        // The error goes under the same key, and the Max load still goes ahead and fills.
        assertTrue(ads("amazon-2").get(0).localExtraParameters.get("amazon_ad_response") instanceof AdError);
        assertTrue(failing.isLoaded());
    }

    @Test
    public void failedLoadRetriesAfterTwoSecondsAndASuccessResetsTheDelay() throws Exception {
        TTPInterstitialManagerImpl manager = managerAfterAFailedLoad("inter-1");
        // The retry comes about two seconds after the failure. Checking for at least 1900 ms, not
        // 2000, allows for the time between that failure's delivery and this timestamp.
        long failedAt = System.currentTimeMillis();
        // waitFor polls for up to ten seconds until the second inter-1 ad exists.
        assertTrue(waitFor(() -> created("inter-1") == 2));
        assertTrue(System.currentTimeMillis() - failedAt >= 1900);
        // The retry creates the ad before it asks it to load.
        assertTrue(waitForThreadsToLeave(TTPInterstitialManagerImpl.class));
        idle();
        assertTrue(manager.isLoaded());

        // Failing again, so the reload that follows the close fails and schedules another retry.
        MaxInterstitialAd.failingAdUnits.add("inter-1");
        manager.show();
        idle();
        long secondFailureAt = System.currentTimeMillis();
        // The fourth ad is the retry after the failed reload. Arriving within 3500 ms means this
        // delay is back near two seconds, because the success in between reset it.
        assertTrue(waitFor(() -> created("inter-1") == 4));
        assertTrue(System.currentTimeMillis() - secondFailureAt < 3500);
        // Cleared so the fourth ad's load, finished once its thread leaves and idle() runs, fills.
        MaxInterstitialAd.failingAdUnits.clear();
        assertTrue(waitForThreadsToLeave(TTPInterstitialManagerImpl.class));
        idle();
        assertTrue(manager.isLoaded());
    }

    @Test
    public void reconnectingCancelsThePendingRetryAndTriesAtOnce() throws Exception {
        // The first load has failed, so a retry is pending about two seconds out.
        TTPInterstitialManagerImpl manager = managerAfterAFailedLoad("reconnect-1");

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = ShadowNetwork.newInstance(1);
        // Every network callback registered with the connectivity service is told that the network
        // was lost and then came back.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(network);
            callback.onAvailable(network);
        }
        // Counted with no idle() or wait: the reconnect creates the ad on the calling thread at
        // once.
        assertEquals(2, created("reconnect-1"));
        idle();
        assertTrue(manager.isLoaded());
        // Sleeping past the two-second retry delay and still counting two ads shows that the
        // pending retry was cancelled, not run as well.
        Thread.sleep(2500);
        assertEquals(2, created("reconnect-1"));
    }
}
