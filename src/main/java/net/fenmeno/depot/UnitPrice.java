/*
 * Computes a price per unit from a product price and a free-text size description. of tries
 * measures in a fixed order (square feet, gallons, quarts, pounds, ounces, feet), divides the
 * price by the last matching quantity times the pack count from pack, and falls back to a
 * per-piece price only for multi-packs. label turns that result into display text.
 */
package net.fenmeno.depot;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Derive a $/unit price (sq ft, ft, gal, lb, piece) from
 * price plus a free-text variant string such as
 * "(10-Pack) 50 sq. ft. 2 in. x 6 ft. x 12 in."
 */
final class UnitPrice {

    private UnitPrice() {}

    /**
     * Number token: a decimal, a mixed fraction like 1 1/2, or a bare fraction like 3/4; num
     * converts all three forms.
     */
    private static final String N = "(\\d+(?:\\.\\d+)?|\\d+\\s+\\d/\\d+|\\d/\\d+)";
    private static final Pattern SQFT = Pattern.compile(N + "\\s*(?:sq\\.?\\s*ft\\.?|square\\s+f(?:ee|oo)t)", Pattern.CASE_INSENSITIVE);
    /**
     * (?![a-z]) rejects a unit that runs into a longer word, and with CASE_INSENSITIVE it rejects
     * capitals too; the apostrophe form covers 6'.
     */
    private static final Pattern FT = Pattern.compile(N + "\\s*(?:ft\\.?|feet|foot|')(?![a-z])", Pattern.CASE_INSENSITIVE);
    private static final Pattern LB = Pattern.compile(N + "\\s*(?:lbs?\\.?|pounds?)(?![a-z])", Pattern.CASE_INSENSITIVE);
    /**
     * The trailing (?!\s*fl) keeps fluid ounces out of the weight match.
     */
    private static final Pattern OZW = Pattern.compile(N + "\\s*oz\\.?(?![a-z])(?!\\s*fl)", Pattern.CASE_INSENSITIVE);
    private static final Pattern GAL = Pattern.compile(N + "\\s*(?:gal\\.?|gallons?)(?![a-z])", Pattern.CASE_INSENSITIVE);
    private static final Pattern QT = Pattern.compile(N + "\\s*(?:qt\\.?|quarts?)(?![a-z])", Pattern.CASE_INSENSITIVE);
    private static final Pattern PACK = Pattern.compile(
            "(\\d+)\\s*-?\\s*(?:pack|pk\\.?|count|ct\\.?|pieces?|pcs?\\.?|per\\s+box|/box)(?![a-z])",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern CASE = Pattern.compile("\\((?:case|box|pack)\\s+of\\s+(\\d+)\\)", Pattern.CASE_INSENSITIVE);

    /**
     * 1 1/2 splits into 1 and 1/2, giving 1.5; 3/4 gives 0.75; anything unparsable returns -1,
     * which callers treat as no match.
     */
    static double num(String token) {
        String value = token.trim();
        try {
            if (value.contains("/")) {
                String[] parts = value.split("\\s+");
                String fraction = parts[parts.length - 1];
                double whole = parts.length == 2 ? Double.parseDouble(parts[0]) : 0;
                String[] pieces = fraction.split("/");
                return whole + Double.parseDouble(pieces[0]) / Double.parseDouble(pieces[1]);
            }
            return Double.parseDouble(value);
        } catch (Exception error) {
            return -1;
        }
    }

    /** Last numeric match = package total. "11.28 sq. ft. Pack of 8" -> 11.28. */
    private static double last(Pattern pattern, String text) {
        double found = -1;
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            found = num(matcher.group(1));
        }
        return found;
    }

    /** Pack count, or 1. Prefers an explicit "(Case of N)" over a loose "N-pack". */
    static int pack(String text) {
        Matcher caseMatcher = CASE.matcher(text);
        // Math.max keeps (Case of 0) from producing a zero divisor.
        if (caseMatcher.find()) return Math.max(1, Integer.parseInt(caseMatcher.group(1)));
        Matcher packMatcher = PACK.matcher(text);
        if (packMatcher.find()) {
            int count = Integer.parseInt(packMatcher.group(1));
            // Counts outside 1–5000 are ignored and the result falls back to 1.
            if (count >= 1 && count <= 5000) return count;
        }
        return 1;
    }

    /** Normalized measure wins; "piece" is the last resort and only for packs. */
    static Result of(String text, double price) {
        // Worked case: price 40 with (10-Pack) 50 sq. ft. gives count 10 and sqft 50, so 40 / 500
        // = 0.08 per sq ft.
        if (text == null || price <= 0) return null;
        int count = pack(text);
        double sqft = last(SQFT, text);
        if (sqft > 0) return new Result(price / (sqft * count), "sq ft");
        double gal = last(GAL, text);
        if (gal > 0) return new Result(price / (gal * count), "gal");
        double quarts = last(QT, text);
        // Quarts are converted to gallons (divided by 4) and ounces to pounds (divided by 16), so
        // each reports in its larger unit.
        if (quarts > 0) return new Result(price / (quarts / 4 * count), "gal");
        double weight = last(LB, text);
        if (weight > 0) return new Result(price / (weight * count), "lb");
        double ounces = last(OZW, text);
        if (ounces > 0) return new Result(price / (ounces / 16 * count), "lb");
        double feet = last(FT, text);
        if (feet > 0) return new Result(price / (feet * count), "ft");
        if (count > 1) return new Result(price / count, "piece");
        return null;
    }

    static String label(String text, double price) {
        Result result = of(text, price);
        // !(perUnit > 0) also catches NaN; infinite values are dropped too, giving an empty label.
        if (result == null || !(result.perUnit > 0) || Double.isInfinite(result.perUnit)) return "";
        // Values under a dollar get three decimals, so 0.08 prints as $0.080/sq ft; Locale.US
        // fixes the decimal point.
        return String.format(Locale.US, result.perUnit < 1 ? "$%.3f/%s" : "$%.2f/%s", result.perUnit, result.unit);
    }

    static final class Result {
        final double perUnit;
        final String unit;

        Result(double perUnit, String unit) {
            this.perUnit = perUnit;
            this.unit = unit;
        }
    }
}
