/*
 * Chooses an app key and secret pair and a channel name, and keeps both in shared preferences so
 * later launches reuse them. init must run first, because getAppKey, getChannel, setChannel and
 * recordTrackChannel use the Activity it stores. The key pair is looked up in two steps: the
 * preferences "CurAppKey" and "CurAppSecret" name the preferences that hold the key and secret.
 * When no key is stored, a pair is chosen from a JSON resource picked by the um_type string. The
 * channel comes from storage, else a pending value, else the referrer pid, else "Other".
 */
package com.milevio.channel;

import android.app.Activity;

import com.evlato.util.AppUtil;

import java.util.Locale;

import org.cocos2dx.lib.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UmInitializer {
    private static Activity activity = null;
    /**
     * Fallback preference names used when "CurAppKey" or "CurAppSecret" is unset; the pair itself
     * is stored under whichever name is in effect.
     */
    private static String defaultAppKey = "um_appKey(new)";
    private static String defaultAppSecret = "um_appSecret(new)";
    private static String appKeyPref = "";
    private static String appSecretPref = "";
    private static String appKey = "";
    private static String appSecret = "";
    private static boolean channelReady = false;
    private static String prefsName = "Cocos2dxPrefsFiles";
    /**
     * Stays "" until a channel is read or set, and getChannel treats "" as not cached.
     */
    private static String channelCache = "";
    private static String defaultChannel = "Other";
    /**
     * When non-empty, this value wins over the referrer pid in init and makes recordTrackChannel
     * do nothing.
     */
    private static String pendingChannel = "";
    public static int initState = 0;
    
    public static void init(Activity act) {
        activity = act;

        appKeyPref = AppUtil.getPref(act, prefsName, "CurAppKey");
        if (appKeyPref.equals("")) {
            appKeyPref = defaultAppKey;
        }

        appSecretPref = AppUtil.getPref(activity, prefsName, "CurAppSecret");
        if (appSecretPref.equals("")) {
            appSecretPref = defaultAppSecret;
        }

        appKey = AppUtil.getPref(activity, prefsName, appKeyPref);
        appSecret = AppUtil.getPref(activity, prefsName, appSecretPref);

        // A pair is chosen from resources only when no key is stored, and the choice is written
        // back under the preference names in effect so it is reused. An unknown um_type leaves the
        // key as "", and any exception here, such as a missing resource, is swallowed.
        if (appKey.equals("")) {
            try {
                String type = activity.getResources().getString(R.string.um_type);
                if (type.equals("country")) {
                    try {
                        String country = Locale.getDefault().getCountry();
                        String userInfoJson = activity.getResources().getString(R.string.um_country_list);
                        JSONObject clientInfoJsonOfCountry = new JSONObject(userInfoJson);
                        // The device locale's country code selects the entry. When that entry
                        // gives an empty appKey, the "default" entry supplies both key and secret.
                        JSONObject jsonOfMyCountry = AppUtil.getObject(clientInfoJsonOfCountry, country);
                        appKey = AppUtil.getString(jsonOfMyCountry, "appKey");
                        appSecret = AppUtil.getString(jsonOfMyCountry, "appSecret");
                        if (appKey.equals("")) {
                            JSONObject jsonOfDefault = AppUtil.getObject(clientInfoJsonOfCountry, "default");
                            appKey = AppUtil.getString(jsonOfDefault, "appKey");
                            appSecret = AppUtil.getString(jsonOfDefault, "appSecret");
                        }
                        
                        AppUtil.putPref(activity, prefsName, appKeyPref, appKey);
                        AppUtil.putPref(activity, prefsName, appSecretPref, appSecret);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if(type.equals("weight")) {
                    loadWeightConfig();
                } else if(type.equals("channel")) {
                    try {
                        // Same lookup as the country branch but keyed by the referrer pid, so the
                        // result depends on whether the referrer arrived before init.
                        String channel = ReferrerReceiver.pidOfTrack(activity);
                        String userInfoJson = activity.getResources().getString(R.string.um_channel_list);
                        JSONObject clientInfoJson = new JSONObject(userInfoJson);
                        JSONObject json = AppUtil.getObject(clientInfoJson, channel);
                        appKey = AppUtil.getString(json, "appKey");
                        appSecret = AppUtil.getString(json, "appSecret");
                        if (appKey.equals("")) {
                            JSONObject jsonOfDefault = AppUtil.getObject(clientInfoJson, "default");
                            appKey = AppUtil.getString(jsonOfDefault, "appKey");
                            appSecret = AppUtil.getString(jsonOfDefault, "appSecret");
                        }
                        
                        AppUtil.putPref(activity, prefsName, appKeyPref, appKey);
                        AppUtil.putPref(activity, prefsName, appSecretPref, appSecret);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                /* do nothing */
            }
        }

        // A stored channel always wins; otherwise pendingChannel, then the referrer pid, then
        // defaultChannel is used, and finishInit stores whichever is chosen.
        String channel = getChannel();
        if (channel.equals("")) {
            if(!pendingChannel.equals("")) {
                AppUtil.log();
                finishInit(pendingChannel);
            } else {
                AppUtil.log();
                
                String pid = ReferrerReceiver.pidOfTrack(activity);
                if (pid.equals("")) {
                    AppUtil.log();
                    AppUtil.log();
                    finishInit(defaultChannel);
                } else {
                    AppUtil.log();
                    finishInit(pid);
                }
            }
        } else {
            AppUtil.log();
            finishInit(channel);
        }
        
        AppUtil.log();
    }

    public static void setLogEnabled(boolean enabled) {
        AppUtil.logEnabled = enabled;
    }

    /**
     * Stores the channel and marks it ready.
     */
    private static void finishInit(String channel) {
        setChannel(channel);
        channelReady = true;
        AppUtil.log();
    }

    /**
     * The three arrays are read side by side: entry i of appKey and appSecret pairs with weight i,
     * and the length comes from the weight array. AppUtil.pickWeighted returns the chosen index,
     * and the pair is stored as in the other branches.
     */
    private static void loadWeightConfig() {
        try {
            String weightJsonStr = activity.getResources().getString(R.string.um_weight_list);
            JSONObject weightJson = new JSONObject(weightJsonStr);

            JSONArray appKeyJsonArr = AppUtil.getArray(weightJson, "appKey");
            JSONArray appSecretJsonArr = AppUtil.getArray(weightJson, "appSecret");
            JSONArray weightJsonArr = AppUtil.getArray(weightJson, "weight");
            int len = weightJsonArr.length();
            int[] weightArr = new int[len];
            String[] appKeyArr = new String[len];
            String[] appSecretArr = new String[len];
            for (int i = 0; i < len; i++) {
                weightArr[i] = AppUtil.getIntAt(weightJsonArr, i);
                appKeyArr[i] = AppUtil.getStringAt(appKeyJsonArr, i);
                appSecretArr[i] = AppUtil.getStringAt(appSecretJsonArr, i);
            }
            int index = AppUtil.pickWeighted(weightArr);

            appKey = appKeyArr[index];
            appSecret = appSecretArr[index];
            
            AppUtil.putPref(activity, prefsName, appKeyPref, appKey);
            AppUtil.putPref(activity, prefsName, appSecretPref, appSecret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the key from preferences when the cached value is empty, using the same two-step
     * lookup as init but never the resources.
     */
    public static String getAppKey() {
        if (appKey.equals("")) {
            appKeyPref = AppUtil.getPref(activity, prefsName, "CurAppKey");
            if (appKeyPref.equals("")) {
                appKeyPref = defaultAppKey;
            }
            
            appKey = AppUtil.getPref(activity, prefsName, appKeyPref);
        }
        return appKey;
    }

    /**
     * While the cache is empty, each call reads the preference again, so this returns "" until a
     * channel has been stored.
     */
    public static String getChannel() {
        if (channelCache.equals("")) {
            channelCache = AppUtil.getPref(activity, prefsName, "um_channel");
        }
        return channelCache;
    }

    /**
     * Updates the cache and the stored preference together, so getChannel returns the new value
     * without reading it again.
     */
    public static void setChannel(String channel) {
        channelCache = channel;
        AppUtil.putPref(activity, prefsName, "um_channel", channel);
    }

    /**
     * Called after a new referrer arrives. It replaces the stored channel with the referrer pid,
     * unless a pending channel is set or the pid is "".
     */
    public static void recordTrackChannel() {
        if (!pendingChannel.equals("")) {
            return;
        }
        
        String channel = ReferrerReceiver.pidOfTrack(activity);
        if (!channel.equals("")) {
            setChannel(channel);
        }
    }

    // Activity lifecycle hooks; they do nothing.
    public static void onResume() {}
    public static void onPause() {}
    public static void onDestroy() {}
    public static void onStop() {}

    // Analytics hooks; they do nothing.
    public static void onLogStart() {}
    public static void onLogEnd() {}
    public static void onSessionStart() {}
    public static void onSessionEnd() {}
    public static void onInitStart() {}
    public static void onInitEnd() {}
}
