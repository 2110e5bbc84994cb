package net.fenmeno.depot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.webkit.CookieManager;

import org.json.JSONObject;
import org.junit.Test;

public class WatchTest extends AppTest {

    static final String SCREWS = "https://www.homedepot.com/p/Drywall-Screws-100-Pack/100000001";

    static String ld(double price) {
        return "<html><script type=\"application/ld+json\">{\"@type\":\"Product\",\"offers\":{\"price\":\""
                + price + "\"}}</script></html>";
    }

    int bell() {
        return shadowOf(menuItem(WatchStore.isWatched(app, SCREWS) ? "Unwatch" : "Watch").getIcon())
                .getCreatedFromResId();
    }

    @Test
    public void productPageIsWatchedFromTheBellAndLaterVisitsUpdateItsPrice() {
        CookieManager.getInstance().setCookie("https://www.homedepot.com/", "THD_LOCSTORE=1234%2BAustin");
        start();
        assertNull(menuItem("Watch"));
        page(SCREWS, ld(49.98));
        assertEquals(R.drawable.ic_bell_outline, bell());
        menu("Watch");
        assertEquals(R.drawable.ic_bell, bell());
        menu("Watch list");
        assertEquals(SCREWS + "\n$49.98, lowest $49.98, $0.500/piece\nAustin", rows());

        page(SCREWS + "?store=77", ld(39.5));
        menu("Watch list");
        assertEquals(SCREWS + "\n$39.50, lowest $39.50, $0.395/piece\nAustin", rows());
        assertEquals(49.98, WatchStore.get(app, SCREWS).optDouble("lastPrice"), 0);
        menu("Unwatch");
        assertFalse(WatchStore.isWatched(app, SCREWS));
    }

    @Test
    public void alertProjectAndBoughtAreSetFromTheWatchList() {
        WatchStore.add(app, SCREWS, "Screws", -1, null);
        start();
        menu("Projects");
        button(AlertDialog.BUTTON_POSITIVE);
        type("Deck");

        menu("Watch list");
        assertEquals("Screws\nunknown, lowest unknown", rows());
        choose("Screws");
        choose("Alert");
        choose("Target price");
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
        choose("Any drop");
        type("15");
        menu("Watch list");
        choose("Screws");
        choose("Project");
        choose("Deck");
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
        assertEquals("Screws: 3, bought 2", shadowOf(dialog()).getMessage().toString());
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(WatchStore.projects(app).isEmpty());
        assertFalse(WatchStore.get(app, SCREWS).has("project"));
        menu("Watch list");
        choose("Screws");
        choose("Remove");
        assertNull(WatchStore.get(app, SCREWS));
    }
}
