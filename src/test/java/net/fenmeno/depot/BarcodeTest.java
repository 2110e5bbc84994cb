package net.fenmeno.depot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BarcodeTest extends AppTest {

    void find(String text) {
        menu("Find by barcode");
        type(text);
    }

    @Test
    public void typedBarcodeOrLinkOpensItsPageAndAnythingElseIsRefused() {
        start();
        find(" 0 36000 29145 2 ");
        assertEquals("https://www.homedepot.com/s/036000291452", web().getLastLoadedUrl());
        find("01234565");
        assertEquals("https://www.homedepot.com/s/01234565", web().getLastLoadedUrl());
        find("https://www.homedepot.com/p/Hammer/100000001");
        assertEquals("https://www.homedepot.com/p/Hammer/100000001", web().getLastLoadedUrl());
        find("036000291453");
        assertEquals("Not a valid barcode or Home Depot link.", toast());
        find("");
        assertEquals("Not a valid barcode or Home Depot link.", toast());
        assertEquals("https://www.homedepot.com/p/Hammer/100000001", web().getLastLoadedUrl());
    }

    @Test
    public void checkDigitsAndUpcEExpansion() {
        assertTrue(BarcodeHelper.hasValidCheckDigit("4006381333931"));
        assertTrue(BarcodeHelper.hasValidCheckDigit("96385074"));
        assertTrue(BarcodeHelper.hasValidCheckDigit("10036000291459"));
        assertFalse(BarcodeHelper.hasValidCheckDigit("4006381333932"));
        assertFalse(BarcodeHelper.hasValidCheckDigit("03600029145"));
        assertFalse(BarcodeHelper.hasValidCheckDigit("03600029145A"));
        // Each last digit of the body expands its own way: 0-2, 3, 4 and 5-9.
        assertTrue(BarcodeHelper.isValidUpcE("01234565"));
        assertTrue(BarcodeHelper.isValidUpcE("04252614"));
        assertTrue(BarcodeHelper.isValidUpcE("01234531"));
        assertTrue(BarcodeHelper.isValidUpcE("01234543"));
        assertFalse(BarcodeHelper.isValidUpcE("01234566"));
        assertFalse(BarcodeHelper.isValidUpcE("21234565"));
        assertEquals("036000-29145A", BarcodeHelper.clean(" 036000-29145 A\n"));
    }

    @Test
    public void depotAndProductUrlsAndTheirIds() {
        assertTrue(BarcodeHelper.isDepotUrl("https://www.homedepot.com:443/b/Tools"));
        assertFalse(BarcodeHelper.isDepotUrl("https://xhomedepot.com/p/x"));
        assertFalse(BarcodeHelper.isDepotUrl("http://www.homedepot.com/p/x"));
        assertFalse(BarcodeHelper.isDepotUrl("https://user@www.homedepot.com/p/x"));
        assertFalse(BarcodeHelper.isDepotUrl("https://www.homedepot.com:8443/p/x"));
        assertFalse(BarcodeHelper.isProductUrl("https://www.homedepot.com/b/Tools"));
        assertEquals("312345678", BarcodeHelper.productId("https://www.homedepot.com/p/Saw/312345678/?a=1"));
        assertEquals("/p/Saw-Kit", BarcodeHelper.productId("https://www.homedepot.com/p/Saw-Kit//"));
        assertTrue(BarcodeHelper.sameProduct("https://www.homedepot.com/p/A/312345678",
                "https://www.homedepot.com/p/B/312345678#reviews"));
        assertFalse(BarcodeHelper.sameProduct("https://www.homedepot.com/b/A", "https://www.homedepot.com/b/A"));
    }
}
