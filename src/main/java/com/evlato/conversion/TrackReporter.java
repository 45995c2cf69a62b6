/*
 * Keeps every tracker started in this process in a static list, so that a later non-empty pid
 * restarts all of them; one static listener receives all their results.
 */
package com.evlato.conversion;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class TrackReporter
{
  public interface Listener
  {
    void onAmChannelCatched(String result, int code);
  }
  
  public static Listener listener = null;
  static List<ConversionTracker> trackers = new ArrayList<ConversionTracker>();
  
  public static void start(Context context, String devToken, String linkId, String eventType, String eventName, int mode)
  {
    TrackStore.init(context);
    ConversionTracker tracker = new ConversionTracker(context, devToken, linkId, eventType, eventName, mode);
    trackers.add(tracker);
    tracker.start();
  }
  
  public static void updatePid(String pid)
  {
    // An empty pid restarts nothing; a null pid throws NullPointerException.
    if (pid.equals("")) {
      return;
    }
    for (ConversionTracker tracker : trackers) {
      tracker.start();
    }
  }
}
