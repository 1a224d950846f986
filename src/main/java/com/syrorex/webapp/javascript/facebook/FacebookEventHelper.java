/*
 * Wraps one Facebook app events logger, created from the given context in the constructor, and
 * forwards named events to it with an optional numeric value. The three-argument overload parses a
 * JSON array of name/value objects into a Bundle of string parameters first; any parse failure
 * prints a stack trace and logs nothing.
 */
package com.syrorex.webapp.javascript.facebook;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookEventHelper {

    public Context context;
    public AppEventsLogger logger;

    public FacebookEventHelper(final Context context) {
        this.context = context;
        logger = AppEventsLogger.newLogger(this.context);
    }

    public void writeLog(String logName) {
        logger.logEvent(logName);
    }

    public void writeLog(String logName, final Double val) {
        logger.logEvent(logName, val);
    }

    /**
     * Expects paramSet like [{"name":"plan","value":"gold"}], which becomes a Bundle with
     * plan=gold; a repeated name keeps its last value, and malformed JSON or a missing key skips
     * the event.
     */
    public void writeLog(String logName, final Double val, final String paramSet) {
        try {
            JSONArray jsonArray = new JSONArray(paramSet);
            Bundle params = new Bundle();

            for (int k = 0; k < jsonArray.length(); k++) {
                JSONObject obj = jsonArray.getJSONObject(k);
                String name = obj.getString("name");
                String value = obj.getString("value");
                params.putString(name, value);
            }

            logger.logEvent(logName, val, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
