/*
 * Checks conversion tracking against the stub servers for several modes, an error reply, no reply
 * at all, and a restart set off by a referrer. Each test clears the static tracker list so that
 * trackers from earlier tests aren't restarted. Results flow from the listener into a queue, and
 * next waits up to ten seconds on it.
 */
package com.evlato.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.milevio.channel.ReferrerReceiver;
import com.milevio.core.Analytics;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class TrackReporterTest {
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private Servers servers;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TrackReporter.trackers.clear();
        // Done inside the listener because a tracker exists only once start has built it; after
        // the first result, every later retry fires at once, so retry runs fit the poll windows.
        TrackReporter.listener = (result, code) -> {
            for (ConversionTracker tracker : TrackReporter.trackers) {
                tracker.retryDelay = 0;
            }
            results.add(code + " " + result);
        };
        servers = Servers.start();
        activity = Robolectric.buildActivity(Activity.class).get();
    }

    @After
    public void tearDown() {
        servers.stop();
        TrackReporter.trackers.clear();
    }

    private String next() throws InterruptedException {
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void mode20GetsAdEventAndStaysReported() throws Exception {
        TrackReporter.start(activity, "token", "link", "in_app_purchase", "", 20);
        // The stub adds an ad event only when a request carries a gclid, as the second request
        // does here, so code 21 comes after two requests.
        String result = next();
        assertTrue(result.startsWith("21 [in_app_purchase|]first_open{"));
        assertTrue(result.endsWith("{\"ad_events\":[{\"app_event_type\":\"in_app_purchase\"}]}"));
        assertEquals(2, servers.conversions.size());
        assertTrue(servers.conversions.get(1).contains("&app_event_type=in_app_purchase&rdid=&id_type=advertisingid&lat=1&"));
        assertTrue(servers.conversions.get(1).endsWith("&gclid=ss"));
        servers.awaitReports(1);
        assertTrue(servers.reports.get(0).getJSONObject("info").getString("referrer").startsWith("[in_app_purchase|]first_open"));

        // A second start of the same event after a success is expected to send nothing and report
        // nothing.
        TrackReporter.start(activity, "token", "link", "in_app_purchase", "", 20);
        assertNull(results.poll(300, TimeUnit.MILLISECONDS));
        assertEquals(2, servers.conversions.size());
    }

    @Test
    public void mode10GoesThroughFirstOpen() throws Exception {
        TrackReporter.start(activity, "token", "link", "first_open", "", 10);
        assertTrue(next().startsWith("13 [first_open|]first_open{\"ad_events\":[]}"));
        assertTrue(servers.conversions.get(0).contains("app_event_type=first_open"));
        // TrackStore.get reads the in-memory copy, so it sees the tracker's own put without a
        // refresh.
        assertEquals("true", TrackStore.get("amChannelGot"));
    }

    @Test
    public void mode50AsksOnceStraight() throws Exception {
        TrackReporter.start(activity, "token", "link", "level_up", "level5", 50);
        assertTrue(next().startsWith("53 [level_up|level5]{"));
        assertEquals(1, servers.conversions.size());
        assertTrue(servers.conversions.get(0).contains("&app_event_type=level_up&app_event_name=level5&"));
    }

    @Test
    public void emptyDevTokenGetsStatus2() throws Exception {
        TrackReporter.start(activity, "", "link", "level_up", "", 50);
        // A reply with errors gives status 2 (code 52 in mode 50) and is final: no retry follows,
        // and the event's key is marked "true".
        assertTrue(next().startsWith("52 [level_up|]{\"ad_events\":[],\"errors\":[\"dev_token"));
        assertNull(results.poll(300, TimeUnit.MILLISECONDS));
        assertEquals("true", TrackStore.get("level_up"));
    }

    @Test
    public void noReplyRetriesUpToMaxRetries() throws Exception {
        // With the stub stopped, each attempt gets no reply; exactly ten code-55 results are
        // expected before the retries stop.
        servers.stop();
        TrackReporter.start(activity, "token", "link", "level_up", "", 50);
        for (int i = 0; i < 10; i++) {
            assertEquals("55 [level_up|]info_null", next());
        }
        assertNull(results.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void referrerWhileAnalyticsRunStartsAgainACheckThatGaveUp() throws Exception {
        // Initializing analytics makes the later referrer arrive while analytics runs, the case in
        // which a check that gave up is expected to start again.
        Analytics.init(activity);
        servers.stop();
        TrackReporter.start(activity, "token", "link", "first_open", "", 10);
        for (int i = 0; i < 10; i++) {
            assertEquals("15 [first_open|]sInfo_null", next());
        }
        assertNull(results.poll(500, TimeUnit.MILLISECONDS));

        servers = Servers.start();
        // Written behind TrackStore's back, so get misses it until putReferrerChannel is expected
        // to trigger a refresh that loads it.
        activity.getSharedPreferences("Cocos2dxPrefsFiles", Context.MODE_PRIVATE).edit().putString("written", "elsewhere").commit();
        assertEquals("", TrackStore.get("written"));
        ReferrerReceiver.putReferrerChannel(activity, "pid=adwords");
        assertEquals("elsewhere", TrackStore.get("written"));
        assertTrue(next().startsWith("13 [first_open|]first_open"));
    }
}
