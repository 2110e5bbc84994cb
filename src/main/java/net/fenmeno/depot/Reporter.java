/*
 * Queues failure reports in private preferences and sends them in batches over HTTP. install
 * chains a process-wide uncaught-exception handler that queues a report before passing the crash
 * on, and caught does the same for handled errors; both then call flush. enqueue and the pruning
 * step after a successful send both synchronize on the class, so queue writes never interleave.
 * flush reads its endpoint and key from a bundled asset and sends nothing until both are usable.
 */
package net.fenmeno.depot;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bug reporter. Writes reports (kind, screen, message, stack, context) to a
 * queue in preferences and POSTs them to the endpoint configured in
 * report-config.json. URL queries and bearer tokens are scrubbed first.
 */
final class Reporter {

    private static final String PREF = "depot_reports";
    private static final String KEY = "q";
    /**
     * Cap on queued reports; enqueue drops the oldest entries beyond this count.
     */
    private static final int MAXQ = 30;

    private Reporter() {}

    /** Install the global uncaught-exception handler and try a first flush. */
    static void install(final Context context) {
        // Captured before replacing, so the new handler can forward to it and the platform's
        // normal crash handling still runs.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                // Any failure while recording is swallowed so the crash still reaches the previous
                // handler below.
                enqueue(context, "native", "Uncaught " + error, stack(error), "thread " + thread.getName());
            } catch (Throwable ignored) {}
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
        // Sends reports left from an earlier run, such as one queued just before a crash ended the
        // process.
        flush(context);
    }

    /** Record an already-caught failure and try to send it now. Never throws. */
    static void caught(Context context, Throwable error, String detail) {
        try {
            enqueue(context, "caught", String.valueOf(error), stack(error), detail);
            flush(context);
        } catch (Throwable ignored) {}
    }

    /**
     * Full printStackTrace text, including causes, which clean later truncates to 3000 characters.
     */
    private static String stack(Throwable error) {
        StringWriter writer = new StringWriter();
        error.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    private static String clean(String value, int max) {
        String text = value == null ? "" : value;
        // Keeps the scheme, host and path of each http or https URL and replaces everything from
        // its first ? or # up to whitespace, a quote or a closing parenthesis with ?[removed].
        text = text.replaceAll("(https?://[^\\s?#\"')]+)[?#][^\\s\"')]*", "$1?[removed]");
        text = text.replaceAll("Bearer\\s+\\S+", "Bearer [removed]");
        // Null becomes empty; truncated text gains ..., so a result can be up to max + 3
        // characters long.
        return text.length() > max ? text.substring(0, max) + "..." : text;
    }

    private static synchronized void enqueue(Context context, String kind, String message,
                                             String stack, String detail) throws Exception {
        // Static synchronized, so concurrent enqueues and flush's pruning block serialize on the
        // same class lock.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        JSONArray queue;
        try {
            queue = new JSONArray(prefs.getString(KEY, "[]"));
        } catch (Exception error) {
            // An unreadable stored queue is replaced by an empty one rather than losing the new
            // report.
            queue = new JSONArray();
        }
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Stays empty if package info can't be read.
            version = info.versionName;
        } catch (Throwable ignored) {}
        JSONObject report = new JSONObject();
        report.put("at", System.currentTimeMillis());
        report.put("kind", kind);
        report.put("version", version);
        report.put("screen", "MainActivity");
        report.put("message", clean(message, 800));
        report.put("stack", clean(stack, 3000));
        report.put("context", clean(detail, 1000));
        report.put("log", new JSONArray());
        queue.put(report);
        // Keeps only the newest MAXQ entries: with 31 entries start is 1, so the oldest is
        // dropped.
        int start = Math.max(0, queue.length() - MAXQ);
        JSONArray kept = new JSONArray();
        for (int i = start; i < queue.length(); i += 1) {
            kept.put(queue.get(i));
        }
        // commit writes synchronously, so a report queued from the crash handler is stored before
        // the previous handler runs.
        prefs.edit().putString(KEY, kept.toString()).commit();
    }

    /** POST the queue to <endpoint>/api/reports. No-op if unconfigured. */
    static void flush(Context context) {
        final Context app = context.getApplicationContext();
        // Network work runs on its own thread so callers, including the crash path, return at
        // once; every error inside is swallowed.
        new Thread(() -> {
            try {
                SharedPreferences prefs = app.getSharedPreferences(PREF, Context.MODE_PRIVATE);
                // Snapshot of the queue; reports added after this point wait for a later flush.
                JSONArray queue = new JSONArray(prefs.getString(KEY, "[]"));
                if (queue.length() == 0) return;

                JSONObject config;
                try (InputStream input = app.getAssets().open("report-config.json")) {
                    config = new JSONObject(new String(readAll(input), "UTF-8"));
                }
                // Trailing slashes are trimmed so appending /api/reports yields a single slash.
                String endpoint = config.optString("url", "").replaceAll("/+$", "");
                String key = config.optString("key", "");
                // A missing asset or bad JSON throws and ends the thread; a non-http url or empty
                // key skips sending and leaves the queue intact.
                if (!endpoint.startsWith("http") || key.isEmpty()) return;

                JSONObject body = new JSONObject();
                body.put("app", "depot");
                body.put("reports", queue);
                HttpURLConnection connection =
                        (HttpURLConnection) new URL(endpoint + "/api/reports").openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("X-Report-Key", key);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
                // Reading the response code completes the request before the connection is closed.
                int code = connection.getResponseCode();
                connection.disconnect();
                // Only a 2xx response removes the sent reports; other codes and exceptions keep them
                // for the next flush. The lock is the one enqueue holds, so reports enqueued while
                // the POST was in flight stay queued.
                if (code >= 200 && code < 300) {
                    synchronized (Reporter.class) {
                        Set<String> sent = new HashSet<>();
                        // Sent reports are matched by their serialized JSON text, so any current
                        // entry with identical text is removed as well.
                        for (int i = 0; i < queue.length(); i += 1) sent.add(queue.get(i).toString());
                        JSONArray current = new JSONArray(prefs.getString(KEY, "[]"));
                        JSONArray kept = new JSONArray();
                        for (int i = 0; i < current.length(); i += 1) {
                            if (!sent.contains(current.get(i).toString())) kept.put(current.get(i));
                        }
                        prefs.edit().putString(KEY, kept.toString()).commit();
                    }
                }
            } catch (Throwable ignored) {}
        }, "depot-report").start();
    }

    /**
     * Reads the stream to its end into a byte array through an 8 KB buffer; flush uses it for the
     * config asset.
     */
    static byte[] readAll(InputStream input) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
