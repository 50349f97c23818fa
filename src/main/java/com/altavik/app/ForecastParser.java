package com.altavik.app;

import org.json.JSONException;
import org.json.JSONObject;

public final class ForecastParser {
    // Reads {"cityName": ..., "alert": {"validAt": ..., "message": ...}}; a missing alert or a JSON null gives no alert,
    // and a malformed body or an alert without validAt or message throws JSONException.
    public static ParsedForecast parse(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        // isNull covers both a missing key and JSON null; an alert that is present but not an
        // object makes getJSONObject throw.
        JSONObject alert = json.isNull("alert") ? null : json.getJSONObject("alert");
        // A missing cityName becomes empty, and trim turns a blank one such as " " into empty as
        // well.
        return new ParsedForecast(json.optString("cityName", "").trim(),
            alert == null ? null : new Alert(alert.getString("validAt"), alert.getString("message")));
    }

    public static final class Alert { public final String validAt, message; Alert(String a, String m) { validAt=a; message=m; } }
    public static final class ParsedForecast { public final String cityName; public final Alert alert;
        ParsedForecast(String c, Alert a) { cityName=c; alert=a; } }
}
