package net.fenmeno.depot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class BomTest extends AppTest {

    static final String STUD = "https://www.homedepot.com/p/Stud/100000002";
    static final String SCREWS = "https://www.homedepot.com/p/Screws/100000003";

    void importCsv(String csv) {
        menu("Bills of materials");
        button(AlertDialog.BUTTON_POSITIVE);
        pickDocument(Intent.ACTION_OPEN_DOCUMENT, document("deck.csv", csv));
    }

    Intent shared() {
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void importedBomIsReconciledWithWatchedItemsAndShared() throws Exception {
        WatchStore.add(app, STUD, "2 in. x 4 in. x 8 ft. Stud", 3.98, null);
        WatchStore.setBought(app, STUD, 4);
        WatchStore.add(app, SCREWS, "Drywall Screws 100-Pack", 9.5, null);
        WatchStore.setBought(app, SCREWS, 5);
        start();
        importCsv("Name,Qty,Price\n2x4 stud 8ft,10,\ndrywall screws 100 pack,2,\nWood glue,1,5.50\n");
        assertEquals("deck.csv", shadowOf(dialog()).getTitle());
        assertEquals("Still to buy|wood glue\nneeded 1, bought 0, remaining 1\nno match, $5.50"
                + "|Partly covered|2x4 stud 8ft\nneeded 10, bought 4, remaining 6\n2 in. x 4 in. x 8 ft. Stud, $23.88"
                + "|Covered|drywall screws 100 pack\nneeded 2, bought 2, remaining 0\nDrywall Screws 100-Pack, $0.00"
                + "|Total $29.38", rows());

        choose("wood glue");
        choose("Drywall Screws");
        assertEquals("Partly covered|2x4 stud 8ft\nneeded 10, bought 4, remaining 6\n2 in. x 4 in. x 8 ft. Stud, $23.88"
                + "|Covered|drywall screws 100 pack\nneeded 2, bought 2, remaining 0\nDrywall Screws 100-Pack, $0.00"
                + "|wood glue\nneeded 1, bought 1, remaining 0\nDrywall Screws 100-Pack, $0.00|Total $23.88", rows());

        button(AlertDialog.BUTTON_NEUTRAL);
        Intent csv = shared();
        assertEquals("text/csv", csv.getType());
        try (InputStream in = activity.getContentResolver().openInputStream(
                csv.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertEquals("Name,Needed,Bought,Remaining,Unit,Unit price,Line total,Status,Matched item\r\n"
                    + "\"2x4 stud 8ft\",10,4,6,\"\",3.98,23.88,\"Partly covered\",\"2 in. x 4 in. x 8 ft. Stud\"\r\n"
                    + "\"drywall screws 100 pack\",2,2,0,\"\",9.5,0,\"Covered\",\"Drywall Screws 100-Pack\"\r\n"
                    + "\"wood glue\",1,1,0,\"\",9.5,0,\"Covered\",\"Drywall Screws 100-Pack\"\r\n"
                    + "Grand total,,,,,,23.88,Known prices only,\r\n",
                    new String(Reporter.readAll(in), StandardCharsets.UTF_8));
        }

        menu("Bills of materials");
        choose("deck.csv");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("2x4 stud 8ft x 6 — $3.98 each = $23.88\nGrand total: $23.88",
                shadowOf(dialog()).getMessage().toString());
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("2x4 stud 8ft x 6 — $3.98 each = $23.88\nGrand total: $23.88",
                shared().getStringExtra(Intent.EXTRA_TEXT));

        menu("Bills of materials");
        choose("deck.csv");
        button(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, BomStore.load(app).length());

        importCsv("Name,Qty\nnails,\"abc\"\n");
        assertEquals("CSV row 2: For input string: \"abc\"", toast());
        assertEquals(0, BomStore.load(app).length());
    }

    @Test
    public void lengthsAndSectionsAreReadInAnyUnitAndShownInFeet() {
        assertEquals(75, Bom.inches("6 ft 3 in", "ft"), 1e-9);
        assertEquals(75, Bom.inches("6'3\"", "in"), 1e-9);
        assertEquals(1.5, Bom.inches("1 1/2", "in"), 1e-9);
        assertEquals("94.488189", Bom.number(Bom.inches("2400", "mm")));
        assertEquals(1234.5, Bom.amount("$1,234.50"), 0);
        refused(() -> Bom.inches("6 ft board", "ft"), "Invalid dimension: 6 ft board");
        refused(() -> Bom.amount("1/0"), "Zero denominator");
        refused(() -> Bom.amount("-2"), "Invalid quantity or dimension: -2");
        assertEquals("2x4 8ft stud", Bom.normalize("2 in x 4 in x 8' Stud"));
        assertEquals("8ft board 0.5ft", Bom.normalize("96 in. board 6\""));
        assertEquals("2x4 interior 2x4 8ft footing", Bom.normalize("2 x 4 interior 2x4x8 footing"));
        assertEquals("ft", Bom.normalizeUnit("Feet."));
        assertEquals("", Bom.normalizeUnit("pcs"));
    }

    @Test
    public void csvFindsItsSeparatorHeaderAndQuotedFields() {
        List<Bom.Line> lines = Bom.parse("# cut list\nnotes;;\nPart;Qty;Thickness;Width;Length (mm)\n"
                + "\"Board; \"\"pine\"\"\";2;38;89;2400\n\"Shelf\nwide\";0;;;\n;3;;;\n");
        assertEquals(1, lines.size());
        assertEquals("Board; \"pine\"", lines.get(0).name);
        assertEquals("board pine 1.496063x3.503937 7.874016ft", lines.get(0).normalized);
        assertEquals(Arrays.asList(Arrays.asList("a", "b,c"), Arrays.asList("d\"e", "")),
                Bom.csv("a,\"b,c\"\r\nd\"e,\n"));
        refused(() -> Bom.csv("a,\"b"), "Unclosed CSV quote");
        refused(() -> Bom.parse("Qty\n1\n"), "No name/item/description/part/label header found");
        refused(() -> Bom.parse("Name\n\n"), "No parts found in this CSV");
    }

    @Test
    public void equalPartsAreAddedUpAndMatchedAboveHalfTheirWeight() {
        List<Bom.Line> lines = Bom.parse("Name,Qty,Price,Unit\nstud 2x4,0.1,3,each\n2x4 stud,0.2,,\n2x4 stud,1,,m\n");
        assertEquals(2, lines.size());
        assertEquals(0.3, lines.get(0).qty, 0);
        assertEquals(3, lines.get(0).price, 0);
        assertEquals(0.8, Bom.similarity("2x4 stud 8ft", "2x4 8ft"), 1e-9);
        Bom.Item first = new Bom.Item("a", "2x4 stud 8ft", 0, 1);
        Bom.Item second = new Bom.Item("b", "8ft stud 2x4", 0, 1);
        assertSame(first, Bom.match(lines.get(0), Arrays.asList(first, second)));
        assertNull(Bom.match(lines.get(0), Collections.singletonList(new Bom.Item("c", "stud screws", 0, 1))));
    }

    @Test
    public void boughtCountsAreUsedUpInLineOrderAndTotalsKnownPrices() {
        List<Bom.Line> lines = Bom.parse("Name,Qty,Price\nstud 2x4 8ft,6,\nstud 2x4 10ft,6,\nglue,3,2.99\nnails,1,\n");
        Bom.Item stud = new Bom.Item("s", "=stud 2x4", 10, 3.5);
        List<Bom.Result> results = Bom.reconcile(lines, Collections.singletonList(stud),
                Collections.singletonMap(lines.get(1).key(), "s"));
        assertEquals(6, results.get(0).bought, 0);
        assertEquals(4, results.get(1).bought, 0);
        assertEquals("Partly covered", results.get(1).section());
        assertEquals(8.97, results.get(2).total, 0);
        assertEquals(-1, results.get(3).total, 0);
        assertEquals(15.97, Bom.total(results), 0);
        assertEquals("stud 2x4 10ft x 2 — $3.50 each = $7.00\nglue x 3 — $2.99 each = $8.97\n"
                + "nails x 1 — price unknown\nGrand total: $15.97 + unpriced items", Bom.shoppingList(results));
        assertEquals("\"'=stud 2x4\"", Bom.exportCsv(results).split("\r\n")[1].split(",")[8]);
        Bom.Result gone = Bom.reconcile(lines, Collections.emptyList(),
                Collections.singletonMap(lines.get(0).key(), "s")).get(0);
        assertNull(gone.item);
    }
}
