/*
 * Entry point the game calls: init sets up the channel and key through UmInitializer and marks
 * analytics initialized; setChannel only stores a channel until applyChannel hands it on.
 */
package com.milevio.core;

import android.app.Activity;

import com.milevio.channel.UmInitializer;

public final class Analytics {
    public static boolean initialized = false;
    private static String channel = "";

    // The game's call when its activity starts.
    public static void init(Activity activity) {
        UmInitializer.init(activity);
        initialized = true;
    }

    public static void setChannel(String channel) {
        Analytics.channel = channel;
    }

    public static void applyChannel() {
        UmInitializer.setChannel(channel);
    }
}
