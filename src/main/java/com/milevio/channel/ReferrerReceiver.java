/*
 * Captures the install referrer, stores it in shared preferences and derives from it a source tag
 * (pid) used to choose the channel and to classify the referrer. onReceive stores only the first
 * referrer. putReferrerChannel writes it, re-derives the analytics channel when analytics is
 * initialized, and forwards it through sendRef2Server, which other classes also use to send result
 * text. pidOfTrack parses the stored string on every call, trying a "pid" parameter first and then
 * a chain of substring fallbacks.
 */
package com.milevio.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.milevio.core.Analytics;
import com.evlato.conversion.TrackReporter;
import com.evlato.conversion.TrackStore;
import com.evlato.util.AppUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

public class ReferrerReceiver extends BroadcastReceiver {
    /**
     * Base address for every report built by getUrlFromParameter.
     */
    private static String mUrlAddress = "https://referrer-gateway.example/other/www/wwwroot/gateway.php";
    /**
     * When true, isOfferWallRef returns true whatever the referrer is.
     */
    public static boolean mIsOfferWallTest = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer;

        // Only the first referrer is kept: once a value is stored, later broadcasts are ignored,
        // and an empty extra is never stored.
        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER") && getReferrerChannel(context).equals("")) {
            referrer = intent.getStringExtra("referrer");
            if (!TextUtils.isEmpty(referrer)) {
                putReferrerChannel(context, referrer);
            }
        }
    }

    public static void setOfferWallTest(boolean param) {
        mIsOfferWallTest = param;
    }
    
    public static void putReferrerChannel(Context context, String referrer) {
        String oldReferrerChannel = getReferrerChannel(context);
        // A stored referrer with this prefix is never overwritten by this method.
        if (oldReferrerChannel.startsWith("redgame://fb.com")) {
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("Cocos2dxPrefsFiles", Context.MODE_PRIVATE).edit();
        editor.putString("um_ReferrerChannel", referrer);
        // commit writes synchronously, so the re-derivation below reads the new referrer.
        editor.commit();

        // When analytics is already initialized, the channel is re-derived from the new referrer
        // and pushed to it. Otherwise the stored referrer stays available to UmInitializer.init
        // through pidOfTrack.
        if (Analytics.initialized) {
            UmInitializer.recordTrackChannel();
            Analytics.setChannel(UmInitializer.getChannel());
            Analytics.applyChannel();
            TrackStore.refresh();
            TrackReporter.updatePid(pidOfTrack(context));
        }

        sendRef2Server(context, referrer);
    }
    
    /**
     * Package name, language and version code are read on the calling thread. The request runs on
     * a new thread so the caller never blocks, and any failure is only printed.
     */
    public static void sendRef2Server(Context context, String referrer) {
        final String packageName = context.getPackageName();
        final String language = getLanguage();
        final int versionCode = getVersionCode(context);

        new Thread(new Runnable(){
            @Override
            public final void run() {
                try {
                    JSONObject jsonInfo = new JSONObject();
                    jsonInfo.put("language", language);
                    jsonInfo.put("versionCode", versionCode);
                    jsonInfo.put("referrer", referrer);

                    JSONObject jsonData = new JSONObject();
                    jsonData.put("packname", packageName);
                    jsonData.put("info", jsonInfo);

                    String httpUrl = ReferrerReceiver.getUrlFromParameter(104, jsonData);
                    AppUtil.log();

                    // The reply body is not read and the stream is closed at once; a null stream
                    // from a failed connection ends in the catch.
                    InputStream inStream = ReferrerReceiver.getInputStreamFromUrl(httpUrl);
                    inStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns "" when nothing is stored, which the other methods treat as no referrer.
     */
    public static String getReferrerChannel(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Cocos2dxPrefsFiles", Context.MODE_PRIVATE);
        String referrer = sharedPreferences.getString("um_ReferrerChannel", "");
        return referrer;
    }

    /**
     * Returns the text between the first head and the next tail after it, or the rest of the
     * string when tail is empty. For example, "utm_source=abc&x=1" with "utm_source=" and "&"
     * gives "abc", but "utm_source=abc" with no "&" after it gives "".
     */
    public static String subStringFromRge(String source, String head, String tail) {
        String result = "";
        int headIndex = source.indexOf(head);
        if (headIndex != -1) {
            int startIndex = headIndex + head.length();
            if (!tail.equals("")) {
                int endIndex = source.indexOf(tail, startIndex);
                if (endIndex != -1) {
                    result = source.substring(startIndex, endIndex);
                }
            } else {
                result = source.substring(startIndex);
            }
        }
        return result;
    }

    /**
     * Returns toBeReturn when part occurs anywhere in source, otherwise "".
     */
    public static String subStringFromFind(String source, String part, String toBeReturn) {
        String result = "";

        int index = source.indexOf(part);
        if (index != -1) {
            result = toBeReturn;
        }

        return result;
    }

    public static String pidOfTrack(Context context) {
        String pid = "";
        String referrer = getReferrerChannel(context);

        String splitMark = "&";
        // A referrer containing "?" is split on both "?" and "&", so "x?pid=a&y=1" yields the
        // segment "pid=a".
        if (referrer.contains("?")) {
            splitMark = "[?&]";
        }
        String[] values = referrer.split(splitMark);
        for (int i = 0; i < values.length; i++) {
            String[] keyValue = values[i].split("=");
            // Only the first "pid" segment counts, and a value containing "=" is cut there, so
            // "pid=a=b" gives "a".
            if (keyValue[0].equals("pid")) {
                // "pid=" with no value splits into a single element
                pid = keyValue.length > 1 ? keyValue[1] : "";
                break;
            }
        }

        // The fallbacks run in order, each only when every earlier one gave "", so an empty or
        // unmatched referrer returns "".
        if (pid.equals("")) {
            pid = subStringFromRge(referrer, "utm_source=", "&");
        }
        if (pid.equals("")) {
            pid = subStringFromFind(referrer, "mat_click_id", "mat_click_id");
        }
        if (pid.equals("")) {
            pid = subStringFromFind(referrer, "adsplayload=CAE", "adsplayload");
        }
        if (pid.equals("")) {
            pid = subStringFromFind(referrer, "campaigntype=a&network=", "campaigntype=a");
        }

        if (pid.equals("")) {
            pid = subStringFromFind(referrer, "pcampaignid=inline|youtubeads", "youtubeads");
        }

        return pid;
    }

    /**
     * pid must equal one of these names exactly.
     */
    public static Boolean isOfferWallRef(Context context) {
        if (mIsOfferWallTest) {
            return Boolean.TRUE;
        }

        String pid = pidOfTrack(context);
        String[] pids = {"supersonicads", "tapjoy", "sponsorpay"};
        for (int i = 0; i < pids.length; i++) {
            if (pid.equals(pids[i])) {
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

    /**
     * Uses a prefix match, so "fb-anything" counts, and so does the "campaigntype=a" tag returned
     * by pidOfTrack's fallback.
     */
    public static Boolean isAdwordsFbRef(Context context) {
        String pid = pidOfTrack(context);
        String[] pids = {"adwords", "fb-", "campaigntype=a"};
        for (int i = 0; i < pids.length; i++) {
            if (pid.startsWith(pids[i])) {
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

    public static int getVersionCode(Context context) {
        try {
            // Returns 0 when the package info cannot be found.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
    
    /**
     * The JSON is URL-encoded and placed between square brackets; if encoding fails, the raw JSON
     * text is used. With act 104 the result is the base address followed by
     * "?act=104&data=[...]&test=1".
     */
    public static String getUrlFromParameter(int act, JSONObject json) {
        String jsonData = json.toString();
        try {
            jsonData = URLEncoder.encode(jsonData, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mUrlAddress + "?act=" + act + "&data=[" + jsonData + "]&test=1";
    }

    /**
     * Returns null when opening or connecting fails; on success the caller owns the stream and
     * must close it.
     */
    public static InputStream getInputStreamFromUrl(String urlStr) {
        InputStream inputStream = null;
        try {
            URL httpUrl = new URL(urlStr);
            HttpURLConnection httpConnection = (HttpURLConnection) httpUrl.openConnection();
            httpConnection.setRequestMethod("GET");
            httpConnection.setDoInput(true);
            httpConnection.connect();
            inputStream = httpConnection.getInputStream();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return inputStream;
    }
}
