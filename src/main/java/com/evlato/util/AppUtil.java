/*
 * Static helpers for the SDK: logging of the calling site, string preferences, JSON lookups that
 * give empty values instead of null, a weighted random pick, and the app's version and advertising
 * identifiers.
 */
package com.evlato.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppUtil {
    public static boolean logEnabled = false;
    private static Random random = new Random();

    public static void log() {
        if (logEnabled) {
            // Frame 1 of a fresh Throwable is the method that called log, so the entry names the
            // caller's class, method and line.
            StackTraceElement caller = new Throwable().getStackTrace()[1];
            Log.d("AppUtil", caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber());
        }
    }

    public static String getPref(Context context, String prefsName, String key) {
        // A missing key reads as "".
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void putPref(Context context, String prefsName, String key, String value) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static JSONObject getObject(JSONObject json, String key) {
        JSONObject value = json.optJSONObject(key);
        return value != null ? value : new JSONObject();
    }

    public static JSONArray getArray(JSONObject json, String key) {
        JSONArray value = json.optJSONArray(key);
        return value != null ? value : new JSONArray();
    }

    public static String getString(JSONObject json, String key) {
        return json.optString(key, "");
    }

    public static int getIntAt(JSONArray array, int i) {
        return array.optInt(i, 0);
    }

    public static String getStringAt(JSONArray array, int i) {
        return array.optString(i, "");
    }

    /**
     * Picks index i with chance weights[i]/sum. For {0,5,0}, sum is 5 and point is 0 to 4;
     * subtracting 0 at index 0 leaves it at 0 or more, and subtracting 5 at index 1 makes it
     * negative, so 1 is returned. A zero weight is therefore never picked while all weights are
     * non-negative. A sum of zero makes nextInt throw IllegalArgumentException.
     */
    public static int pickWeighted(int[] weights) {
        int sum = 0;
        for (int i = 0; i < weights.length; i++) {
            sum += weights[i];
        }

        int point = random.nextInt(sum);
        for (int i = 0; i < weights.length; i++) {
            point -= weights[i];
            if (point < 0) {
                return i;
            }
        }
        // Fallback for when the loop never drops below zero.
        return weights.length - 1;
    }

    public static String getVersionName(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // The package info's versionName can be null, so null is turned into "".
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // Must be called off the main thread; "" when limit-ad-tracking is on or Play services can't answer.
    public static String getAdvertisingId(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (info.isLimitAdTrackingEnabled() || info.getId() == null) {
                return "";
            }
            return info.getId();
        } catch (Exception e) {
            return "";
        }
    }
}
