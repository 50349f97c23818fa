/*
 * Runs as a background WorkManager job that polls a status endpoint for each configured numeric
 * city id and posts at most one notification per rain alert. City ids come from the worker's
 * "city_ids" input when present, otherwise from shared preferences, which also hold the API base
 * URL. doWork walks the ids in order and calls pollCity, which turns the parsed body into a
 * ForecastResponse. A per-city preference flag, "upcomingRainNotified_" plus the id, is the state
 * shared across runs that suppresses repeat notifications. A server error or any exception stops
 * the loop and asks WorkManager to retry.
 */
package com.altavik.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;

public class RainPollingWorker extends Worker {
    private static final String TAG = "RainPollingWorker";
    private static final String PREFS = "simple_rain_alerts_native";
    private static final String CITIES_KEY = "configured_geonames_ids";
    private static final String API_BASE_URL_KEY = "api_base_url";

    public RainPollingWorker(@NonNull Context context, @NonNull WorkerParameters params) { super(context, params); }

    @NonNull
    @Override
    public Result doWork() {
        DiagnosticLogger.log(getApplicationContext(), "Worker iniciado; inputCityIds=" + getInputData().getString("city_ids"));
        SharedPreferences preferences = getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String rawCities = getInputData().getString("city_ids");
        // Input data wins over the stored list, and the "" default keeps rawCities non-null for
        // the trim below.
        if (rawCities == null) rawCities = preferences.getString(CITIES_KEY, "");
        rawCities = rawCities.trim();
        if (rawCities.isEmpty()) {
            DiagnosticLogger.log(getApplicationContext(), "Worker finalizado: no hay ciudades configuradas");
            Log.w(TAG, "No hay ciudades configuradas; no se realiza ninguna petición");
            return Result.success(); }
        String baseUrl = preferences.getString(API_BASE_URL_KEY, "https://weather-service.example").replaceAll("/+$", "");

        Log.i(TAG, "Procesando ciudades: " + rawCities + ", API: " + baseUrl);
        DiagnosticLogger.log(getApplicationContext(), "Procesando ciudades=" + rawCities + "; API de nuestra aplicación=" + baseUrl);

        for (String part : rawCities.split(",")) {
            String cityId = part.trim();
            // Only all-digit entries are polled, e.g. "12, ,abc,34" queries 12 and 34; an id too
            // large for an int passes here but throws at parseInt below and ends in the catch.
            if (cityId.isEmpty() || !cityId.matches("\\d+")) continue;
            try {
                ForecastResponse response = pollCity(baseUrl, cityId);
                // Returning here skips the remaining cities, but flags already saved for earlier
                // cities persist, so a retried run does not notify them again.
                if (response.status >= 500) return Result.retry();

                // Notify only once per alert; the flag is cleared when the alert disappears
                boolean notified = preferences.getBoolean("upcomingRainNotified_" + cityId, false);
                // Statuses other than 200 and 5xx, such as 404, fall through both branches and
                // leave the flag as it is.
                if (response.status == HttpURLConnection.HTTP_OK && response.alert != null) {
                    if (!notified) {
                        DiagnosticLogger.log(getApplicationContext(), "Notificación nueva para " + response.cityName + "; validAt=" + response.alert.validAt);
                        Log.i(TAG, "Enviando notificación para " + response.cityName + ": " + response.alert.message);
                        // The city id is reused as the notification id, so each city has its own
                        // notification slot.
                        NotificationHelper.show(getApplicationContext(), Integer.parseInt(cityId), response.cityName, response.alert.message);
                        preferences.edit().putBoolean("upcomingRainNotified_" + cityId, true).apply();
                    } else {
                        DiagnosticLogger.log(getApplicationContext(), "Alerta suprimida por upcomingRainNotified para " + response.cityName);
                    }
                } else if (response.status == HttpURLConnection.HTTP_OK && response.alert == null && notified) {
                    // Clearing the flag only on a 200 without an alert lets the next alert for
                    // this city notify again.
                    preferences.edit().putBoolean("upcomingRainNotified_" + cityId, false).apply();
                    DiagnosticLogger.log(getApplicationContext(), "upcomingRainNotified=false para " + cityId + "; ya no hay alerta válida");
                }
                Log.i(TAG, "Ciudad " + cityId + " respondida con HTTP " + response.status + (response.alert == null ? "; sin alerta" : "; alerta detectada"));
                DiagnosticLogger.log(getApplicationContext(), "Ciudad " + cityId + "; HTTP=" + response.status + "; alerta=" + (response.alert != null));
            } catch (Exception exception) {
                Log.w(TAG, "Error consultando la ciudad " + cityId, exception);
                DiagnosticLogger.log(getApplicationContext(), "Error consultando ciudad " + cityId + ": " + exception);
                // Any exception, including a parse failure, abandons the rest of the list for this
                // run.
                return Result.retry(); }
        }
        DiagnosticLogger.log(getApplicationContext(), "Worker finalizado correctamente");
        return Result.success();
    }

    /**
     * Issues a GET with 15-second connect and read timeouts; a non-200 returns only the status
     * without reading the body, while a 200 reads the body and falls back to the id when the
     * parsed city name is empty.
     */
    private ForecastResponse pollCity(String baseUrl, String cityId) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/api/v1/cities/" + cityId + "/status").openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) return new ForecastResponse(status, cityId, null, null);
            StringBuilder builder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                // readLine drops line breaks, so the body reaches the parser as one joined string.
                String line; while ((line = reader.readLine()) != null) builder.append(line); }
            ForecastParser.ParsedForecast forecast = ForecastParser.parse(builder.toString());
            return new ForecastResponse(status, cityId, forecast.cityName.isEmpty() ? cityId : forecast.cityName,
                forecast.alert == null ? null : new Alert(forecast.alert.validAt, forecast.alert.message));
        } finally { connection.disconnect(); }
    }

    /**
     * Immutable holders copying the parser's alert and the HTTP outcome for doWork.
     */
    private static final class Alert { final String validAt, message; Alert(String a, String m) { validAt=a; message=m; } }
    private static final class ForecastResponse { final int status; final String cityId; final String cityName; final Alert alert;
        ForecastResponse(int s, String id, String c, Alert a) { status=s; cityId=id; cityName=c; alert=a; } }
}
