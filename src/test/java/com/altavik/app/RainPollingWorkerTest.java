/*
 * Checks the rain polling worker against a local HTTP server that answers each city id with a
 * canned body and records the ids requested, in order. Each test runs the worker through the
 * shared helpers and asserts on its state, the requests, the posted notifications and the
 * diagnostics log.
 */
package com.altavik.app;

import static com.altavik.app.RainPollingExample.notifications;
import static com.altavik.app.RainPollingExample.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.WorkInfo.State;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RainPollingWorkerTest {
    private static final String RAIN = "{\"cityName\": \"Madrid\", \"alert\": {\"validAt\": \"2026-12-12T15:00:00Z\", \"message\": \"Lluvia\"}}";
    private final Map<String, String> bodies = new HashMap<>(); // city id -> 200 body, or "503"
    private final List<String> requested = new ArrayList<>();
    private HttpServer server;
    private Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences preferences = context.getSharedPreferences("simple_rain_alerts_native", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/cities/", exchange -> {
            // For a path such as /api/v1/cities/7 the split gives "", api, v1, cities and 7, so
            // index 4 is the id.
            String id = exchange.getRequestURI().getPath().split("/")[4];
            requested.add(id);
            byte[] body = bodies.get(id).getBytes("UTF-8");
            // The body "503" is sent with that status code; any other body goes out with 200.
            exchange.sendResponseHeaders(bodies.get(id).equals("503") ? 503 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Set before any worker runs so that its requests reach this server.
        preferences.edit().putString("api_base_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").apply();
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
    }

    @After
    public void tearDown() { server.stop(0); }

    @Test
    public void notifiesOncePerAlert() throws Exception {
        bodies.put("3117735", RAIN);
        assertEquals(State.SUCCEEDED, run(context, "3117735"));
        assertEquals(Arrays.asList("3117735: Madrid - Lluvia"), notifications(context));
        context.getSystemService(NotificationManager.class).cancelAll();
        // The same alert after cancelling is expected not to be posted again.
        run(context, "3117735");
        assertTrue(notifications(context).isEmpty());
        // A cleared alert followed by the same alert is expected to give exactly one new
        // notification.
        bodies.put("3117735", "{\"cityName\": \"Madrid\", \"alert\": null}");
        run(context, "3117735");
        bodies.put("3117735", RAIN);
        run(context, "3117735");
        assertEquals(1, notifications(context).size());
    }

    @Test
    public void serverErrorOrMalformedBodyRetries() throws Exception {
        bodies.put("1", "503");
        bodies.put("2", RAIN);
        assertEquals(State.ENQUEUED, run(context, "1,2"));
        // City 2 is never requested, so the run is expected to stop at the first failing city.
        assertEquals(Arrays.asList("1"), requested);
        assertTrue(notifications(context).isEmpty());
        bodies.put("1", "no es JSON");
        assertEquals(State.ENQUEUED, run(context, "1"));
    }

    @Test
    public void readsCitiesFromInputOrPreferences() throws Exception {
        assertEquals(State.SUCCEEDED, run(context, null));
        preferences.edit().putString("configured_geonames_ids", "12a, ,7").apply();
        // An empty city_ids string is expected to request nothing, even with ids in preferences.
        assertEquals(State.SUCCEEDED, run(context, ""));
        assertTrue(requested.isEmpty());
        bodies.put("7", RAIN.replace("Madrid", " "));
        // Null input falls back to the preference list, where 12a and the blank token are skipped;
        // the blank cityName makes the id the notification title.
        assertEquals(State.SUCCEEDED, run(context, null));
        assertEquals(Arrays.asList("7"), requested);
        assertEquals(Arrays.asList("7: 7 - Lluvia"), notifications(context));
        assertTrue(RainPollingExample.log(context).contains("Ciudad 7; HTTP=200; alerta=true"));
    }
}
