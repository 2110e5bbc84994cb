/*
 * Checks the watch list's JSON export and import. export() sends the export menu into an in-memory
 * document and parses what was written, and importText() feeds a string back through the import
 * menu; the tests then check the toast and the stored items. The static helpers shopOf,
 * toFileItem, toStored, merge, keep, parse and export are also called directly, so their rules are
 * pinned without the UI. Items whose URLs belong to the app's own shop are merged, items of one
 * other known shop are carried into later exports, and any other host is counted and dropped.
 */
package net.fenmeno.depot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DealWatchTest extends AppTest {

    static final String DRILL = "https://www.homedepot.com/p/Drill/200000001";
    static final String SAW = "https://www.homedepot.com/p/Saw/300000001";

    /**
     * Registers a ByteArrayOutputStream under a content URI, so the export written through the
     * ContentResolver lands in memory; the bytes are decoded as UTF-8 and must form a single JSON
     * object.
     */
    JSONObject export() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Uri uri = Uri.parse("content://docs/export.json");
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, out);
        menu("Export watch list");
        pickDocument(Intent.ACTION_CREATE_DOCUMENT, uri);
        return new JSONObject(out.toString("UTF-8"));
    }

    void importText(String text) {
        menu("Import watch list");
        // Names the document after text.hashCode() plus .json, so the two imports in one test get
        // different names unless their hashes collide.
        pickDocument(Intent.ACTION_OPEN_DOCUMENT, document(text.hashCode() + ".json", text));
    }

    /**
     * Builds a minimal file item with a fixed name and a price of 90; callers vary only url and
     * lowest.
     */
    static JSONObject item(String url, double lowest) throws Exception {
        return new JSONObject().put("url", url).put("name", "Tool").put("price", 90).put("lowest", lowest);
    }

    @Test
    public void watchListIsExportedAndAnImportMergesItsOwnShopAndKeepsTheOther() throws Exception {
        // Two items of the app's shop are stored before start, so the first export holds exactly
        // 2.
        WatchStore.add(app, DRILL, "Drill", 99, null);
        WatchStore.add(app, SAW, "Saw", 50, null);
        start();
        JSONObject file = export();
        assertEquals("fenmeno-deal-watch", file.getString("format"));
        assertEquals(2, file.getJSONArray("items").length());

        String wayfair = "https://www.wayfair.com/furniture/pdp/chair-w1.html";
        // The import holds one new and one known item of the app's shop, one item of the other
        // known shop and one of an unknown host, which gives added 1, updated 1, kept 1 and
        // skipped 1 in the toast.
        file.put("items", new JSONArray().put(item("https://www.homedepot.com/p/Level/400000001", 20))
                .put(item(DRILL, 80)).put(item(wayfair, 60)).put(item("https://example.com/p/1", 5)));
        importText(file.toString());
        assertEquals("Added 1, updated 1 Home Depot items.\n1 Wayfair item is kept for Roost and go into "
                + "your next export.\n1 from other shops skipped.", toast());
        // The file's lowest of 80 wins, but the price stays the stored 99 and not the file's 90,
        // since merging only lowers lowest and fills gaps.
        assertEquals(80, WatchStore.get(app, DRILL).optDouble("lowest"), 0);
        assertEquals(99, WatchStore.get(app, DRILL).optDouble("price"), 0);
        JSONArray again = export().getJSONArray("items");
        // Four items: the three stored ones of the app's shop, then the kept item of the other
        // shop, which comes last.
        assertEquals(4, again.length());
        assertEquals(wayfair, again.getJSONObject(3).getString("url"));

        // A non-JSON import is refused with its own toast and leaves the three stored items
        // untouched.
        importText("not json");
        assertEquals("This file isn't a deal-watch list (not JSON).", toast());
        assertEquals(3, WatchStore.load(app).length());
    }

    @Test
    public void shopIsTheUrlsHostAndMoneyIsRoundedToCents() throws Exception {
        // The shop comes from the host whatever its case, subdomain or country suffix; a known
        // name followed by another registered domain gives an empty string, and so does null.
        assertEquals("homedepot", DealWatch.shopOf("HTTPS://WWW.HOMEDEPOT.CA/p/x"));
        assertEquals("wayfair", DealWatch.shopOf("https://secure.wayfair.co.uk/pdp/x"));
        assertEquals("", DealWatch.shopOf("https://homedepot.com.example.org/p/x"));
        assertEquals("", DealWatch.shopOf(null));

        // Out-of-range values are normalised on write: 19.999 rounds to 20.00, a lowest of 0
        // becomes -1, a quantity of -3 becomes 1, and a target of -1 cannot stand, so the alert
        // falls back to drop mode.
        JSONObject stored = new JSONObject().put("url", DRILL).put("price", 19.999).put("lowest", 0)
                .put("qty", -3).put("mode", "target").put("target", -1);
        JSONObject written = DealWatch.toFileItem(stored);
        assertEquals(20.0, written.getDouble("price"), 0);
        assertEquals(-1, written.getDouble("lowest"), 0);
        assertEquals(1, written.getInt("qty"));
        assertEquals("{\"mode\":\"drop\"}", written.getJSONObject("alert").toString());

        // On read, a blank name becomes Product, the missing lowest is taken from the price of 12,
        // added is the passed 7, and the nested alert object is flattened into a top-level target.
        JSONObject read = DealWatch.toStored(new JSONObject().put("name", "  ").put("price", 12)
                .put("alert", new JSONObject().put("mode", "target").put("target", 10)), DRILL, 7);
        assertEquals("Product", read.getString("name"));
        assertEquals(12, read.getDouble("lowest"), 0);
        assertEquals(7, read.getLong("added"));
        assertEquals(10, read.getDouble("target"), 0);
    }

    @Test
    public void mergeOnlyLowersLowestAndFillsGapsAndKeepHoldsOrder() throws Exception {
        // The stored lowest is 30 and the incoming 35 is higher, so it is ignored; the note is a
        // gap and gets filled; the stored target mode wins over the incoming drop.
        JSONArray stored = new JSONArray().put(new JSONObject().put("url", DRILL).put("lowest", 30)
                .put("mode", "target").put("target", 25));
        int[] counts = DealWatch.merge(stored, Arrays.asList(
                new JSONObject().put("url", DRILL).put("lowest", 35).put("mode", "drop").put("note", "blue"),
                new JSONObject().put("url", SAW)));
        // Each count is 1, for one known URL and one new URL.
        assertEquals("[1, 1]", Arrays.toString(counts));
        JSONObject drill = stored.getJSONObject(0);
        assertEquals(30, drill.getDouble("lowest"), 0);
        assertEquals("blue", drill.getString("note"));
        assertEquals("target", drill.getString("mode"));
        // Merging again with the note already set changes nothing, so both counts are 0; a filled
        // note is not overwritten.
        assertEquals("[0, 0]", Arrays.toString(DealWatch.merge(stored,
                Collections.singletonList(new JSONObject().put("url", DRILL).put("note", "red")))));

        // keep() replaces entries by url in place and appends unseen urls, so the order stays a,
        // b, c, and b takes the incoming v.
        JSONArray kept = DealWatch.keep(new JSONArray().put(new JSONObject().put("url", "a"))
                .put(new JSONObject().put("url", "b")), Arrays.asList(
                new JSONObject().put("url", "b").put("v", 2), new JSONObject().put("url", "c")));
        assertEquals("[{\"url\":\"a\"},{\"url\":\"b\",\"v\":2},{\"url\":\"c\"}]", kept.toString());

        // Project names are trimmed, deduplicated and stripped of blanks. The item's own shop
        // field does not decide: its URL's host makes it mine. The bare string entry counts as
        // skipped.
        DealWatch.Parsed parsed = DealWatch.parse(new JSONObject().put("format", "fenmeno-deal-watch")
                .put("projects", new JSONArray().put(" Deck ").put("Deck").put(""))
                .put("items", new JSONArray().put(new JSONObject().put("url", DRILL).put("shop", "wayfair"))
                        .put("text")).toString(), "homedepot");
        assertEquals(Collections.singletonList("Deck"), parsed.projects);
        assertEquals(1, parsed.mine.size());
        assertEquals(1, parsed.skipped);
        // Any format value other than the expected marker is refused with this message.
        refused(() -> DealWatch.parse("{\"format\":\"other\"}", "homedepot"), "This file isn't a deal-watch list.");
        // When the same URL is in both the own list and the kept list, only the own entry, named
        // Mine, is written.
        assertFalse(DealWatch.export(new JSONArray().put(new JSONObject().put("url", DRILL).put("name", "Mine")),
                new JSONArray().put(new JSONObject().put("url", DRILL).put("name", "Theirs")),
                Collections.emptyList(), "homedepot", "now").toString().contains("Theirs"));
    }
}
