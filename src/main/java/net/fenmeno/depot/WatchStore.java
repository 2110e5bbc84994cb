/*
 * Persists watched products as a JSON array in private preferences, alongside a list of project
 * names, another shop's rows and a schema number. Methods that read or change this data are static
 * synchronized on the class and follow load, change, save: load migrates old entries and then
 * parses the array fresh, and save writes it back. Items are matched by key(url), so links that
 * differ only by query, fragment or trailing slash refer to the same item. importFile and
 * exportFile pass the data to DealWatch for parsing, merging and formatting.
 */
package net.fenmeno.depot;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Watched-deal store: price snapshots keyed by product URL, persisted as one
 * JSON array.
 */
final class WatchStore {

    private static final String PREF = "depot_watch";
    private static final String KEY = "items";
    private static final String KEY_PROJ = "projects";
    /**
     * Schema number stored beside the items; migrate raises it to 3 once older entries are filled
     * in.
     */
    private static final String KEY_VER = "schema";

    private WatchStore() {}

    /** Strip query strings, fragments, and trailing slashes. */
    static String key(String url) {
        // Null gives an empty key. Example: /p/123/?a=1#top becomes /p/123, because ? is cut
        // before # and all trailing slashes are removed.
        if (url == null) return "";
        int cut = url.indexOf('?');
        if (cut >= 0) url = url.substring(0, cut);
        cut = url.indexOf('#');
        if (cut >= 0) url = url.substring(0, cut);
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    /**
     * Exposes the same preferences file the store itself uses.
     */
    static SharedPreferences prefsFor(Context context) {
        return prefs(context);
    }

    static synchronized List<String> projects(Context context) {
        List<String> names = new ArrayList<>();
        try {
            // An unreadable registry yields an empty list; names keep their stored order.
            JSONArray array = new JSONArray(prefs(context).getString(KEY_PROJ, "[]"));
            for (int i = 0; i < array.length(); i += 1) names.add(array.optString(i));
        } catch (Exception ignored) {}
        return names;
    }

    static synchronized void addProject(Context context, String name) {
        if (name == null) return;
        name = name.trim();
        if (name.isEmpty()) return;
        List<String> names = projects(context);
        for (String existing : names) {
            // Duplicates are checked case-insensitively, so Deck and deck count as one project.
            if (existing.equalsIgnoreCase(name)) return;
        }
        names.add(name);
        // apply writes to disk later, but the in-memory preferences change at once, so the next
        // projects call sees the new name.
        prefs(context).edit().putString(KEY_PROJ, new JSONArray(names).toString()).apply();
    }

    /** Names live in two places (registry + item field); delete in both. */
    static synchronized void deleteProject(Context context, String name) {
        List<String> names = projects(context);
        // Registry removal is exact-case and drops only the first match; items below are also
        // cleared only on an exact match.
        names.remove(name);
        JSONArray items = load(context);
        for (int i = 0; i < items.length(); i += 1) {
            JSONObject obj = items.optJSONObject(i);
            if (obj != null && name.equals(obj.optString("project"))) obj.remove("project");
        }
        // Both keys go in one edit so the registry and the items change together.
        prefs(context).edit()
                .putString(KEY_PROJ, new JSONArray(names).toString())
                .putString(KEY, items.toString())
                .apply();
    }

    /** An empty project ungroups. Moving an item into a different project
     * re-baselines addedPrice to the current price. */
    static synchronized void assign(Context context, String url, String project, int qty) {
        String target = key(url);
        JSONArray array = load(context);
        // The loop has no break, so every entry with this key is updated.
        for (int i = 0; i < array.length(); i += 1) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null && target.equals(obj.optString("url"))) {
                try {
                    // A null or blank project removes the grouping but keeps addedPrice and still
                    // sets qty.
                    if (project == null || project.trim().isEmpty()) {
                        obj.remove("project");
                    } else {
                        project = project.trim();
                        if (!project.equals(obj.optString("project"))) {
                            // Example: an item priced 12 with addedPrice 15, moved from Deck to
                            // Fence, gets addedPrice 12; reassigning to the same name leaves it
                            // alone.
                            obj.put("addedPrice", obj.optDouble("price", -1));
                        }
                        obj.put("project", project);
                    }
                    // qty is floored at 1, so a request of zero or less stores 1.
                    obj.put("qty", Math.max(1, qty));
                } catch (Exception ignored) {}
            }
        }
        save(context, array);
    }

    /** Items assigned to a project, in watch order. */
    static synchronized JSONArray inProject(Context context, String name) {
        JSONArray out = new JSONArray();
        JSONArray items = load(context);
        for (int i = 0; i < items.length(); i += 1) {
            JSONObject obj = items.optJSONObject(i);
            // Names compare exactly; the returned objects come from a fresh load, so changing them
            // does not persist.
            if (obj != null && name.equals(obj.optString("project"))) out.put(obj);
        }
        return out;
    }

    /** Migrate entries older than schema 3 once: addedPrice (from `price`), qty, boughtQty. */
    private static void migrate(Context context) {
        SharedPreferences prefs = prefs(context);
        // A missing schema counts as 1; at 3 or above this returns at once, so later loads cost
        // only this read.
        if (prefs.getInt(KEY_VER, 1) >= 3) return;
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i += 1) {
                JSONObject obj = array.optJSONObject(i);
                if (obj == null) continue;
                // Only missing fields are filled, so re-running changes nothing; addedPrice falls
                // back to the current price or -1.
                if (!obj.has("addedPrice")) obj.put("addedPrice", obj.optDouble("price", -1));
                if (!obj.has("qty")) obj.put("qty", 1);
                if (!obj.has("boughtQty")) obj.put("boughtQty", 0);
            }
            // Items and schema are committed together; if parsing fails the schema stays old and
            // migration is retried on the next load.
            prefs.edit().putString(KEY, array.toString()).putInt(KEY_VER, 3).commit();
        } catch (Exception ignored) {}
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static void save(Context context, JSONArray array) {
        // Written to disk later, yet visible to the next load immediately.
        prefs(context).edit().putString(KEY, array.toString()).apply();
    }

    static synchronized boolean isWatched(Context context, String url) {
        String target = key(url);
        JSONArray array = load(context);
        for (int i = 0; i < array.length(); i += 1) {
            // Compared against the normalized key, the same form add stores.
            if (target.equals(array.optJSONObject(i).optString("url"))) return true;
        }
        return false;
    }

    static synchronized void add(Context context, String url, String name, double price, String img) {
        // Defaults: no project and quantity 1.
        add(context, url, name, price, img, null, 1);
    }

    static synchronized void add(Context context, String url, String name, double price, String img,
                                 String project, int qty) {
        // An existing item keeps its prices; with a non-empty project it is only reassigned,
        // otherwise the call does nothing.
        if (isWatched(context, url)) {
            if (project != null && !project.isEmpty()) assign(context, url, project, qty);
            return;
        }
        try {
            JSONObject item = new JSONObject();
            item.put("url", key(url));
            // Product is a placeholder that updatePrice replaces with the first real name it
            // receives.
            item.put("name", name == null || name.isEmpty() ? "Product" : name);
            // A non-positive price is stored as -1 in all four price fields, meaning unknown;
            // updatePrice fills them later.
            item.put("price", price > 0 ? price : -1);
            item.put("img", img == null ? "" : img);
            item.put("added", System.currentTimeMillis());
            item.put("lastPrice", price > 0 ? price : -1);
            item.put("lowest", price > 0 ? price : -1);
            item.put("addedPrice", price > 0 ? price : -1);
            item.put("qty", Math.max(1, qty));
            item.put("boughtQty", 0);
            if (project != null && !project.trim().isEmpty()) item.put("project", project.trim());
            JSONArray array = load(context);
            array.put(item);
            save(context, array);
        } catch (Exception ignored) {}
    }

    static synchronized void remove(Context context, String url) {
        String target = key(url);
        JSONArray array = load(context);
        JSONArray next = new JSONArray();
        for (int i = 0; i < array.length(); i += 1) {
            // Every entry with this key is dropped.
            if (!target.equals(array.optJSONObject(i).optString("url"))) next.put(array.opt(i));
        }
        save(context, next);
    }

    /** Record how much was actually bought. */
    static synchronized void setBought(Context context, String url, double bought) {
        // Rejects NaN, infinities and negatives; zero is accepted.
        if (!Double.isFinite(bought) || bought < 0) return;
        String target = key(url);
        JSONArray array = load(context);
        for (int i = 0; i < array.length(); i += 1) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null && target.equals(obj.optString("url"))) {
                try { obj.put("boughtQty", bought); } catch (Exception ignored) {}
            }
        }
        save(context, array);
    }

    /** Remember a store name on the watched item. */
    static synchronized void setStore(Context context, String url, String store) {
        if (store == null || store.isEmpty()) return;
        String target = key(url);
        JSONArray array = load(context);
        for (int i = 0; i < array.length(); i += 1) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null && target.equals(obj.optString("url"))) {
                // Only the first match is updated, and the array is saved only when one is found.
                try { obj.put("store", store); save(context, array); } catch (Exception ignored) {}
                return;
            }
        }
    }

    /** Record a fresh price. Returns the previous price, or null if the item isn't watched. */
    static synchronized Double updatePrice(Context context, String url, String name, double price) {
        // Non-positive prices are ignored and return null, the same as an unwatched item.
        if (price <= 0) return null;
        String target = key(url);
        JSONArray array = load(context);
        for (int i = 0; i < array.length(); i += 1) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null && target.equals(obj.optString("url"))) {
                try {
                    double previous = obj.optDouble("price", -1);
                    // lastPrice moves only on a change: previous 20 and new 18 give lastPrice 20,
                    // price 18, and lowest 18 if lowest was higher; with no known previous price,
                    // lastPrice takes the new price.
                    if (previous != price) {
                        obj.put("lastPrice", previous > 0 ? previous : price);
                    }
                    obj.put("price", price);
                    if (obj.optDouble("addedPrice", -1) <= 0) obj.put("addedPrice", price);
                    double lowest = obj.optDouble("lowest", -1);
                    if (lowest <= 0 || price < lowest) obj.put("lowest", price);
                    if (name != null && !name.isEmpty() && "Product".equals(obj.optString("name"))) {
                        obj.put("name", name);
                    }
                    save(context, array);
                    // Returns the old price, which is -1 when none was known.
                    return previous;
                } catch (Exception ignored) {}
                break;
            }
        }
        return null;
    }

    static synchronized void setAlert(Context context, String url, String mode, double target) {
        // A minDrop of -1 leaves any stored floor as it is.
        setAlert(context, url, mode, target, -1);
    }

    /** minDrop < 0 leaves the floor untouched; 0 clears it. */
    static synchronized void setAlert(Context context, String url, String mode, double target, double minDrop) {
        String match = key(url);
        JSONArray array = load(context);
        for (int i = 0; i < array.length(); i += 1) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null && match.equals(obj.optString("url"))) {
                try {
                    // target mode needs a positive target; anything else becomes drop, and a
                    // non-positive target is stored as -1.
                    obj.put("mode", "target".equals(mode) && target > 0 ? "target" : "drop");
                    obj.put("target", target > 0 ? target : -1);
                    obj.remove("alerted"); // new rule re-arms
                    if (minDrop >= 0) {
                        // The floor is capped at 90, so 120 is stored as 90.
                        if (minDrop > 0) obj.put("minDrop", Math.min(90, minDrop));
                        else obj.remove("minDrop");
                    }
                } catch (Exception ignored) {}
            }
        }
        save(context, array);
    }

    static synchronized JSONObject get(Context context, String url) {
        String target = key(url);
        JSONArray array = load(context);
        for (int i = 0; i < array.length(); i += 1) {
            JSONObject obj = array.optJSONObject(i);
            // Returns a freshly parsed object; edits to it are not saved.
            if (obj != null && target.equals(obj.optString("url"))) return obj;
        }
        return null;
    }

    static synchronized void mark(Context context, String url, String field, double value) {
        String target = key(url);
        JSONArray array = load(context);
        for (int i = 0; i < array.length(); i += 1) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null && target.equals(obj.optString("url"))) {
                // Writes any numeric field on each matching item; the array is saved even when
                // nothing matched.
                try { obj.put(field, value); } catch (Exception ignored) {}
            }
        }
        save(context, array);
    }

    /** The other shop's rows after the last import; the exporter echoes them. */
    static synchronized JSONArray keptOther(Context context) {
        try {
            // Stored under otherShop by importFile; unreadable data gives an empty array.
            return new JSONArray(prefs(context).getString("otherShop", "[]"));
        } catch (Exception error) {
            return new JSONArray();
        }
    }

    /** The current state as an interchange document (both shops). */
    static synchronized String exportFile(Context context, String shop) throws Exception {
        // UTC timestamp in ISO-8601 form with a literal Z; toString(2) indents the output by two
        // spaces.
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return DealWatch.export(load(context), keptOther(context), projects(context),
                shop, format.format(new java.util.Date())).toString(2);
    }

    /** One import: reconcile this shop's rows; keep the other shop's for its
     * own app and re-export. Returns a user-facing summary. */
    static synchronized String importFile(Context context, String text, String shop) throws Exception {
        DealWatch.Parsed parsed = DealWatch.parse(text, shop);
        long now = System.currentTimeMillis();
        List<JSONObject> inbound = new ArrayList<>();
        for (JSONObject item : parsed.mine) {
            // Inbound rows get the same normalized URL key as local items so merge can match them.
            inbound.add(DealWatch.toStored(item, key(item.optString("url")), now));
        }

        JSONArray items = load(context);
        // items is written back below after merge; counts[0] and counts[1] are reported as added
        // and updated.
        int[] counts = DealWatch.merge(items, inbound);

        List<String> names = projects(context);
        List<String> incoming = new ArrayList<>(parsed.projects);
        for (JSONObject item : inbound) {
            if (!item.optString("project").isEmpty()) incoming.add(item.optString("project"));
        }
        // names grows inside this loop, so an incoming name repeated in any letter case is added
        // only once.
        for (String name : incoming) {
            boolean found = false;
            for (String existing : names) {
                if (existing.equalsIgnoreCase(name)) found = true;
            }
            if (!found) names.add(name);
        }

        JSONArray other = DealWatch.keep(keptOther(context), parsed.other);
        // One commit stores items, projects and the other shop's rows together.
        prefs(context).edit()
                .putString(KEY, items.toString())
                .putString(KEY_PROJ, new JSONArray(names).toString())
                .putString("otherShop", other.toString())
                .commit();

        // Picks the opposite of the two shop identifiers for the message about kept rows.
        String otherShop = shop.equals("wayfair") ? "homedepot" : "wayfair";
        StringBuilder summary = new StringBuilder();
        // Example: counts 1 and 0 produce Added 1, updated 0, then the shop name and item.; zero
        // for both instead reports how many parsed rows were already watched.
        if (counts[0] == 0 && counts[1] == 0) {
            summary.append("No new ").append(DealWatch.shopName(shop)).append(" items (")
                    .append(parsed.mine.size()).append(" already watched).");
        } else {
            summary.append("Added ").append(counts[0]).append(", updated ").append(counts[1])
                    .append(" ").append(DealWatch.shopName(shop))
                    .append(counts[0] + counts[1] == 1 ? " item." : " items.");
        }
        if (!parsed.other.isEmpty()) {
            summary.append("\n").append(parsed.other.size()).append(" ")
                    .append(DealWatch.shopName(otherShop))
                    .append(parsed.other.size() == 1 ? " item is" : " items are")
                    .append(" kept for ").append(DealWatch.appFor(otherShop))
                    .append(" and go into your next export.");
        }
        if (parsed.skipped > 0) {
            summary.append("\n").append(parsed.skipped).append(" from other shops skipped.");
        }
        return summary.toString();
    }

    static synchronized JSONArray load(Context context) {
        // Migration runs before every read, so callers see the filled-in fields once it has
        // succeeded.
        migrate(context);
        try {
            return new JSONArray(prefs(context).getString(KEY, "[]"));
        } catch (Exception error) {
            // Unreadable stored items give an empty array, which the next save writes over.
            return new JSONArray();
        }
    }
}
