/*
 * Checks, under Robolectric, that setConsent on the shared cross-promotion instance writes each
 * answer into Chartboost.piDataUseConsent. It also checks that a forwardConsentMode event naming
 * chartboost is reported only when the answer changes: repeating true adds nothing, and switching
 * back to false adds the second event.
 */
package com.privotec.ttplugins.tt_plugins_crosspromotion;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.chartboost.sdk.Chartboost;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TTPForwardConsentCrossPromotionTest {
    @Test
    public void chartboostGetsEachChangedAnswerWithItsEvent() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> events = new ArrayList<>();
        // Records each event as its name followed by the adNetwork parameter.
        Analytics analytics = (targets, name, params, timed, internal) -> events.add(name + " " + params.optString("adNetwork"));
        TTPForwardConsentCrossPromotion crossPromotion = TTPForwardConsentCrossPromotion.sharedInstance();

        // Sets a known earlier answer of false, with no analytics to report it, so that the next
        // call counts as a change.
        crossPromotion.setConsent(context, false, false, null, true, null);
        crossPromotion.setConsent(context, true, false, null, true, analytics);
        assertEquals(Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL, Chartboost.piDataUseConsent);
        crossPromotion.setConsent(context, true, false, null, true, analytics);
        assertEquals(List.of("forwardConsentMode chartboost"), events);

        crossPromotion.setConsent(context, false, false, null, true, analytics);
        assertEquals(Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL, Chartboost.piDataUseConsent);
        assertEquals(2, events.size());
    }
}
