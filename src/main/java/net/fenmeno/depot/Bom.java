/*
 * Parses a bill-of-materials CSV into normalized part lines, merges duplicate lines and reconciles
 * them against purchased items to report what still has to be bought. parse() calls csv(), which
 * picks a separator and splits quote-aware records, then maps header cells to canonical keys. It
 * turns each data row into a Line, whose constructor rewrites the name and dimensions as inch and
 * feet tokens through normalize() and inches(); aggregate() then merges lines by key. reconcile()
 * pairs each line with an item, either from an override keyed by the line key or by weighted token
 * similarity, and hands out each item's bought quantity to lines in order. The resulting Results
 * feed total(), shoppingList() and exportCsv(), and a price of -1 marks an unknown price
 * throughout.
 */
package net.fenmeno.depot;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Bom {

    private Bom() {
    }

    /**
     * Matches a feet unit as a word, an optionally dotted abbreviation or a prime mark; it has no
     * capturing groups, so it cannot shift group numbers in DIM or LENGTH.
     */
    private static final String FOOT =
            "(?:" + "(?:feet|foot|ft)\\.?" + "|'" + "|′" + ")";
    private static final String INCH =
            "(?:" + "(?:inches|inch|in)\\.?" + "|\"" + "|″" + ")";

    /**
     * Accepts a whole or decimal number optionally followed by a space and a fraction, as in "1
     * 1/2", or a bare fraction such as "3/4"; no sign is allowed.
     */
    private static final String NUMBER =
            "(?:[0-9]+(?:\\.[0-9]+)?(?:\\s+[0-9]+/[0-9]+)?|[0-9]+/[0-9]+)";

    /**
     * Groups 1 to 3 hold width, depth and optional length, so "2 x 4 x 8'" yields 2, 4 and 8; "×"
     * works like "x".
     */
    private static final Pattern DIM = Pattern.compile(
            // two numbers in inches, optionally followed by a length in feet; a trailing
            // unit is not the start of a longer word, though an x may follow it
            "(" + NUMBER + ")\\s*(?:-?\\s*" + INCH + ")?"
                    + "\\s*[x×]\\s*"
                    + "(" + NUMBER + ")\\s*(?:-?\\s*" + INCH + "(?![a-wyz]))?"
                    + "(?:\\s*[x×]\\s*(" + NUMBER + ")\\s*(?:-?\\s*" + FOOT + "(?![a-z]))?)?");

    /**
     * Rounds half up to six decimals and drops trailing zeros without exponent notation: 2.0
     * prints "2", and 2400 mm in feet (7.8740157...) prints "7.874016".
     */
    static String number(double value) {
        return BigDecimal.valueOf(value).setScale(6, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }

    /**
     * Reads a mixed number, a fraction or a plain decimal with "$" and thousands commas removed:
     * "1 1/2" gives 1.5 and "$1,250" gives 1250. A malformed value raises NumberFormatException,
     * which is an IllegalArgumentException and so is caught by parse().
     */
    static double amount(String value) {
        String text = value.trim();
        // The mixed form is split at whitespace and each half is parsed recursively: "2 3/4"
        // becomes 2 + 0.75.
        if (text.matches("[0-9]+\\s+[0-9]+/[0-9]+")) {
            String[] parts = text.split("\\s+", 2);
            return amount(parts[0]) + amount(parts[1]);
        }
        if (text.matches("[0-9]+/[0-9]+")) {
            String[] parts = text.split("/");
            double denominator = Double.parseDouble(parts[1]);
            // This branch returns before the finiteness check below, so 1/0 would otherwise come
            // back as Infinity.
            if (denominator == 0) {
                throw new IllegalArgumentException("Zero denominator");
            }
            return Double.parseDouble(parts[0]) / denominator;
        }
        double amount = Double.parseDouble(text
                .replace("$", "").replace(",", ""));
        // NaN passes a plain sign check, so non-finite values are rejected explicitly
        if (!Double.isFinite(amount) || amount < 0) {
            throw new IllegalArgumentException("Invalid quantity or dimension: " + value);
        }
        return amount;
    }

    /**
     * Lower-cases and trims the unit and drops one trailing dot, then maps spellings to ft, in,
     * mm, cm or m, so "Ft." becomes "ft". Counting words such as "pcs" become the empty string,
     * meaning a plain count, and anything else is returned as cleaned.
     */
    static String normalizeUnit(String unit) {
        unit = unit.toLowerCase(Locale.US).trim().replaceAll("\\.$", "");
        if (unit.matches("feet|foot|ft|'|′")) return "ft";
        if (unit.matches("inches|inch|in|\"|″")) return "in";
        if (unit.matches("millimeters?|millimetres?|mm")) return "mm";
        if (unit.matches("centimeters?|centimetres?|cm")) return "cm";
        if (unit.matches("meters?|metres?|m")) return "m";
        if (unit.matches("each|ea|pcs|pieces?|units?")) return "";
        return unit;
    }

    /**
     * Converts to inches: 3 ft gives 36 and 89 mm gives about 3.504. "in", the empty unit and any
     * unrecognized unit pass through unchanged.
     */
    private static double convert(double amount, String unit) {
        switch (unit) {
            case "ft": return amount * 12;
            case "cm": return amount / 2.54;
            case "mm": return amount / 25.4;
            case "m": return amount / 0.0254;
            default: return amount;
        }
    }

    /**
     * Group 1 is the number and group 2 the unit, and a hyphen may sit between them, as in "8-ft".
     */
    private static final Pattern LENGTH = Pattern.compile(
            // a number followed by a length unit; the lookahead keeps a unit
            // from matching the start of a longer word
            "(" + NUMBER + ")\\s*-?\\s*"
                    + "((?:" + FOOT + ")|(?:" + INCH + ")|mm|cm|m)(?![a-z])");

    /**
     * Returns a length in inches. Text without any unit is read as a bare amount in defaultUnit.
     * Text with units must consist only of measures separated by whitespace, which are summed: "6
     * ft 3 in" gives 72 + 3 = 75.
     */
    static double inches(String value, String defaultUnit) {
        String text = value.toLowerCase(Locale.US).trim();
        Matcher measure = LENGTH.matcher(text);
        if (!measure.find()) {
            return convert(amount(text), normalizeUnit(defaultUnit));
        }
        double total = 0;
        int position = 0;
        // The loop goes on only while the gap before the next measure is blank, so leading or
        // in-between text, as in "about 6 ft", falls through to the throw below.
        while (text.substring(position, measure.start()).trim().isEmpty()) {
            total += convert(amount(measure.group(1)), normalizeUnit(measure.group(2)));
            position = measure.end();
            if (!measure.find()) {
                // anything left after the last measure is not a dimension
                if (!text.substring(position).trim().isEmpty()) {
                    throw new IllegalArgumentException("Invalid dimension: " + value);
                }
                return total;
            }
        }
        throw new IllegalArgumentException("Invalid dimension: " + value);
    }

    /**
     * Builds a lower-case comparison form in two passes. Cross-section patterns become "WxD" plus
     * an optional "Lft" token, then every remaining measure is rewritten in feet. Last, every run
     * outside letters, digits, dots and slashes becomes a single space: "2 x 4 x 8' Stud" gives
     * "2x4 8ft stud".
     */
    static String normalize(String text) {
        text = text.toLowerCase(Locale.US).replace('\u00A0', ' ').trim();
        Matcher matcher = DIM.matcher(text);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            double width = amount(matcher.group(1));
            double depth = amount(matcher.group(2));
            String replacement = number(width) + "x" + number(depth);
            if (matcher.group(3) != null) {
                replacement += " " + number(amount(matcher.group(3))) + "ft";
            }
            // Padding with spaces keeps the rewritten size a separate token from neighbouring
            // words.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(" " + replacement + " "));
        }
        matcher.appendTail(buffer);
        text = buffer.toString();
        // The "8ft" emitted by the first pass is matched again here but maps to itself (96 in / 12
        // = 8), so the two passes do not conflict.
        Matcher measures = LENGTH.matcher(text);
        // The buffer is emptied for reuse, since its first-pass content has already been copied
        // into text.
        buffer.setLength(0);
        while (measures.find()) {
            measures.appendReplacement(buffer, Matcher.quoteReplacement(number(
                    convert(amount(measures.group(1)), normalizeUnit(measures.group(2))) / 12)
                    + "ft"));
        }
        measures.appendTail(buffer);
        return buffer.toString().replaceAll("[^a-z0-9./]+", " ").trim().replaceAll("\\s+", " ");
    }

    /**
     * Returns records of trimmed fields. The separator is chosen from the header line first, and
     * the whole text is then parsed with it.
     */
    static List<List<String>> csv(String text) {
        text = text.replace("\uFEFF", "");
        String[] lines = text.split("\\r?\\n");
        char separator = ',';
        int best = 0;
        // For each non-blank, non-comment line, each candidate naively splits the line and counts
        // the fields that header() recognizes. A candidate wins only if it yields a name field and
        // beats the best count so far, and the search stops at the first line reaching two. For
        // "Name;Qty;Length", ';' scores 3 while ',' leaves one unrecognized field. When no line
        // qualifies, the separator stays a comma.
        for (String line : lines) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")
                    || line.trim().startsWith("//")) {
                continue;
            }
            for (char candidate : new char[] { ',', ';', '\t' }) {
                String[] fields = line.split(Pattern.quote(String.valueOf(candidate)), -1);
                int count = 0;
                boolean hasName = false;
                for (String field : fields) {
                    field = field.trim().replaceAll("^\"|\"$", "");
                    String key = header(field);
                    if (!key.isEmpty()) count++;
                    if ("name".equals(key)) hasName = true;
                }
                if (hasName && count > best) {
                    best = count;
                    separator = candidate;
                }
            }
            if (best >= 2) break;
        }

        // Quote-aware record parser; a quoted line break stays inside its field.
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            // a comment line is kept whole as one field so parse() can skip it
            if (!quoted && row.isEmpty() && field.toString().trim().isEmpty()
                    && (character == '#' || character == '/'
                    && i + 1 < text.length() && text.charAt(i + 1) == '/')) {
                while (i < text.length() && text.charAt(i) != '\n' && text.charAt(i) != '\r') {
                    field.append(text.charAt(i));
                    i++;
                }
                // Stepping back lets the loop increment land on the line break, which then closes
                // the row like any other.
                i--;
                continue;
            }
            // A quote opens a field only when nothing but whitespace precedes it; a quote inside
            // an unquoted field is kept as a literal character.
            if (character == '"' && (quoted || field.toString().trim().isEmpty())) {
                // Inside quotes, a doubled quote stands for one literal quote.
                if (quoted && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                    continue;
                }
                quoted = !quoted;
            } else if (!quoted && (character == separator || character == '\n' || character == '\r')) {
                // Fields are trimmed even when quoted, so padding inside quotes is lost.
                row.add(field.toString().trim());
                field.setLength(0);
                // A line break also ends the record; a blank line therefore yields one record
                // holding a single empty field, which parse() skips.
                if (character != separator) {
                    rows.add(row);
                    row = new ArrayList<>();
                    // CRLF counts as one break; a lone CR also ends a record.
                    if (character == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                        i++;
                    }
                }
            } else {
                field.append(character);
            }
        }
        if (quoted) {
            throw new IllegalArgumentException("Unclosed CSV quote");
        }
        // Flushes the last record when the text does not end with a line break.
        if (field.length() > 0 || !row.isEmpty()) {
            row.add(field.toString().trim());
            rows.add(row);
        }
        return rows;
    }

    /**
     * Maps a header cell to a canonical key after removing bracketed notes and folding
     * underscores: "Unit_Price" gives "price" and "Length (mm)" gives "length". Headers it does
     * not know give "".
     */
    static String header(String value) {
        value = value.toLowerCase(Locale.US).trim()
                .replaceAll("\\s*[(\\[].*?[)\\]]", "")
                .replace('_', ' ').replaceAll("\\s+", " ");
        if (Arrays.asList("name", "item", "description", "part", "label").contains(value))
            return "name";
        if (Arrays.asList("qty", "quantity", "count", "pcs").contains(value))
            return "qty";
        if (value.equals("len")) return "length";
        if (value.equals("depth")) return "thickness";
        if (value.equals("units")) return "unit";
        if (value.equals("unit price")) return "price";
        if (Arrays.asList("length", "width", "thickness", "unit", "price").contains(value))
            return value;
        return "";
    }

    /**
     * One normalized BOM line; price is -1 when unknown, and unit is the normalizeUnit() result,
     * empty for plain counts.
     */
    static final class Line {
        final String name;
        final double qty;
        final String unit;
        final double price;
        /**
         * The name passed through normalize(), with size, width, thickness and length tokens
         * appended when the name lacks them.
         */
        final String normalized;

        Line(String name, double qty, String length, String width, String thickness,
             String unit, double price) {
            this.name = name.trim();
            this.qty = qty;
            this.unit = normalizeUnit(unit);
            this.price = price;
            String merged = normalize(name);
            // Only a length unit serves as the default; a count or unknown unit leaves each field
            // to its own default below.
            String defaultUnit = Arrays.asList("mm", "cm", "m", "in", "ft").contains(this.unit)
                    ? this.unit : "";
            // With both width and thickness, the section is written thickness first, and unitless
            // values count as millimetres: thickness 38 and width 89 give "1.496063x3.503937".
            if (!width.isEmpty() && !thickness.isEmpty()) {
                String section = number(inches(thickness, defaultUnit.isEmpty() ? "mm" : defaultUnit))
                        + "x" + number(inches(width, defaultUnit.isEmpty() ? "mm" : defaultUnit));
                // Skipping a section already in the name avoids a duplicate token that would
                // change key() and similarity scores.
                if (!tokens(merged).contains(section)) {
                    merged += " " + section;
                }
            } else {
                // a lone width or thickness defaults to inches
                // unless the row carries a length unit
                if (!width.isEmpty()) {
                    // A width of "3.5" adds the token "width3.5", which weight() counts double.
                    merged += " width" + number(inches(width,
                            defaultUnit.isEmpty() ? "in" : defaultUnit));
                }
                if (!thickness.isEmpty()) {
                    merged += " thickness" + number(inches(thickness,
                            defaultUnit.isEmpty() ? "in" : defaultUnit));
                }
            }
            if (!length.isEmpty()) {
                // A unitless length counts as millimetres when both width and thickness are
                // present, otherwise as feet: "2400" gives 7.874016ft in the first case and "8"
                // gives 8ft in the second.
                String defaultLength = defaultUnit.isEmpty()
                        ? (width.isEmpty() || thickness.isEmpty() ? "ft" : "mm")
                        : defaultUnit;
                String lengthText = number(inches(length, defaultLength) / 12) + "ft";
                if (!tokens(merged).contains(lengthText)) {
                    merged += " " + lengthText;
                }
            }
            this.normalized = merged.trim();
        }

        /**
         * Sorting the tokens makes the key ignore word order, so "stud 2x4 8ft" and "2x4 8ft stud"
         * collide. Appending the unit keeps one part counted in different units apart. The key
         * drives aggregate() and the override lookup in reconcile().
         */
        String key() {
            String[] parts = normalized.split(" ");
            Arrays.sort(parts);
            return String.join(" ", parts) + "|" + unit;
        }
    }

    /**
     * Rows before the first row holding a name-type header are ignored. Each later row with a
     * non-empty name becomes a Line: a blank qty means 1, a zero qty drops the row and a blank
     * price becomes -1.
     */
    static List<Line> parse(String text) {
        List<List<String>> rows = csv(text);
        Map<String, Integer> columns = new LinkedHashMap<>();
        List<Line> result = new ArrayList<>();
        List<String> headerRow = null;

        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            List<String> row = rows.get(rowIndex);
            if (row.isEmpty() || row.get(0).startsWith("#")
                    || row.get(0).startsWith("//") || row.stream().allMatch(String::isEmpty))
                continue;
            if (headerRow == null) {
                // Columns are rebuilt for each candidate header row so a rejected row leaves no
                // mappings; a key repeated across columns maps to the last one.
                columns.clear();
                for (int i = 0; i < row.size(); i++) {
                    String key = header(row.get(i));
                    if (!key.isEmpty()) {
                        columns.put(key, i);
                    }
                }
                if (columns.containsKey("name")) headerRow = row;
                continue;
            }
            String name = cell(row, columns, "name");
            if (name.isEmpty()) continue;
            // NumberFormatException from amount() is an IllegalArgumentException, so bad numbers
            // are also reported with their row.
            try {
                String rawQty = cell(row, columns, "qty");
                String rawPrice = cell(row, columns, "price");
                double qty = rawQty.isEmpty() ? 1 : amount(rawQty);
                if (qty == 0) continue;
                result.add(new Line(name, qty,
                        dimension(row, columns, headerRow, "length"), dimension(row, columns, headerRow, "width"),
                        dimension(row, columns, headerRow, "thickness"),
                        cell(row, columns, "unit"), rawPrice.isEmpty() ? -1 : amount(rawPrice)));
            } catch (IllegalArgumentException error) {
                // one-based row number
                throw new IllegalArgumentException("CSV row " + (rowIndex + 1) + ": " + error.getMessage());
            }
        }
        if (headerRow == null) throw new IllegalArgumentException(
                "No name/item/description/part/label header found");
        if (result.isEmpty()) throw new IllegalArgumentException("No parts found in this CSV");
        return aggregate(result);
    }

    /**
     * A missing column or a row shorter than the header yields "".
     */
    private static String cell(List<String> row, Map<String, Integer> columns, String key) {
        Integer index = columns.get(key);
        return index == null || index >= row.size() ? "" : row.get(index);
    }

    /**
     * A bare number takes the unit given in brackets in its header cell: header "Length (mm)" with
     * "2400" returns "2400 mm". Values that already carry a unit, and headers without one, are
     * returned as they are.
     */
    private static String dimension(List<String> row, Map<String, Integer> columns,
                                    List<String> header, String key) {
        String value = cell(row, columns, key);
        Integer index = columns.get(key);
        if (!value.isEmpty() && index != null && value.matches(NUMBER)) {
            Matcher unit = Pattern.compile("[\\[(]\\s*(mm|cm|m|in|ft)\\s*[\\])]",
                    Pattern.CASE_INSENSITIVE).matcher(header.get(index));
            if (unit.find()) {
                value += " " + unit.group(1);
            }
        }
        return value;
    }

    /**
     * Merges lines with equal keys; the map keeps each key at its first position. Quantities are
     * summed through BigDecimal, so 0.1 + 0.2 gives 0.3. A later known price replaces an earlier
     * one, and an unknown one keeps it. Dimensions are passed empty because the normalized name
     * already holds them.
     */
    static List<Line> aggregate(List<Line> lines) {
        Map<String, Line> merged = new LinkedHashMap<>();
        for (Line line : lines) {
            String key = line.key();
            if (merged.containsKey(key)) {
                Line existing = merged.get(key);
                line = new Line(
                        line.normalized,
                        BigDecimal.valueOf(existing.qty).add(BigDecimal.valueOf(line.qty)).doubleValue(),
                        "", "", "", line.unit,
                        line.price >= 0 ? line.price : existing.price);
            }
            merged.put(key, line);
        }
        return new ArrayList<>(merged.values());
    }

    /**
     * Returns the distinct normalized words minus filler words and the bare "x".
     */
    static Set<String> tokens(String text) {
        Set<String> result = new LinkedHashSet<>(Arrays.asList(normalize(text).split(" ")));
        result.removeAll(Arrays.asList("", "x", "a", "the", "of", "and"));
        return result;
    }

    /**
     * Size-like tokens count double in similarity(): "2x4", "8ft", "3/4" and "width3.5" weigh 2,
     * while "stud" weighs 1.
     */
    private static int weight(String token) {
        return token.matches("[0-9].*(?:x[0-9].*|ft)|[0-9]+/[0-9]+|(?:width|thickness)[0-9].*")
                ? 2 : 1;
    }

    /**
     * Weighted share of tokens the two texts have in common: "2x4 8ft stud" against "2x4 stud
     * premium" matches 2x4 (2) and stud (1) out of a total of 6, giving 0.5. Two texts with no
     * tokens score 0.
     */
    static double similarity(String first, String second) {
        Set<String> firstTokens = tokens(first);
        Set<String> secondTokens = tokens(second);
        Set<String> all = new LinkedHashSet<>(firstTokens);
        all.addAll(secondTokens);
        int matched = 0;
        int total = 0;
        for (String token : all) {
            int value = weight(token);
            total += value;
            if (firstTokens.contains(token) && secondTokens.contains(token)) {
                matched += value;
            }
        }
        return total == 0 ? 0 : (double) matched / total;
    }

    static final class Item {
        final String id;
        final String name;
        final double bought;
        final double price;

        Item(String id, String name, double bought, double price) {
            this.id = id;
            this.name = name;
            this.bought = Math.max(0, bought);
            this.price = price;
        }
    }

    /**
     * Returns null unless some item scores at least 0.5. A later item replaces the current best
     * only with a strictly higher score, so ties go to the earlier item.
     */
    static Item match(Line line, List<Item> items) {
        Item best = null;
        double bestScore = .50;
        for (Item item : items) {
            double score = similarity(line.normalized, item.name);
            if (score >= bestScore && (best == null || score > bestScore)) {
                best = item;
                bestScore = score;
            }
        }
        return best;
    }

    static final class Result {
        final Line line;
        final Item item;
        final double bought;
        final double remaining;
        final double price;
        final double total;

        Result(Line line, Item item, double bought) {
            this.line = line;
            this.item = item;
            this.bought = bought;
            this.remaining = Math.max(0, line.qty - bought);
            this.price = item != null && item.price >= 0 ? item.price : line.price;
            // Gives 0 when nothing remains, even with no price; otherwise price times remaining
            // rounded to cents (3.98 × 3 = 11.94), or -1 when the price is unknown.
            this.total = remaining == 0 ? 0
                    : price >= 0
                    ? BigDecimal.valueOf(price).multiply(BigDecimal.valueOf(remaining))
                            .setScale(2, RoundingMode.HALF_UP).doubleValue()
                    : -1;
        }

        String section() {
            return remaining == 0 ? "Covered"
                    : bought > 0 ? "Partly covered" : "Still to buy";
        }
    }

    /**
     * Overrides map line keys to item ids; an override naming an id not in items leaves the line
     * unmatched instead of falling back to match(). used records how much of each item earlier
     * lines took. With 10 bought and two lines needing 6, the first gets 6 and the second min(6,
     * 10 - 6) = 4.
     */
    static List<Result> reconcile(List<Line> lines, List<Item> items, Map<String, String> overrides) {
        List<Result> results = new ArrayList<>();
        Map<String, Double> used = new LinkedHashMap<>();
        for (Line line : lines) {
            Item item = null;
            if (overrides.containsKey(line.key())) {
                for (Item candidate : items) {
                    if (candidate.id.equals(overrides.get(line.key()))) {
                        item = candidate;
                        break;
                    }
                }
            } else {
                item = match(line, items);
            }
            double bought = item == null ? 0 : Math.min(line.qty,
                    Math.max(0, item.bought - used.getOrDefault(item.id, 0d)));
            if (item != null) {
                used.put(item.id, used.getOrDefault(item.id, 0d) + bought);
            }
            results.add(new Result(line, item, bought));
        }
        return results;
    }

    /**
     * Sums only known line totals, skipping -1, and rounds the sum to cents.
     */
    static double total(List<Result> results) {
        double total = 0;
        for (Result result : results) {
            if (result.total >= 0) {
                total += result.total;
            }
        }
        return Math.round(total * 100) / 100.0;
    }

    /**
     * Writes one line per result with something left, as "name x 3 ft — $3.98 each = $11.94", then
     * the grand total, marked when any line had no price.
     */
    static String shoppingList(List<Result> results) {
        StringBuilder text = new StringBuilder();
        boolean missingPrice = false;
        for (Result result : results) {
            if (!(result.remaining > 0)) {
                continue;
            }
            text.append(result.line.normalized).append(" x ").append(number(result.remaining));
            if (!result.line.unit.isEmpty()) {
                text.append(' ').append(result.line.unit);
            }
            text.append(" — ");
            if (result.total < 0) {
                text.append("price unknown");
                missingPrice = true;
            } else {
                text.append(String.format(Locale.US, "$%.2f each = $%.2f",
                        result.price, result.total));
            }
            text.append('\n');
        }
        return text.append(String.format(Locale.US, "Grand total: $%.2f",
                total(results))).append(missingPrice ? " + unpriced items" : "").toString();
    }

    /**
     * The (?s) flag lets the check match values that contain line breaks.
     */
    private static String quote(String value) {
        // cells starting with a formula character get a leading apostrophe
        if (value.matches("(?s)^[=+@-].*")) {
            value = "'" + value;
        }
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /**
     * Numeric columns are unquoted and unknown prices or totals stay blank. The closing row puts
     * the grand total in the "Line total" column and its note in "Status".
     */
    static String exportCsv(List<Result> results) {
        StringBuilder text = new StringBuilder(
                "Name,Needed,Bought,Remaining,Unit,Unit price,Line total,Status,Matched item\r\n");
        for (Result result : results) {
            text.append(quote(result.line.normalized)).append(',')
                    .append(number(result.line.qty)).append(',')
                    .append(number(result.bought)).append(',')
                    .append(number(result.remaining)).append(',')
                    .append(quote(result.line.unit)).append(',')
                    .append(result.price < 0 ? "" : number(result.price)).append(',')
                    .append(result.total < 0 ? "" : number(result.total)).append(',')
                    .append(quote(result.section())).append(',')
                    .append(quote(result.item == null ? "" : result.item.name)).append("\r\n");
        }
        return text.append("Grand total,,,,,,").append(number(total(results)))
                .append(",Known prices only,\r\n").toString();
    }
}
