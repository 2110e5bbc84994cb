/*
 * Stores bills of materials as one JSON array string under a single key in the preferences from
 * WatchStore.prefsFor. Each entry holds a random id, a name, the raw CSV text and a "matches"
 * object that maps line keys to item ids; matches() turns it into the map reconcile() expects.
 * Each writer reloads the whole array, changes it and writes it back, and the writers are
 * synchronized on the class so such updates within one process do not interleave.
 */
package net.fenmeno.depot;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class BomStore {
    private static final String KEY = "boms";

    private BomStore() {
    }

    /**
     * An absent or unreadable stored value yields an empty array instead of an error.
     */
    static JSONArray load(Context context) {
        try {
            return new JSONArray(WatchStore.prefsFor(context).getString(KEY, "[]"));
        } catch (Exception error) {
            return new JSONArray();
        }
    }

    static JSONObject get(Context context, String id) {
        JSONArray boms = load(context);
        for (int i = 0; i < boms.length(); i++) {
            JSONObject bom = boms.optJSONObject(i);
            if (bom != null && id.equals(bom.optString("id"))) {
                return bom;
            }
        }
        return null;
    }

    /**
     * commit() writes synchronously and reports success, so a failed save throws before the id is
     * returned; remove() and match() use apply(), which reports nothing.
     */
    static synchronized String add(Context context, String name, String csv) throws Exception {
        JSONObject bom = new JSONObject();
        String id = UUID.randomUUID().toString();
        bom.put("id", id);
        bom.put("name", name);
        bom.put("csv", csv);
        bom.put("matches", new JSONObject());
        JSONArray boms = load(context);
        boms.put(bom);
        if (!WatchStore.prefsFor(context).edit().putString(KEY, boms.toString()).commit()) {
            throw new IllegalStateException("Could not save BOM");
        }
        return id;
    }

    static synchronized void remove(Context context, String id) {
        JSONArray old = load(context);
        JSONArray boms = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject bom = old.optJSONObject(i);
            if (bom != null && !id.equals(bom.optString("id"))) {
                boms.put(bom);
            }
        }
        WatchStore.prefsFor(context).edit().putString(KEY, boms.toString()).apply();
    }

    /**
     * A null itemId clears the override for lineKey, and any other value sets it. When no BOM has
     * the id, the array is written back unchanged.
     */
    static synchronized void match(Context context, String id, String lineKey, String itemId) {
        JSONArray boms = load(context);
        for (int i = 0; i < boms.length(); i++) {
            JSONObject bom = boms.optJSONObject(i);
            if (bom != null && id.equals(bom.optString("id"))) {
                try {
                    JSONObject matches = bom.optJSONObject("matches");
                    if (matches == null) {
                        matches = new JSONObject();
                    }
                    if (itemId == null) {
                        matches.remove(lineKey);
                    } else {
                        matches.put(lineKey, itemId);
                    }
                    // Putting the object back stores a newly created matches object on the BOM.
                    bom.put("matches", matches);
                } catch (Exception ignored) {
                }
            }
        }
        WatchStore.prefsFor(context).edit().putString(KEY, boms.toString()).apply();
    }

    static Map<String, String> matches(JSONObject bom) {
        Map<String, String> matches = new LinkedHashMap<>();
        JSONObject values = bom.optJSONObject("matches");
        if (values != null) {
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                matches.put(key, values.optString(key));
            }
        }
        return matches;
    }
}
