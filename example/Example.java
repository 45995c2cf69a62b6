// The game's part, run under Robolectric, which plays Android (see the README):
//   mvn -q test -Pexample -Dreferrer='pid=adwords&c=1' -DdevToken=token -DlinkId=link -DeventType=in_app_purchase -Dmode=20
import android.app.Activity;
import android.content.Intent;

import com.evlato.conversion.TrackReporter;
import com.milevio.channel.ReferrerReceiver;
import com.milevio.channel.UmInitializer;
import com.milevio.core.Analytics;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.Servers;

/**
 * Runs the whole flow once against the local stub servers: it starts the stubs, builds an
 * activity, initializes analytics, then sends an install-referrer broadcast built from the
 * referrer property. After that it starts a conversion check with the remaining properties.
 * Analytics.init comes before the broadcast, and the main looper is idled so the receiver has run
 * before the referrer-derived values are printed. The listener is set before start, so a result
 * that arrives on another thread lands in the queue. The run then waits up to 30 seconds for that
 * result and up to 10 seconds for two gateway reports.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Servers servers = Servers.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Analytics.init(activity);

        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", System.getProperty("referrer", "")));
        ShadowLooper.idleMainLooper();

        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        TrackReporter.listener = (result, code) -> got.add("code " + code + ", result " + result);
        // Without properties, the event type is first_open and the mode is 10; a mode that isn't a
        // number makes parseInt throw NumberFormatException.
        TrackReporter.start(activity, System.getProperty("devToken", ""), System.getProperty("linkId", ""),
                System.getProperty("eventType", "first_open"), "", Integer.parseInt(System.getProperty("mode", "10")));

        System.out.println("channel: " + UmInitializer.getChannel());
        System.out.println("app key: " + UmInitializer.getAppKey());
        System.out.println("pid: " + ReferrerReceiver.pidOfTrack(activity));
        System.out.println("isOfferWallRef: " + ReferrerReceiver.isOfferWallRef(activity));
        System.out.println("isAdwordsFbRef: " + ReferrerReceiver.isAdwordsFbRef(activity));
        // If no result comes within 30 seconds, poll returns null and "listener: null" is printed.
        System.out.println("listener: " + got.poll(30, TimeUnit.SECONDS));
        servers.awaitReports(2);
        System.out.println("gateway received: " + servers.reports);
        System.out.println("conversion API received: " + servers.conversions);
        servers.stop();
    }
}
