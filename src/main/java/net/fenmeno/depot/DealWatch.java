package net.fenmeno.depot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fenmeno deal-watchlist file format, shared by Depot (Home Depot) and
 * Roost (Wayfair) so a watchlist round-trips between the two apps.
 *
 * {@code { format, version, app, exported, projects:[], items:[
 *     {url, shop, name, price, lowest, addedPrice, qty, boughtQty, alert:{mode,target}, project?, note?}
 * ] }}
 *
 * Each app keeps the whole file but only merges the items for its own shop,
 * carrying the other shop's items across untouched — so one file is safe to share.
 */
final class DealWatch {

    static final String FORMAT  = "fenmeno-deal-watch";
    static final int    VERSION = 1;

    private DealWatch() {}

    /** "wayfair", "homedepot", or "" when the URL isn't a watchable product page. */
    static String shopOf(String url) {
        // Lower-cased first so the patterns match any letter case; null is treated as an empty URL
        // and yields "".
        String u = url == null ? "" : url.toLowerCase(Locale.US);
        // The host must end exactly in the shop's domain, with any subdomains before it; a host
        // that only contains the name, such as wayfair.com.example.org, gives "".
        if (u.matches("^https?://([a-z0-9-]+\\.)*wayfair\\.(com|ca|co\\.uk)(/.*)?$")) return "wayfair";
        if (u.matches("^https?://([a-z0-9-]+\\.)*homedepot\\.(com|ca)(/.*)?$")) return "homedepot";
        return "";
    }

    static String shopName(String shop) {
        if ("wayfair".equals(shop)) return "Wayfair";
        if ("homedepot".equals(shop)) return "Home Depot";
        return "another shop";
    }

    /** The sibling app that watches a shop. */
    static String appFor(String shop) {
        if ("wayfair".equals(shop)) return "Roost";
        if ("homedepot".equals(shop)) return "Depot";
        return "the matching app";
    }

    /** A stored item serialized in the shared format (also how the list is backed up). */
    static JSONObject toFileItem(JSONObject s) throws Exception {
        // The shop is recomputed from the URL rather than copied. Prices go through money, so
        // 19.999 is written as 20.0 and a missing or zero price as -1.
        JSONObject o = new JSONObject();
        String url = s.optString("url");
        o.put("url", url);
        o.put("shop", shopOf(url));
        o.put("name", s.optString("name", "Product"));
        for (String k : new String[]{"price", "lowest", "addedPrice"}) {
            o.put(k, money(s.optDouble(k, -1)));
        }
        // qty is at least 1 and boughtQty at least 0, whatever the stored values are.
        o.put("qty", Math.max(1, s.optInt("qty", 1)));
        o.put("boughtQty", Math.max(0, s.optDouble("boughtQty", 0)));
        for (String k : new String[]{"project", "note", "img", "store"}) {
            if (!s.optString(k).isEmpty()) o.put(k, s.optString(k));
        }
        if (s.optLong("added", 0) > 0) o.put("added", s.optLong("added"));
        JSONObject a = new JSONObject();
        // A target alert is written only with a positive target; anything else becomes a plain
        // drop alert with no target field.
        boolean target = "target".equals(s.optString("mode"))
                && s.optDouble("target", -1) > 0;
        a.put("mode", target ? "target" : "drop");
        if (target) a.put("target", money(s.optDouble("target")));
        o.put("alert", a);
        return o;
    }

    /** A file item normalized to Depot's stored shape. */
    static JSONObject toStored(JSONObject it, String url, long now) throws Exception {
        JSONObject j = new JSONObject();
        // Prices that are missing, non-finite or not positive read as -1; lowest and addedPrice
        // then fall back to price, which itself may be -1.
        double price = num(it, "price"), low = num(it, "lowest"), add = num(it, "addedPrice");
        j.put("url", url);
        j.put("name", it.optString("name").trim().isEmpty() ? "Product" : it.optString("name").trim());
        j.put("price", price);
        j.put("lastPrice", price);
        j.put("lowest", low > 0 ? low : price);
        j.put("addedPrice", add > 0 ? add : price);
        j.put("img", it.optString("img"));
        // A missing or non-positive added timestamp is replaced with now.
        j.put("added", it.optLong("added", now) > 0 ? it.optLong("added", now) : now);
        j.put("qty", Math.max(1, it.optInt("qty", 1)));
        j.put("boughtQty", Math.max(0, it.optDouble("boughtQty", 0)));
        for (String k : new String[]{"project", "note", "store"}) {
            if (!it.optString(k).trim().isEmpty()) j.put(k, it.optString(k).trim());
        }
        JSONObject a = it.optJSONObject("alert");
        if (a != null && "target".equals(a.optString("mode")) && a.optDouble("target", -1) > 0) {
            j.put("mode", "target");
            j.put("target", a.optDouble("target"));
        } else {
            j.put("mode", "drop");
            // Drop mode always stores target -1, so the alert check sees no target.
            j.put("target", -1);
        }
        return j;
    }

