/*
 * Exercises watching product pages. The bell menu item toggles a watch, later visits update the
 * stored price, and the watch-list and project dialogs set alerts, projects, quantities and bought
 * counts. Below the UI, it pins the helpers these flows use: PriceParser reads a price from page
 * HTML, UnitPrice derives a per-unit label from the product name, and StoreInfo reads the chosen
 * store from the location cookie. WatchStore keeps each item as JSON keyed by a normalised URL.
 * ld() builds a minimal JSON-LD page and is shared with PriceCheckTest.
 */
package net.fenmeno.depot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.CookieManager;

import org.json.JSONObject;
import org.junit.Test;

public class WatchTest extends AppTest {

    static final String SCREWS = "https://www.homedepot.com/p/Drywall-Screws-100-Pack/100000001";

    /**
     * The price is joined as a Java double, so 39.5 appears as 39.5 and 79 as 79.0.
     */
    static String ld(double price) {
        return "<html><script type=\"application/ld+json\">{\"@type\":\"Product\",\"offers\":{\"price\":\""
                + price + "\"}}</script></html>";
    }

    int bell() {
        // The menu title is Watch or Unwatch depending on the stored state, so the lookup follows
        // that state before reading which drawable the icon came from.
        return shadowOf(menuItem(WatchStore.isWatched(app, SCREWS) ? "Unwatch" : "Watch").getIcon())
                .getCreatedFromResId();
    }

    @Test
    public void productPageIsWatchedFromTheBellAndLaterVisitsUpdateItsPrice() {
        // The location cookie is set before the page loads, so the watched item records its store.
        CookieManager.getInstance().setCookie("https://www.homedepot.com/", "THD_LOCSTORE=1234%2BAustin");
        start();
        // There is no Watch item until a product page is shown.
        assertNull(menuItem("Watch"));
        page(SCREWS, ld(49.98));
        assertEquals(R.drawable.ic_bell_outline, bell());
        menu("Watch");
        assertEquals(R.drawable.ic_bell, bell());
        menu("Watch list");
        // A 100-Pack at 49.98 gives 49.98 / 100 = $0.500 per piece; the last line is the store
        // name from the cookie.
        assertEquals(SCREWS + "\n$49.98, lowest $49.98, $0.500/piece\nAustin", rows());

        // A query string still matches the watched item, and the new price pushes the earlier one
        // into lastPrice: 39.5 / 100 = $0.395.
        page(SCREWS + "?store=77", ld(39.5));
        menu("Watch list");
        assertEquals(SCREWS + "\n$39.50, lowest $39.50, $0.395/piece\nAustin", rows());
        assertEquals(49.98, WatchStore.get(app, SCREWS).optDouble("lastPrice"), 0);
        menu("Unwatch");
        assertFalse(WatchStore.isWatched(app, SCREWS));
    }

    @Test
    public void alertProjectAndBoughtAreSetFromTheWatchList() {
        // A price of -1 stores the item with no known price, which the list shows as unknown.
        WatchStore.add(app, SCREWS, "Screws", -1, null);
        start();
        // The Deck project is created first, so it can be chosen later.
        menu("Projects");
        button(AlertDialog.BUTTON_POSITIVE);
        type("Deck");

        menu("Watch list");
        assertEquals("Screws\nunknown, lowest unknown", rows());
        choose("Screws");
        choose("Alert");
        choose("Target price");
        // Empty input is refused with a toast, and no alert mode is stored.
        type("");
        assertEquals("Enter a number.", toast());
        assertFalse(WatchStore.get(app, SCREWS).has("mode"));
        menu("Watch list");
        choose("Screws");
        choose("Alert");
        choose("Target price");
        type("12.5");
        assertEquals(12.5, WatchStore.get(app, SCREWS).optDouble("target"), 0);
        menu("Watch list");
        choose("Screws");
        choose("Alert");
        // Any drop with 15 sets drop mode with a 15% minimum, replacing the earlier target.
        choose("Any drop");
        type("15");
        menu("Watch list");
        choose("Screws");
        choose("Project");
        choose("Deck");
        // Choosing a project asks for a quantity, 3 here.
        type("3");
        menu("Watch list");
        choose("Screws");
        choose("Bought");
        type("2");
        JSONObject item = WatchStore.get(app, SCREWS);
        assertEquals("drop", item.optString("mode"));
        assertEquals(15, item.optDouble("minDrop"), 0);
        assertEquals("Deck", item.optString("project"));
        assertEquals(3, item.optInt("qty"));
        assertEquals(2, item.optDouble("boughtQty"), 0);

        menu("Projects");
        choose("Deck");
        // The project summary lists each item with its quantity and bought count.
        assertEquals("Screws: 3, bought 2", shadowOf(dialog()).getMessage().toString());
        // Confirming deletes the project, which also clears it from the item.
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(WatchStore.projects(app).isEmpty());
        assertFalse(WatchStore.get(app, SCREWS).has("project"));
        menu("Watch list");
        choose("Screws");
        choose("Remove");
        assertNull(WatchStore.get(app, SCREWS));
    }

