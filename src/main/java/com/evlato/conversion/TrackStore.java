/*
 * Keeps an in-memory copy of the game's preferences file: init binds the file and loads it, get
 * reads only the copy, put writes both, and refresh reloads the copy to see writes made to the
 * file elsewhere.
 */
package com.evlato.conversion;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public final class TrackStore
{
  private static SharedPreferences prefs = null;
  private static Map<String, Object> values = new HashMap<String, Object>();
  
  static synchronized void init(Context context)
  {
    prefs = context.getSharedPreferences("Cocos2dxPrefsFiles", Context.MODE_PRIVATE);
    refresh();
  }
  
  public static synchronized void refresh()
  {
    if (prefs != null) {
      values = new HashMap<String, Object>(prefs.getAll());
    }
  }
  
  public static synchronized String get(String key)
  {
    Object value = values.get(key);
    return value != null ? value.toString() : "";
  }
  
  public static synchronized void put(String key, String value)
  {
    values.put(key, value);
    prefs.edit().putString(key, value).commit();
  }
}
