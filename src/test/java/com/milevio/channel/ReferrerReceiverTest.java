/*
 * Checks how install referrers are kept, reported, parsed into a pid and classified, and how a
 * referrer that arrives while analytics runs changes the channel. Each test starts like a fresh
 * launch, with the cached channel and the initialized flag reset, and then starts the stub
 * servers. The offer-wall test switch is static, so tearDown turns it off to keep it out of later
 * tests.
 */
package com.milevio.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evlato.util.AppUtil;
import com.milevio.core.Analytics;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {
    private Servers servers;
    private Context context;

    @Before
    public void setUp() throws Exception {
        UmInitializerTest.restartApp();
        servers = Servers.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        servers.stop();
        ReferrerReceiver.setOfferWallTest(false);
    }

    private void sendReferrer(String referrer) {
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        // Idling the main looper delivers the broadcast to its receiver before the caller checks
        // anything.
        ShadowLooper.idleMainLooper();
    }

    private String pid(String referrer) {
        // Writes the referrer straight into the preference that pidOfTrack reads, bypassing the
        // receiver and its report.
        AppUtil.putPref(context, "Cocos2dxPrefsFiles", "um_ReferrerChannel", referrer);
        return ReferrerReceiver.pidOfTrack(context);
    }

    @Test
    public void installReferrerIsKeptOnceAndReported() throws Exception {
        sendReferrer("pid=adwords&c=1");
        // Only the first referrer is expected to be kept; the second neither replaces it nor adds
        // a gateway report.
        sendReferrer("pid=tapjoy");
        assertEquals("pid=adwords&c=1", ReferrerReceiver.getReferrerChannel(context));

        servers.awaitReports(1);
        assertEquals(1, servers.reports.size());
        JSONObject report = servers.reports.get(0);
        assertEquals(context.getPackageName(), report.getString("packname"));
        JSONObject info = report.getJSONObject("info");
        assertEquals(Locale.getDefault().getLanguage(), info.getString("language"));
        assertEquals(ReferrerReceiver.getVersionCode(context), info.getInt("versionCode"));
        assertEquals("pid=adwords&c=1", info.getString("referrer"));
        // The stubs route https URLs to the local server, so the URL for act 104 still reaches it.
        assertTrue(ReferrerReceiver.getUrlFromParameter(104, report).startsWith("https://"));
    }

    @Test
    public void referrerWhileAnalyticsRunSwitchesChannelUnlessFbIsKept() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Analytics.init(activity);
        // With no stored channel and no referrer, the channel starts as Other.
        assertEquals("Other", UmInitializer.getChannel());

        ReferrerReceiver.putReferrerChannel(activity, "utm_source=google-play&utm_medium=organic");
        assertEquals("google-play", UmInitializer.getChannel());

        // A referrer with a pid starting "fb-" is expected to stick: a later referrer replaces
        // neither the stored string nor the channel.
        ReferrerReceiver.putReferrerChannel(activity, "redgame://fb.com?pid=fb-1");
        assertEquals("fb-1", UmInitializer.getChannel());
        ReferrerReceiver.putReferrerChannel(activity, "pid=tapjoy");
        assertEquals("redgame://fb.com?pid=fb-1", ReferrerReceiver.getReferrerChannel(activity));
        assertEquals("fb-1", UmInitializer.getChannel());
    }

    @Test
    public void pidOfTrackReadsEachSource() {
        // Expected pid order: pid= first, even inside a URL. An empty pid falls through to
        // utm_source. After that come the bare mat_click_id and adsplayload keys, the first pair
        // of a campaigntype referrer, the part after "|" in pcampaignid, and "" when only
        // utm_medium is present.
        assertEquals("adwords_int", pid("pid=adwords_int&c=1"));
        assertEquals("tapjoy", pid("app://open?pid=tapjoy&c=1"));
        assertEquals("google", pid("pid=&utm_source=google&utm_medium=cpc"));
        assertEquals("apps.facebook.com", pid("utm_source=apps.facebook.com&utm_campaign=x"));
        assertEquals("mat_click_id", pid("mat_click_id=12345"));
        assertEquals("adsplayload", pid("adsplayload=CAEabc"));
        assertEquals("campaigntype=a", pid("campaigntype=a&network=g"));
        assertEquals("youtubeads", pid("gclid=1&pcampaignid=inline|youtubeads"));
        assertEquals("", pid("utm_medium=organic"));
    }

    @Test
    public void offerWallAndAdwordsFbReferrers() {
        pid("pid=tapjoy");
        assertTrue(ReferrerReceiver.isOfferWallRef(context));
        assertFalse(ReferrerReceiver.isAdwordsFbRef(context));

        pid("pid=fb-123");
        assertFalse(ReferrerReceiver.isOfferWallRef(context));
        assertTrue(ReferrerReceiver.isAdwordsFbRef(context));
        // The switch makes isOfferWallRef true even for a pid that isn't an offer wall.
        ReferrerReceiver.setOfferWallTest(true);
        assertTrue(ReferrerReceiver.isOfferWallRef(context));

        pid("campaigntype=a&network=g");
        assertTrue(ReferrerReceiver.isAdwordsFbRef(context));
    }
}