    @Test
    public void pagePriceComesFromJsonLdThenMetaTags() {
        // The first JSON-LD block is malformed and skipped. In the second, @graph is searched, the
        // empty price is passed over, and the nested priceSpecification price, with its currency
        // sign and thousands separator, parses to 1299.99.
        assertEquals(1299.99, PriceParser.fromHtml("<script type='application/ld+json'>{bad</script>"
                + "<script type=\"application/ld+json\">{\"@graph\":[{\"@type\":\"WebPage\"},{\"offers\":"
                + "[{\"price\":\"\"},{\"priceSpecification\":{\"price\":\"$1,299.99\"}}]}]}</script>"), 0);
        // lowPrice counts as a price, and JSON-LD wins over the meta tag that follows it.
        assertEquals(3, PriceParser.fromHtml("<script type=\"application/ld+json\">{\"offers\":"
                + "{\"lowPrice\":3}}</script><meta property=\"og:price:amount\" content=\"4\">"), 0);
        // Meta attributes may come in either order.
        assertEquals(5, PriceParser.fromHtml("<meta content=\"5.00\" property=\"product:price:amount\">"), 0);
        // Tag names match regardless of case.
        assertEquals(7.5, PriceParser.fromHtml("<META itemprop=\"price\" content=\"7.5\">"), 0);
        // Text with no structured price gives -1, and so does a number with two points.
        assertEquals(-1, PriceParser.fromHtml("<p>$5</p>"), 0);
        assertEquals(-1, PriceParser.num("1.2.3"), 0);
    }

    @Test
    public void unitPriceUsesTheFirstMeasureTimesThePack() {
        // Only the first measure is used, times the pack count: 10 × 50 sq ft = 500, and 100 / 500
        // = $0.200 per sq ft.
        assertEquals("$0.200/sq ft", UnitPrice.label("(10-Pack) 50 sq. ft. 2 in. x 6 ft.", 100));
        // Fractions are read: 3 / 0.75 gal = $4.00/gal.
        assertEquals("$4.00/gal", UnitPrice.label("Stain 3/4 gal.", 3));
        // Quarts convert to gallons: 2 qt = 0.5 gal, and 10 / 0.5 = $20.00.
        assertEquals("$20.00/gal", UnitPrice.label("Paint 2 qt.", 10));
        // Ounces convert to pounds: 8 oz = 0.5 lb, and 4 / 0.5 = $8.00.
        assertEquals("$8.00/lb", UnitPrice.label("Grease 8 oz.", 4));
        // Mixed numbers are read: 6 / 1.5 ft = $4.00.
        assertEquals("$4.00/ft", UnitPrice.label("Rope 1 1/2 ft.", 6));
        // The case count applies and the Pack of 8 does not: 24 / (11.28 × 2) = $1.06.
        assertEquals("$1.06/sq ft", UnitPrice.label("Tile 11.28 sq. ft. Pack of 8 (Case of 2)", 24));
        // With no measure the price is per piece, again by the case count: 10 / 4 = $2.50.
        assertEquals("$2.50/piece", UnitPrice.label("Hinges (Case of 4) 2-Pack", 10));
        // No label is given for a 9000-Pack, for a name with no measure or count, or for an
        // unknown price of -1.
        assertEquals("", UnitPrice.label("Bolts 9000-Pack", 10));
        assertEquals("", UnitPrice.label("Hammer", 10));
        assertEquals("", UnitPrice.label("Nails 5 lb.", -1));
    }

    @Test
    public void storeNameComesFromTheLocationCookie() {
        // The second plus-separated field of the cookie value is the store name, percent-decoded.
        assertEquals("Main St", StoreInfo.parse("a=1; THD_LOCSTORE=1234%2BMain%20St%2BTX; b=2"));
        // With only a number, the label falls back to store # and the number; a two-digit number
        // gives nothing.
        assertEquals("store #1234", StoreInfo.parse("THD_LOCSTORE=1234"));
        assertEquals("", StoreInfo.parse("THD_LOCSTORE=12"));
        assertEquals("", StoreInfo.parse(null));
        // Long names are cut to 60 characters.
        assertEquals(60, StoreInfo.parse("THD_LOCSTORE=1%2B" + "x".repeat(70)).length());
    }

