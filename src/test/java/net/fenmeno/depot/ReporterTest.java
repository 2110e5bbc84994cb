/*
 * Checks that error reports are queued in the depot_reports shared preferences, flushed on a
 * thread named depot-report, and removed from the queue only once accepted. server() starts
 * ReportServer on the port and key from the app's report-config asset and hands each accepted body
 * to keep. A test can swap keep to act while a flush is under way. settle() must follow every
 * caught or flush call, because the sending thread runs on its own.
 */
package net.fenmeno.depot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ReporterTest extends AppTest {

    /**
     * A CopyOnWriteArrayList, because bodies are added on the server's thread and read on the test
     * thread.
     */
    final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Not final, so a test can replace what happens on receipt; the server's lambda reads this
     * field at call time.
     */
    Consumer<String> keep = received::add;

    /** The report server stand-in on the port of the app's own report config. */
    HttpServer server(boolean rightKey) throws Exception {
        JSONObject config = new JSONObject(new String(
                Reporter.readAll(app.getAssets().open("report-config.json")), StandardCharsets.UTF_8));
        // With rightKey false, the server refuses every post with 403.
        return ReportServer.start(URI.create(config.getString("url")).getPort(),
                rightKey ? config.getString("key") : "another key", body -> keep.accept(body));
    }

    JSONArray queue() throws Exception {
        // The queue is a JSON array string under q, and reads as empty when nothing has been
        // stored.
        return new JSONArray(app.getSharedPreferences("depot_reports", Context.MODE_PRIVATE).getString("q", "[]"));
    }

    /** Waits for every flush under way. */
    static void settle() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Joins each flush thread by name with a cap of 20 seconds, so a stuck flush fails the
            // assertions rather than hanging the run.
            if (thread.getName().equals("depot-report")) thread.join(20000);
        }
    }

    @Test
    public void caughtErrorIsSentScrubbedWithTheKeyAndLeavesTheQueueEmpty() throws Exception {
        HttpServer server = server(true);
        try {
            start();
            // The message holds a query string and a bearer token, and both must reach the server
            // replaced by [removed].
            Reporter.caught(activity, new IllegalStateException(
                    "GET https://www.homedepot.com/p/x?token=abc failed with Bearer abc.def"), "Watch list");
            settle();
        } finally {
            server.stop(0);
        }
        assertEquals(0, queue().length());
        JSONObject body = new JSONObject(received.get(0));
        assertEquals("depot", body.getString("app"));
        JSONObject report = body.getJSONArray("reports").getJSONObject(0);
        assertEquals("caught", report.getString("kind"));
        assertEquals("java.lang.IllegalStateException: GET https://www.homedepot.com/p/x?[removed] failed with "
                + "Bearer [removed]", report.getString("message"));
        // The stack text starts with the scrubbed message, so the scrubbing covers the stack too.
        assertTrue(report.getString("stack").startsWith(report.getString("message")));
        assertEquals("Watch list", report.getString("context"));
        assertEquals("1.0", report.getString("version"));
    }

    @Test
    public void aCrashQueuedWhileReportsAreSentStaysForTheNextFlush() throws Exception {
        // The default handler is cleared first; the handler in place after start() is then used to
        // queue a crash while the first report is being received.
        Thread.setDefaultUncaughtExceptionHandler(null);
        start();
        Thread.UncaughtExceptionHandler crash = Thread.getDefaultUncaughtExceptionHandler();
        keep = body -> crash.uncaughtException(Thread.currentThread(), new RuntimeException("late"));
        HttpServer server = server(true);
        try {
            Reporter.caught(app, new RuntimeException("sent"), "");
            settle();
        } finally {
            server.stop(0);
        }
        // The late crash, queued while its post was in flight, is still there afterwards, so the
        // flush must not empty the queue wholesale.
        assertEquals(1, queue().length());
        assertEquals("Uncaught java.lang.RuntimeException: late", queue().getJSONObject(0).getString("message"));
    }

    @Test
    public void reportsStayQueuedWhileTheServerIsDownOrRefusesAndTheNewest30AreKept() throws Exception {
        // 31 reports are made while no server is reachable, and the queue is capped at 30, so the
        // oldest, r0, is dropped.
        for (int i = 0; i < 31; i++) Reporter.caught(app, new RuntimeException("r" + i), "");
        settle();
        assertEquals(30, queue().length());
        assertEquals("java.lang.RuntimeException: r1", queue().getJSONObject(0).getString("message"));
        HttpServer server = server(false);
        try {
            // A refused post leaves all 30 queued, the same as an unreachable server.
            Reporter.flush(app);
            settle();
        } finally {
            server.stop(0);
        }
        assertEquals(30, queue().length());
        assertTrue(received.isEmpty());
    }
}
