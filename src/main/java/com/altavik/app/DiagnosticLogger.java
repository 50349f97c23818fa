package com.altavik.app;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public final class DiagnosticLogger {
    private static final String TAG = "DiagnosticLogger";

    // Appends one timestamped line to diagnostics.log in the app's own storage; a failed write never stops the caller.
    public static synchronized void log(Context context, String message) {
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "diagnostics.log"), true)) {
            // Date.toString stamps local time in the default zone; the message is written
            // unchanged, so a newline inside it splits one entry over two lines.
            writer.write(new Date() + " " + message + "\n");
        } catch (IOException exception) { Log.w(TAG, "No se pudo escribir el diagnóstico", exception); }
    }
}