    @Test
    public void storeKeysUrlsAndKeepsThePriceHistory() {
        String url = "https://www.homedepot.com/p/Saw/300000001";
        // A trailing slash, query and fragment key the same item as the bare URL, so the second
        // add makes no new entry.
        WatchStore.add(app, url + "/?src=ad#top", null, -1, null);
        WatchStore.add(app, url, "Other", 99, null);
        assertEquals(1, WatchStore.load(app).length());
        // A price of 0 is rejected with null. The first real price returns -1, since there was
        // none before, and later calls return the previous price.
        assertNull(WatchStore.updatePrice(app, url, "Saw", 0));
        assertEquals(-1, WatchStore.updatePrice(app, url, "Saw", 10), 0);
        assertEquals(10, WatchStore.updatePrice(app, url, "Other", 8), 0);
        // A null name keeps the stored one.
        WatchStore.updatePrice(app, url, null, 12);
        JSONObject item = WatchStore.get(app, url);
        assertEquals("Saw", item.optString("name"));
        assertEquals(12, item.optDouble("price"), 0);
        // After 10, 8 and 12, lastPrice is the price before the latest, lowest is the minimum 8,
        // and addedPrice is the first known price, 10.
        assertEquals(8, item.optDouble("lastPrice"), 0);
        assertEquals(8, item.optDouble("lowest"), 0);
        assertEquals(10, item.optDouble("addedPrice"), 0);
        // Updating an unwatched URL returns null.
        assertNull(WatchStore.updatePrice(app, "https://www.homedepot.com/p/Other/1", null, 5));
        // A negative bought count is stored as 0.
        WatchStore.setBought(app, url, -1);
        assertEquals(0, WatchStore.get(app, url).optDouble("boughtQty"), 0);
    }

    @Test
    public void alertsProjectsAndOldEntriesFollowTheirRules() {
        String url = "https://www.homedepot.com/p/Saw/300000001";
        // An entry written without addedPrice, qty or boughtQty gets defaults on read: addedPrice
        // from price, qty 1 and bought 0.
        WatchStore.prefsFor(app).edit().putString("items", "[{\"url\":\"" + url + "\",\"price\":5}]").commit();
        JSONObject item = WatchStore.get(app, url);
        assertEquals(5, item.optDouble("addedPrice"), 0);
        assertEquals(1, item.optInt("qty"));
        assertEquals(0, item.optDouble("boughtQty"), 0);

        WatchStore.mark(app, url, "alerted", 4);
        // A 150% minimum is capped at 90. The later target of 0 is refused and drop mode stays.
        // Setting an alert clears the alerted mark.
        WatchStore.setAlert(app, url, "drop", -1, 150);
        WatchStore.setAlert(app, url, "target", 0);
        item = WatchStore.get(app, url);
        assertEquals("drop", item.optString("mode"));
        assertEquals(90, item.optDouble("minDrop"), 0);
        assertFalse(item.has("alerted"));
        // A minimum of 0 removes minDrop.
        WatchStore.setAlert(app, url, "drop", -1, 0);
        assertFalse(WatchStore.get(app, url).has("minDrop"));

        WatchStore.addProject(app, " Deck ");
        // Project names are trimmed and compared regardless of case, so deck duplicates Deck.
        WatchStore.addProject(app, "deck");
        assertEquals(java.util.Collections.singletonList("Deck"), WatchStore.projects(app));
        WatchStore.updatePrice(app, url, null, 7);
        // Joining the project resets addedPrice to the current 7. Assigning the same project again
        // at 6 leaves it alone, and the later quantity of 2 is stored.
        WatchStore.assign(app, url, "Deck", 0);
        WatchStore.updatePrice(app, url, null, 6);
        WatchStore.assign(app, url, "Deck", 2);
        item = WatchStore.get(app, url);
        assertEquals(7, item.optDouble("addedPrice"), 0);
        assertEquals(2, item.optInt("qty"));
        assertEquals(1, WatchStore.inProject(app, "Deck").length());
        // Deleting by a differently cased name does not clear Deck from the item.
        WatchStore.deleteProject(app, "deck");
        assertEquals("Deck", WatchStore.get(app, url).optString("project"));
        // A blank project name unassigns the item and resets qty to 1.
        WatchStore.assign(app, url, " ", 0);
        assertFalse(WatchStore.get(app, url).has("project"));
        assertEquals(1, WatchStore.get(app, url).optInt("qty"));
    }
}
