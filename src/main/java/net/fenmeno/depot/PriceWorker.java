/*
 * Runs as a WorkManager job that re-fetches every watched page and posts a notification when the
 * price meets that item's alert. doWork loads the list from WatchStore and fetches each page
 * through fetchPrice, which hands the HTML to PriceParser. It reads the stored item before calling
 * WatchStore.updatePrice, so alertText sees the pre-update values alongside the baseline that call
 * returns. alertText records each pushed price as "alerted" through WatchStore.mark, and
 * notifyDrop posts the text.
 */
package net.fenmeno.depot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background price checker. Walks the watched items and fires a notification
 * when the price meets the item's own alert (drop vs last baseline, or a
 * target). Page-text parsing only.
 */
public class PriceWorker extends Worker {

    static final String CHANNEL = "price_drops";

    public PriceWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
        super(ctx, params);
    }

    @NonNull @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        try {
            JSONArray items = WatchStore.load(ctx);
            for (int i = 0; i < items.length(); i++) {
                // A cancelled job stops between items; items handled earlier keep their updates.
                if (isStopped()) break;
                JSONObject watch = items.optJSONObject(i);
                if (watch == null) continue;
                String url = watch.optString("url");
                try {
                    double price = fetchPrice(ctx, url);
                    if (price <= 0) continue;                       // unknown — skip silently
                    // This read must come before updatePrice so that alertText compares against
                    // the item's earlier state.
                    JSONObject before = WatchStore.get(ctx, url);
                    Double baseline = WatchStore.updatePrice(ctx, url, null, price);
                    String text = alertText(ctx, before, baseline == null ? -1 : baseline, price);
                    if (text != null) notifyDrop(ctx, i, url, text);
                } catch (Throwable ignore) { /* one item failing must not stop the rest */ }
            }
        } catch (Throwable t) {
            Reporter.caught(ctx, t, "PriceWorker");
        }
        // Success is returned even after a failure, so WorkManager does not retry the run;
        // failures surface only through Reporter.
        return Result.success();
    }

    /** GET the product page (sending any cookies) and pull a price, or -1. */
    private double fetchPrice(Context ctx, String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(20000);
            c.setReadTimeout(20000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", Net.userAgent(ctx));
            c.setRequestProperty("Accept", "text/html,application/xhtml+xml");
            c.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
            String cookies = null;
            // Sends the WebView's stored cookies for this URL, so the fetch can carry the same
            // site session as in-app browsing. A failure here just sends no cookies.
            try { cookies = CookieManager.getInstance().getCookie(url); } catch (Throwable ig) {}
            if (cookies != null && !cookies.isEmpty()) c.setRequestProperty("Cookie", cookies);
            // Any status other than 200 yields -1, which doWork skips without updating the item.
            if (c.getResponseCode() != 200) return -1;
            try (InputStream in = c.getInputStream()) {
                // read at most ~4 MB to cap memory
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int n, total = 0;
                // The cap is checked after each read, so the body can exceed 4,000,000 bytes by up
                // to one 16384-byte buffer.
                while ((n = in.read(buf)) > 0 && total < 4_000_000) {
                    bo.write(buf, 0, n);
                    total += n;
                }
                // The body is always decoded as UTF-8, whatever charset the response declares.
                return PriceParser.fromHtml(bo.toString("UTF-8"));
            }
        } finally {
            c.disconnect();
        }
    }

    /** Decide the push text, or null for no alert. Once-per-price via `alerted`. */
    static String alertText(Context ctx, JSONObject before, double baseline, double price) {
        if (before == null || price <= 0) return null;
        double target = before.optDouble("target", -1);
        boolean isTarget = "target".equals(before.optString("mode")) && target > 0;
        // The drop reference is the last pushed price if there is one, otherwise the price when
        // the item was added. AlertRule.dropHit compares the baseline and the new price against
        // it, using the item's minDrop.
        double ref = before.optDouble("alerted", -1) > 0
                ? before.optDouble("alerted", -1) : before.optDouble("addedPrice", -1);
        // The 0.004 slack absorbs rounding: with a target of 20.00, a price of 20.003 still counts
        // as a hit.
        boolean hit = isTarget ? price <= target + 0.004
                : AlertRule.dropHit(baseline, price, ref, before.optDouble("minDrop", 0));
        if (!hit) return null;
        // A hit at the price already pushed gives no alert. For example, if alerted is 18.50 and
        // the new price is 18.50, the result is null.
        if (Math.abs(before.optDouble("alerted", -1) - price) < 0.005) return null; // already pushed
        // The price is marked before the notification is posted, so it stays marked even when
        // notifications are disabled and nothing is shown.
        WatchStore.mark(ctx, before.optString("url"), "alerted", price);
        // The "was" price is the baseline when it is above the new price, otherwise the added
        // price.
        double prev = baseline > price + 0.004 ? baseline : before.optDouble("addedPrice", -1);
        String name = before.optString("name", "Product");
        // With prev 25.00 and price 20.00, this gives round(0.2 × 100) = 20, shown as "now $20.00
        // (was $25.00, −20%)".
        if (prev > price + 0.004)
            return String.format(Locale.US, "%s: now $%.2f (was $%.2f, −%d%%)", name, price, prev,
                    Math.round((1 - price / prev) * 100));
        return String.format(Locale.US, "%s: now $%.2f (target $%.2f)", name, price, target);
    }

    private void notifyDrop(Context ctx, int id, String url, String text) {
        // Without notification permission we just don't alert.
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return;
        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists has no effect, so it is safe to call this on
        // every alert.
        nm.createNotificationChannel(new NotificationChannel(
                CHANNEL, "Price drops", NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(ctx, MainActivity.class)
                .putExtra("url", url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Both the request code and the notification ID come from the URL hash. A later alert for
        // the same URL therefore replaces the earlier notification, and FLAG_UPDATE_CURRENT
        // refreshes its intent extras.
        PendingIntent pi = PendingIntent.getActivity(ctx, Math.abs(url.hashCode()), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Depot price alert")
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        nm.notify(Math.abs(url.hashCode()), n);
    }
}