    /**
     * Build the file: this shop's stored items plus pass-through items from the
     * other shop, so re-exporting never drops the other app's watches.
     */
    static JSONObject export(JSONArray storedForThisShop, JSONArray storedAll,
                             List<String> projects, String app, String isoTime) throws Exception {
        JSONObject out = new JSONObject();
        out.put("format", FORMAT);
        out.put("version", VERSION);
        out.put("app", app);
        out.put("exported", isoTime);
        // Keyed by URL in insertion order; this shop's items go in first so they win over a
        // pass-through copy with the same URL.
        Map<String, JSONObject> items = new LinkedHashMap<>();
        for (int i = 0; i < storedForThisShop.length(); i++) {
            JSONObject s = storedForThisShop.optJSONObject(i);
            if (s != null && !s.optString("url").isEmpty()) {
                items.put(s.optString("url"), toFileItem(s));
            }
        }
        // Projects keep their first-seen order without duplicates: the given list first, then any
        // named by pass-through items.
        LinkedHashSet<String> projs = new LinkedHashSet<>(projects);
        if (storedAll != null) {
            for (int i = 0; i < storedAll.length(); i++) {
                JSONObject s = storedAll.optJSONObject(i);
                if (s == null || items.containsKey(s.optString("url"))) continue;
                // Pass-through items are written as stored, not reshaped by toFileItem.
                items.put(s.optString("url"), s);
                if (!s.optString("project").isEmpty()) projs.add(s.optString("project"));
            }
        }
        JSONArray ja = new JSONArray();
        for (JSONObject v : items.values()) ja.put(v);
        out.put("projects", new JSONArray(new ArrayList<>(projs)));
        out.put("items", ja);
        return out;
    }

    /** Parsed file contents, with items already split into this-shop vs other-shop. */
    static final class Parsed {
        final List<JSONObject> mine  = new ArrayList<>();
        final List<JSONObject> other = new ArrayList<>();
        final List<String> projects  = new ArrayList<>();
        String fromApp = "";
        /**
         * Count of entries that are not objects or whose URL is not a watchable product page.
         */
        int skipped;
    }

    /** Validate + split a watchlist file for this shop. Throws IllegalArgumentException on a bad file. */
    static Parsed parse(String text, String thisShop) {
        JSONObject doc;
        // Null text is parsed as empty, which fails and is reported as not JSON.
        try { doc = new JSONObject((text == null ? "" : text).trim()); }
        catch (Exception e) { throw new IllegalArgumentException("This file isn't a deal-watch list (not JSON)."); }
        if (!FORMAT.equals(doc.optString("format")))
            throw new IllegalArgumentException("This file isn't a deal-watch list.");
        Parsed p = new Parsed();
        p.fromApp = doc.optString("app");
        JSONArray pj = doc.optJSONArray("projects");
        if (pj != null) for (int i = 0; i < pj.length(); i++) {
            String s = pj.optString(i).trim();
            // Project names are trimmed; blanks and repeats are dropped.
            if (!s.isEmpty() && !p.projects.contains(s)) p.projects.add(s);
        }
        JSONArray items = doc.optJSONArray("items");
        if (items != null) for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            // The split goes by the URL, not by the item's shop field.
            String shop = it == null ? "" : shopOf(it.optString("url"));
            if (shop.isEmpty()) p.skipped++;
            else (shop.equals(thisShop) ? p.mine : p.other).add(it);
        }
        return p;
    }

    /**
     * Merge imported items into the stored array (by URL, adding new ones) and
     * return {added, updated}. Existing items gain a lower lowest price and a
     * missing note/project, but their alert settings are kept.
     */
    static int[] merge(JSONArray stored, List<JSONObject> items) throws Exception {
        int added = 0, updated = 0;
        for (JSONObject it : items) {
            JSONObject ex = null;
            // Linear search per item, so cost grows with stored size times file size.
            for (int i = 0; i < stored.length(); i++) {
                JSONObject s = stored.optJSONObject(i);
                if (s != null && s.optString("url").equals(it.optString("url"))) { ex = s; break; }
            }
            // New items are appended exactly as parsed.
            if (ex == null) { stored.put(it); added++; continue; }
            boolean dirty = false;
            double ol = ex.optDouble("lowest", -1), nl = it.optDouble("lowest", -1);
            // The stored lowest only ever goes down: stored 30 and file 25 gives 25, file -1
            // leaves 30, and a stored value of 0 or less is replaced by any positive file value.
            if (nl > 0 && (ol <= 0 || nl < ol)) { ex.put("lowest", nl); dirty = true; }
            for (String k : new String[]{"note", "project"}) {
                if (ex.optString(k).isEmpty() && !it.optString(k).isEmpty()) {
                    ex.put(k, it.optString(k)); dirty = true;
                }
            }
            // An item counts once as updated however many fields changed; price, qty and alert
            // settings are never touched.
            if (dirty) updated++;
        }
        return new int[]{added, updated};
    }

    /**
     * Existing items merged with incoming, incoming winning by URL.
     */
    static JSONArray keep(JSONArray existing, List<JSONObject> incoming) {
        // Re-putting an existing URL keeps its original position but swaps in the incoming object;
        // new URLs go at the end. Existing [a, b] with incoming [b', c] gives [a, b', c].
        Map<String, JSONObject> byUrl = new LinkedHashMap<>();
        if (existing != null) for (int i = 0; i < existing.length(); i++) {
            JSONObject s = existing.optJSONObject(i);
            if (s != null) byUrl.put(s.optString("url"), s);
        }
        for (JSONObject it : incoming) byUrl.put(it.optString("url"), it);
        JSONArray merged = new JSONArray();
        for (JSONObject v : byUrl.values()) merged.put(v);
        return merged;
    }

    private static double num(JSONObject o, String k) {
        double d = o.optDouble(k, -1);
        // Non-finite and non-positive values both become -1 so callers test one sentinel.
        return Double.isFinite(d) && d > 0 ? d : -1;
    }

    private static double money(double d) {
        if (!Double.isFinite(d) || d <= 0) return -1;
        // Rounds to whole cents, e.g. 19.999 becomes 20.0.
        return Math.round(d * 100d) / 100d;
    }
}
