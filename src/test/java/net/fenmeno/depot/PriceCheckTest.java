/*
 * Covers the background price check end to end, then the alert rules behind it. The first test
 * serves a JSON-LD product page from a loopback HttpServer and lets the WorkManager test driver
 * run the periodic job that start() enqueues. It then checks the stored price, the posted
 * notification, and that tapping the notification reopens the page. The other tests call
 * AlertRule.dropHit and PriceWorker.alertText directly, with WatchStore holding the item whose
 * alerted, addedPrice and alert settings decide the result.
 */
package net.fenmeno.depot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class PriceCheckTest extends AppTest {

    @Test
    public void scheduledCheckOfAWatchedPageRaisesAnAlertThatOpensThePage() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the watched
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] page = WatchTest.ld(79).getBytes(StandardCharsets.UTF_8);
        server.createContext("/p/", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p/Drill/200000001";
        try {
            WatchStore.add(app, url, "Drill", 100, null);
            // The notification permission is granted before start, so the alert can be posted.
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            start();
            List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(MainActivity.WORK).get();
            assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
            TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
            // Marking both the constraints and the period delay as met is what lets the test
            // driver run the enqueued periodic work.
            driver.setAllConstraintsMet(work.get(0).getId());
            driver.setPeriodDelayMet(work.get(0).getId());
        } finally {
            // Stopping in finally frees the port even if the scheduling checks fail.
            server.stop(0);
        }
        assertEquals(79, WatchStore.get(app, url).optDouble("price"), 0);
        assertEquals(79, WatchStore.get(app, url).optDouble("lowest"), 0);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification alert = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Depot price alert", alert.extras.getString(Notification.EXTRA_TITLE));
        // From 100 to 79 is a 21% drop, written with a Unicode minus sign rather than a hyphen.
        assertEquals("Drill: now $79.00 (was $100.00, −21%)", alert.extras.getString(Notification.EXTRA_TEXT));

        // The pending page load is completed first, then the notification's saved intent is
        // delivered as a new intent, which must load the watched URL.
        web().performSuccessfulPageLoadClientCallbacks();
        controller.newIntent(shadowOf(alert.contentIntent).getSavedIntent());
        assertEquals(url, web().getLastLoadedUrl());
    }

    @Test
    public void dropRuleHitsBelowThePreviousPriceOrTheMinimumPercent() {
        // With no reference (-1) and no minimum, 9.99 is below 10 and hits, but 9.997 counts as no
        // drop, as if prices were compared to the cent.
        assertTrue(AlertRule.dropHit(10, 9.99, -1, 0));
        assertFalse(AlertRule.dropHit(10, 9.997, -1, 0));
        // An unknown previous price of -1, or a new price of 0, does not hit.
        assertFalse(AlertRule.dropHit(-1, 5, -1, 0));
        assertFalse(AlertRule.dropHit(10, 0, -1, 0));
        // With a minimum percent a positive reference price replaces the previous price as basis.
        assertTrue(AlertRule.dropHit(100, 40.004, 50, 20));
        // A 20% floor from the reference 50 allows at most 40: 40.004 is within a cent of that and
        // hits, while 40.01 does not.
        assertFalse(AlertRule.dropHit(100, 40.01, 50, 20));
        // Without a reference, 20% below the previous 50 is 40, so 40 hits and 41 does not.
        assertTrue(AlertRule.dropHit(50, 40, -1, 20));
        assertFalse(AlertRule.dropHit(50, 41, -1, 20));
    }

    @Test
    public void alertTextNamesTheDropOrTargetOnceAPrice() throws Exception {
        String url = "https://www.homedepot.com/p/Saw/300000001";
        WatchStore.add(app, url, "Saw", 50, null);
        // No change from 50 to 50 gives no text.
        assertNull(PriceWorker.alertText(app, WatchStore.get(app, url), 50, 50));
        assertEquals("Saw: now $40.00 (was $50.00, −20%)",
                PriceWorker.alertText(app, WatchStore.get(app, url), 50, 40));
        // A sent alert stores its price in alerted, and later checks are measured from it.
        assertEquals(40, WatchStore.get(app, url).optDouble("alerted"), 0);
        // 40.001 is not below the alerted 40 at cent precision, so there is no repeat alert.
        assertNull(PriceWorker.alertText(app, WatchStore.get(app, url), 50, 40.001));

        // A floor of 30% measures from the last alerted price, 40: 28 hits, 29 does not.
        WatchStore.setAlert(app, url, "drop", -1, 30);
        WatchStore.mark(app, url, "alerted", 40);
        assertNull(PriceWorker.alertText(app, WatchStore.get(app, url), 40, 29));
        assertEquals("Saw: now $28.00 (was $40.00, −30%)",
                PriceWorker.alertText(app, WatchStore.get(app, url), 40, 28));

        // A target replaces the drop rule, which would hit at 30.01 against the added price 50.
        WatchStore.setAlert(app, url, "target", 30);
        assertNull(PriceWorker.alertText(app, WatchStore.get(app, url), 28, 30.01));
        // The target of 30 is met by 29, and the text still reports the drop against the added
        // price: 21 / 50 = 42%.
        assertEquals("Saw: now $29.00 (was $50.00, −42%)",
                PriceWorker.alertText(app, WatchStore.get(app, url), 28, 29));
        // Setting the alert again clears the alerted mark left by the last hit, so 29 can alert a
        // second time.
        WatchStore.setAlert(app, url, "target", 30);
        // With addedPrice moved to 25, below 29, there is no drop to report, so the text names the
        // target instead.
        WatchStore.mark(app, url, "addedPrice", 25);
        assertEquals("Saw: now $29.00 (target $30.00)",
                PriceWorker.alertText(app, WatchStore.get(app, url), 28, 29));
        // A missing item gives null rather than an exception.
        assertNull(PriceWorker.alertText(app, null, 28, 29));
    }
}
