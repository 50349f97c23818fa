/*
 * Drives the rain polling worker by hand under Robolectric: run() points the app at an API base
 * URL, starts the test WorkManager, runs the worker once and prints its final state, each active
 * notification and the diagnostics log. The static helpers are shared with the worker tests.
 */
package com.altavik.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start: does WorkManager's and the app's part, runs the worker once and prints what it did (see README).
@RunWith(RobolectricTestRunner.class)
public class RainPollingExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Written before the worker runs, because the worker takes its server from these
        // preferences; the api system property overrides the local default.
        context.getSharedPreferences("simple_rain_alerts_native", Context.MODE_PRIVATE).edit()
            .putString("api_base_url", System.getProperty("api", "http://127.0.0.1:8080")).apply();
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        // Without a cities property the worker's input is null.
        System.out.println("Estado: " + run(context, System.getProperty("cities")));
        for (String posted : notifications(context)) System.out.println("Notificación " + posted);
        System.out.print(log(context));
    }

    // Enqueues the worker with city_ids as input data (null: none) and waits for it.
    static WorkInfo.State run(Context context, String cityIds) throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RainPollingWorker.class)
            .setInputData(new Data.Builder().putString("city_ids", cityIds).build()).build();
        // Blocks until the enqueue completes; with the test WorkManager the worker has then
        // already run, so the state read next is final, or ENQUEUED when it asked to retry.
        WorkManager.getInstance(context).enqueue(request).getResult().get();
        return WorkManager.getInstance(context).getWorkInfoById(request.getId()).get().getState();
    }

    static List<String> notifications(Context context) {
        List<String> found = new ArrayList<>();
        for (StatusBarNotification posted : context.getSystemService(NotificationManager.class).getActiveNotifications())
            found.add(posted.getId() + ": " + posted.getNotification().extras.getString(Notification.EXTRA_TITLE)
                + " - " + posted.getNotification().extras.getString(Notification.EXTRA_TEXT));
        return found;
    }

    static String log(Context context) throws Exception {
        // Throws if nothing has been logged yet, since the file then does not exist.
        return new String(Files.readAllBytes(new File(context.getFilesDir(), "diagnostics.log").toPath()), "UTF-8");
    }
}
