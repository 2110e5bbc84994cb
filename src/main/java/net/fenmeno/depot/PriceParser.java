/*
 * Extracts a positive price from product-page HTML and returns -1 when none is found. fromHtml
 * tries each JSON-LD script block in page order. Each block is walked by find, which follows an
 * offers entry or descends into @graph, and by offer, which reads price, then lowPrice, then a
 * nested priceSpecification. The meta-tag patterns are tried only when no block yields a positive
 * price.
 */
package net.fenmeno.depot;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses a shopping-site product page for its price.
 * Strategy: schema.org JSON-LD, then og:/product: meta tags.
 */
final class PriceParser {

    private static final Pattern LD = Pattern.compile(
            "<script[^>]*type=[\"']application/ld\\+json[\"'][^>]*>(.*?)</script>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    private static final Pattern META1 = Pattern.compile(
            "<meta[^>]+(?:property|name|itemprop)=[\"'](?:product:price:amount|og:price:amount|price)[\"']"
          + "[^>]*content=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    /**
     * Matches the same price meta tags as META1, but with the content attribute written before the
     * property, name or itemprop attribute.
     */
    private static final Pattern META2 = Pattern.compile(
            "<meta[^>]+content=[\"']([^\"']+)[\"'][^>]*(?:property|name|itemprop)=[\"']"
          + "(?:product:price:amount|og:price:amount|price)[\"']", Pattern.CASE_INSENSITIVE);

    private PriceParser() {}

    /** @return the page price as a double, or -1 if none found. */
    static double fromHtml(String html) {
        if (html == null) return -1;

        Matcher m = LD.matcher(html);
        while (m.find()) {
            try {
                // nextValue returns whatever top-level value the block holds, so find must handle
                // both a single object and an array of objects.
                Object root = new JSONTokener(m.group(1).trim()).nextValue();
                double p = find(root);
                if (p > 0) return p;
            } catch (Exception ignore) { /* malformed block — try the next one */ }
        }

        for (Pattern p : new Pattern[]{META1, META2}) {
            Matcher mm = p.matcher(html);
            // Only the first match of each pattern is checked; a non-positive value there moves on
            // to the next pattern rather than to a later tag.
            if (mm.find()) {
                double v = num(mm.group(1));
                if (v > 0) return v;
            }
        }
        return -1;
    }

    private static double find(Object node) {
        if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) {
                double p = find(a.opt(i));
                if (p > 0) return p;
            }
        } else if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            if (o.has("offers")) {
                double p = offer(o.opt("offers"));
                if (p > 0) return p;
            }
            // Keys other than offers and @graph are not searched, so a price nested under any
            // other property is not found.
            if (o.has("@graph")) return find(o.opt("@graph"));
        }
        return -1;
    }

    private static double offer(Object node) {
        if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) {
                double p = offer(a.opt(i));
                if (p > 0) return p;
            }
        } else if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            double p = num(o.opt("price"));
            if (p > 0) return p;
            p = num(o.opt("lowPrice"));
            if (p > 0) return p;
            if (o.has("priceSpecification")) return offer(o.opt("priceSpecification"));
        }
        return -1;
    }

    static double num(Object v) {
        if (v == null) return -1;
        try {
            // Every character except digits and dots is stripped before parsing, so "$1,299.00"
            // becomes 1299.0 and "-5" becomes 5, while "1.2.3" or a value with no digits fails to
            // parse and gives -1.
            String s = String.valueOf(v).replaceAll("[^0-9.]", "");
            return Double.parseDouble(s);
        } catch (Exception e) {
            return -1;
        }
    }
}
