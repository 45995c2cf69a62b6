/*
 * Supports the conversion requests: getRequestParams supplies the timestamp and the User-Agent
 * that request then sends as its header, and request turns any reply into a string.
 */
package com.evlato.conversion;

import android.content.Context;
import android.os.Build;

import com.evlato.util.AppUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

final class RequestHelper
{
  // {time in seconds, User-Agent as Google's app conversion spec gives it, device model}
  static String[] getRequestParams(Context context)
  {
    // Whole seconds: 12345678 ms gives "12345".
    String time = String.valueOf(System.currentTimeMillis() / 1000L);
    String userAgent = context.getPackageName() + " " + AppUtil.getVersionName(context) + " (Android " + Build.VERSION.RELEASE + "; " + Locale.getDefault() + "; " + Build.MODEL + "; Build/" + Build.ID + ")";
    return new String[] { time, userAgent, Build.MODEL };
  }
  
  // POSTs an empty body; the reply's body whatever its status, or null when no reply came.
  static String request(String url, String userAgent)
  {
    try
    {
      HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
      connection.setRequestMethod("POST");
      connection.setRequestProperty("User-Agent", userAgent);
      connection.setDoOutput(true);
      // Closing the stream with nothing written sends the empty body; getResponseCode then waits
      // for the reply.
      connection.getOutputStream().close();
      // Statuses of 400 and above are read from the error stream, so an error body still comes
      // back; that stream may be null, which the check below turns into "".
      InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      if (in != null)
      {
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
          body.write(buffer, 0, count);
        }
        in.close();
      }
      return body.toString("UTF-8");
    }
    catch (IOException e)
    {
      return null;
    }
  }
}
