/*
 * Checks how UmInitializer picks the channel and the app key from stored preferences, the referrer
 * pid, the locale and the game's um_* resource strings. GameActivity lets a test override chosen
 * strings through the static map. Each init first resets the statics that a fresh launch clears,
 * so the choice is made again. Preferences survive that reset, which is how the tests show that a
 * key, once chosen, is kept.
 */
package com.milevio.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.evlato.util.AppUtil;
import com.milevio.core.Analytics;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.cocos2dx.lib.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UmInitializerTest {
    static Map<Integer, String> strings = new HashMap<>();
    private Locale locale = Locale.getDefault();
    private Activity activity;

    // An activity whose um_* strings the test may set, as a game sets them in its resources.
    public static class GameActivity extends Activity {
        @Override
        public Resources getResources() {
            // Wraps the real resources: ids in strings return the test's value, and every other id
            // falls through; a new wrapper is built on each call.
            Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String getString(int id) {
                    return strings.containsKey(id) ? strings.get(id) : super.getString(id);
                }
            };
        }
    }

    // What a new start of the app clears: the statics that cache the channel.
    static void restartApp() throws Exception {
        Field channelCache = UmInitializer.class.getDeclaredField("channelCache");
        channelCache.setAccessible(true);
        channelCache.set(null, "");
        Analytics.initialized = false;
    }

    @Before
    public void setUp() throws Exception {
        restartApp();
        strings.clear();
        activity = Robolectric.buildActivity(GameActivity.class).get();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        UmInitializer.setLogEnabled(false);
    }

    private String init() throws Exception {
        restartApp();
        Analytics.init(activity);
        return UmInitializer.getAppKey();
    }

    private void putPref(String key, String value) {
        AppUtil.putPref(activity, "Cocos2dxPrefsFiles", key, value);
    }

    private void clearPrefs() {
        activity.getSharedPreferences("Cocos2dxPrefsFiles", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Test
    public void channelIsStoredOneElseReferrerPidElseOther() throws Exception {
        // With no referrer and no um_channel the channel is Other; later, a stored um_channel wins
        // over the referrer's pid.
        init();
        assertEquals("Other", UmInitializer.getChannel());
        assertTrue(Analytics.initialized);

        clearPrefs();
        putPref("um_ReferrerChannel", "pid=adwords_int&c=1");
        init();
        assertEquals("adwords_int", UmInitializer.getChannel());

        putPref("um_channel", "stored");
        init();
        assertEquals("stored", UmInitializer.getChannel());
    }

    @Test
    public void countryKeyFallsBackToDefaultAndIsKept() throws Exception {
        // The country key follows the default locale: US finds its own key, while France has none
        // and gets the default. Once a key is stored, switching back to US keeps it.
        Locale.setDefault(Locale.US);
        assertEquals("us_app_key", init());

        clearPrefs();
        Locale.setDefault(Locale.FRANCE);
        assertEquals("default_app_key", init());

        Locale.setDefault(Locale.US);
        assertEquals("default_app_key", init());
    }

    @Test
    public void weightKeyNeverPicksAZeroWeight() throws Exception {
        // With weights {0,5,0} only index 1 can be drawn, so all thirty fresh picks must give b;
        // prefs are cleared each time so that a stored key can't hide the pick.
        strings.put(R.string.um_type, "weight");
        strings.put(R.string.um_weight_list, "{\"appKey\": [\"a\", \"b\", \"c\"], \"appSecret\": [\"sa\", \"sb\", \"sc\"], \"weight\": [0, 5, 0]}");
        for (int i = 0; i < 30; i++) {
            clearPrefs();
            assertEquals("b", init());
        }
    }

    @Test
    public void channelKeyFollowsReferrerPid() throws Exception {
        // Under the channel type, a pid with its own key gets that key, and a pid without one gets
        // the default.
        strings.put(R.string.um_type, "channel");
        putPref("um_ReferrerChannel", "pid=adwords&c=1");
        assertEquals("adwords_app_key", init());

        clearPrefs();
        putPref("um_ReferrerChannel", "pid=tapjoy");
        assertEquals("default_app_key", init());
    }

    @Test
    public void setLogEnabledTurnsTheLogOnAndOff() throws Exception {
        UmInitializer.setLogEnabled(true);
        init();
        // With logging on, AppUtil.log writes its caller under the AppUtil tag, so the first entry
        // names UmInitializer; tearDown turns it off again because the flag is static.
        assertTrue(ShadowLog.getLogsForTag("AppUtil").get(0).msg.contains("UmInitializer"));

        ShadowLog.clear();
        UmInitializer.setLogEnabled(false);
        init();
        assertFalse(ShadowLog.getLogsForTag("AppUtil").iterator().hasNext());
    }
}
