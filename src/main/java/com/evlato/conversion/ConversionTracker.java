/*
 * Asks a remote conversion endpoint whether an install or in-app event came from an ad, and
 * remembers a positive or final answer so the question is asked only once. start() picks one of
 * two request chains by mode. Each attempt runs on its own thread, builds a GET URL from the
 * tokens, the advertising id and the RequestHelper parameters, and sorts the JSON reply by its
 * "ad_events" and "errors" arrays. Every attempt's result text goes to
 * ReferrerReceiver.sendRef2Server and to TrackReporter's listener, and a failed attempt then
 * starts the next thread after a delay. The state key in TrackStore is shared by start(), both
 * chains and every attempt.
 */
package com.evlato.conversion;

import android.content.Context;
import android.os.Build;

import com.milevio.channel.ReferrerReceiver;
import com.evlato.util.AppUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConversionTracker
{
  /**
   * The constructor sets these fields once; retryCount and running are the mutable state that the
   * attempt threads share.
   */
  Context context = null;
  String devToken = "";
  String linkId = "";
  String eventType = "";
  String eventName = "";
  int mode = 0;
  int retryCount = 0;
  /**
   * With maxRetries at 10 a chain makes at most ten attempts: retryCount becomes 1 after the first
   * failure, and after the tenth failure it is 10, which is not below the limit, so the chain
   * stops.
   */
  int maxRetries = 10;
  /**
   * Seconds to wait before each retry; the first attempt started by start() waits 0.
   */
  int retryDelay = 6;
  boolean running = false;
  
  public ConversionTracker(Context context, String devToken, String linkId, String eventType, String eventName, int mode)
  {
    this.context = context;
    this.devToken = devToken;
    this.linkId = linkId;
    this.eventType = eventType;
    this.eventName = eventName;
    this.mode = mode;
  }
  
  /**
   * Key under which a finished event is flagged in TrackStore. "first_open" maps to the fixed key
   * "amChannelGot"; any other type maps to type plus name, so eventType "purchase" with eventName
   * "gold" gives "purchasegold".
   */
  final String getStateKey()
  {
    String key;
    if (this.eventType.equals("first_open")) {
      key = "amChannelGot";
    } else {
      key = this.eventType + this.eventName;
    }
    return key;
  }
  
  /**
   * True only when the stored value for the state key is exactly "true". Both chains check this
   * before every attempt, so a chain stops once that key has been flagged.
   */
  final boolean isReported()
  {
    String stateKey = getStateKey();
    String value = TrackStore.get(stateKey);
    return value.equals("true");
  }
  
  /**
   * running stops a second call from launching a parallel chain; it is set false only after an
   * attempt's outcome has been reported and no retry follows. Mode 50 or 60 sends just the
   * configured event, and any other mode first sends a session-type event. Nothing starts when the
   * key is already flagged.
   */
  public final void start()
  {
    if (this.running) {
      return;
    }
    // retryCount is reset here, so each start() gets the full retry budget.
    this.retryCount = 0;
    this.running = true;
    if (!isReported()) {
      if ((this.mode == 50) || (this.mode == 60)) {
        checkConversion(0);
      } else {
        checkSession(0);
      }
    }
  }
  
  /**
   * One attempt of the single-request chain. delaySeconds is 0 from start() and retryDelay on
   * retries, and the next attempt is started from inside this thread, so attempts run one after
   * another.
   */
  final void checkConversion(final int delaySeconds)
  {
    new Thread(new Runnable()
    {
      public final void run()
      {
        try
        {
          Thread.sleep(1000 * delaySeconds);
        }
        catch (Exception e) {}
        // Checked again after the sleep because an earlier attempt may have flagged the key in the
        // meantime; returning here skips all reporting below.
        if (ConversionTracker.this.isReported()) {
          return;
        }
        String appVersion = AppUtil.getVersionName(ConversionTracker.this.context);
        String advertisingId = AppUtil.getAdvertisingId(ConversionTracker.this.context);
        // An empty advertising id is sent with lat=1, and that flag later decides whether an error
        // reply is retried.
        String limitAdTracking = "0";
        if (advertisingId.equals("")) {
          limitAdTracking = "1";
        }
        // Defaults for when an exception escapes: result "other_null" and status 5. Status also
        // stays 5 when the reply has no "ad_events" field.
        String result = "other_null";
        int status = 5;
        boolean retry = false;
        try
        {
          // The returned array must hold at least three elements. The first is the timestamp, sent
          // with a fixed ".123456" fraction; the second goes to RequestHelper.request with the
          // URL; all three are appended to the result on an error reply.
          String[] requestParams = RequestHelper.getRequestParams(ConversionTracker.this.context);
          String eventParams = "&app_event_type=" + ConversionTracker.this.eventType;
          if (!ConversionTracker.this.eventName.equals("")) {
            eventParams = eventParams + "&app_event_name=" + ConversionTracker.this.eventName;
          }
          String url = "https://www.googleadservices.com/pagead/conversion/app/1.0?dev_token=" + ConversionTracker.this.devToken + "&link_id=" + ConversionTracker.this.linkId + eventParams + "&rdid=" + advertisingId + "&id_type=advertisingid&lat=" + limitAdTracking + "&app_version=" + appVersion + "&os_version=" + Build.VERSION.RELEASE + "&sdk_version=" + appVersion + "&timestamp=" + requestParams[0] + ".123456";
          // Modes divisible by 20, such as 20 and 60, add a gclid parameter; 10 and 50 do not.
          if (ConversionTracker.this.mode % 20 == 0) {
            url = url + "&gclid=ss";
          }
          String response = RequestHelper.request(url, requestParams[1]);
          JSONArray adEvents;
          JSONArray errors;
          if (response != null)
          {
            // A non-null reply ends retrying unless the sorting below turns it back on. A reply
            // without "ad_events" leaves status 5, no retry and no stored flag, so a later start()
            // asks again.
            result = response;
            retry = false;
            try
            {
              JSONObject json = new JSONObject(response);
              if (!json.isNull("ad_events"))
              {
                adEvents = json.getJSONArray("ad_events");
                errors = AppUtil.getArray(json, "errors");
                if (adEvents.length() > 0)
                {
                  // Status 1: at least one ad event, so the key is flagged and the event is not
                  // asked about again.
                  status = 1;
                  TrackStore.put(ConversionTracker.this.getStateKey(), "true");
                }
                else if (errors.length() > 0)
                {
                  // Status 2: errors but no ad events. The request details are appended for the
                  // report. Only a request that carried an advertising id is retried; otherwise
                  // the key is flagged.
                  status = 2;
                  result = result + "_" + advertisingId + "_" + limitAdTracking + "_" + requestParams[0] + "_" + requestParams[1] + "_" + requestParams[2];
                  if (limitAdTracking.equals("0")) {
                    retry = true;
                  } else {
                    retry = false;
                    TrackStore.put(ConversionTracker.this.getStateKey(), "true");
                  }
                }
                else
                {
                  // Status 3: both arrays empty, handled as a final answer and flagged.
                  status = 3;
                  TrackStore.put(ConversionTracker.this.getStateKey(), "true");
                }
              }
            }
            catch (JSONException e)
            {
              e.printStackTrace();
              // A malformed reply replaces the whole result text and is retried.
              result = "info_json_fail";
              retry = true;
            }
          }
          else
          {
            result = "info_null";
            retry = true;
          }
        }
        catch (Exception e)
        {
          result = "other_null";
          retry = true;
        }
        // Every outcome gets a type and name prefix before it is reported, for example
        // "[purchase|gold]info_null".
        result = String.format("[%s|%s]", ConversionTracker.this.eventType, ConversionTracker.this.eventName) + result;
        ReferrerReceiver.sendRef2Server(ConversionTracker.this.context, result);
        // The listener receives mode plus status, so mode 50 with an attributed event reports 51,
        // and mode 20 with a failed request reports 25.
        TrackReporter.listener.onAmChannelCatched(result, ConversionTracker.this.mode + status);
        if (retry)
        {
          ConversionTracker.this.retryCount += 1;
          if (ConversionTracker.this.retryCount < ConversionTracker.this.maxRetries) {
            ConversionTracker.this.checkConversion(ConversionTracker.this.retryDelay);
          } else {
            ConversionTracker.this.running = false;
          }
        }
        else
        {
          ConversionTracker.this.running = false;
        }
      }
    }).start();
  }
  
  /**
   * Two-request chain. A "first_open" event (modes 10 and 20) or a "session_start" event (other
   * modes) is sent first, and the configured event is sent only when that first request returns a
   * reply. Sorting, reporting and retrying then work as in checkConversion.
   */
  final void checkSession(final int delaySeconds)
  {
    new Thread(new Runnable()
    {
      public final void run()
      {
        try
        {
          Thread.sleep(1000 * delaySeconds);
        }
        catch (Exception e) {}
        if (ConversionTracker.this.isReported()) {
          return;
        }
        String appVersion = AppUtil.getVersionName(ConversionTracker.this.context);
        String advertisingId = AppUtil.getAdvertisingId(ConversionTracker.this.context);
        String limitAdTracking = "0";
        if (advertisingId.equals("")) {
          limitAdTracking = "1";
        }
        String result = "other_null";
        int status = 5;
        boolean retry = false;
        try
        {
          String[] requestParams = RequestHelper.getRequestParams(ConversionTracker.this.context);
          String sessionEvent;
          if ((ConversionTracker.this.mode == 10) || (ConversionTracker.this.mode == 20)) {
            sessionEvent = "first_open";
          } else {
            sessionEvent = "session_start";
          }
          String eventParams = "&app_event_type=" + sessionEvent;
          // The session request carries no gclid and its reply is not parsed; all that matters is
          // whether it is null.
          String response = RequestHelper.request("https://www.googleadservices.com/pagead/conversion/app/1.0?dev_token=" + ConversionTracker.this.devToken + "&link_id=" + ConversionTracker.this.linkId + eventParams + "&rdid=" + advertisingId + "&id_type=advertisingid&lat=" + limitAdTracking + "&app_version=" + appVersion + "&os_version=" + Build.VERSION.RELEASE + "&sdk_version=" + appVersion + "&timestamp=" + requestParams[0] + ".123456", requestParams[1]);
          if (response != null)
          {
            // The session reply starts the result text and the second reply follows it, unless a
            // parse failure later replaces the whole text.
            result = sessionEvent + response;
            eventParams = "&app_event_type=" + ConversionTracker.this.eventType;
            if (!ConversionTracker.this.eventName.equals("")) {
              eventParams = eventParams + "&app_event_name=" + ConversionTracker.this.eventName;
            }
            String url = "https://www.googleadservices.com/pagead/conversion/app/1.0?dev_token=" + ConversionTracker.this.devToken + "&link_id=" + ConversionTracker.this.linkId + eventParams + "&rdid=" + advertisingId + "&id_type=advertisingid&lat=" + limitAdTracking + "&app_version=" + appVersion + "&os_version=" + Build.VERSION.RELEASE + "&sdk_version=" + appVersion + "&timestamp=" + requestParams[0] + ".123456";
            if (ConversionTracker.this.mode % 20 == 0) {
              url = url + "&gclid=ss";
            }
            response = RequestHelper.request(url, requestParams[1]);
            JSONArray adEvents;
            JSONArray errors;
            if (response != null)
            {
              result = result + response;
              retry = false;
              try
              {
                JSONObject json = new JSONObject(response);
                if (!json.isNull("ad_events"))
                {
                  adEvents = json.getJSONArray("ad_events");
                  errors = AppUtil.getArray(json, "errors");
                  if (adEvents.length() > 0)
                  {
                    status = 1;
                    TrackStore.put(ConversionTracker.this.getStateKey(), "true");
                  }
                  else if (errors.length() > 0)
                  {
                    status = 2;
                    result = result + "_" + advertisingId + "_" + limitAdTracking + "_" + requestParams[0] + "_" + requestParams[1] + "_" + requestParams[2];
                    if (limitAdTracking.equals("0")) {
                      retry = true;
                    } else {
                      retry = false;
                      TrackStore.put(ConversionTracker.this.getStateKey(), "true");
                    }
                  }
                  else
                  {
                    status = 3;
                    TrackStore.put(ConversionTracker.this.getStateKey(), "true");
                  }
                }
              }
              catch (JSONException e)
              {
                e.printStackTrace();
                result = "info_json_fail";
                retry = true;
              }
            }
            else
            {
              result = "info_null";
              retry = true;
            }
          }
          else
          {
            // A null session reply skips the second request entirely and is retried.
            result = "sInfo_null";
            retry = true;
          }
        }
        catch (Exception e)
        {
          result = "other_null";
          retry = true;
        }
        result = String.format("[%s|%s]", ConversionTracker.this.eventType, ConversionTracker.this.eventName) + result;
        ReferrerReceiver.sendRef2Server(ConversionTracker.this.context, result);
        TrackReporter.listener.onAmChannelCatched(result, ConversionTracker.this.mode + status);
        if (retry)
        {
          ConversionTracker.this.retryCount += 1;
          if (ConversionTracker.this.retryCount < ConversionTracker.this.maxRetries) {
            // Each retry repeats the whole pair, so the session event is sent again on every
            // attempt.
            ConversionTracker.this.checkSession(ConversionTracker.this.retryDelay);
          } else {
            ConversionTracker.this.running = false;
          }
        }
        else
        {
          ConversionTracker.this.running = false;
        }
      }
    }).start();
  }
}
