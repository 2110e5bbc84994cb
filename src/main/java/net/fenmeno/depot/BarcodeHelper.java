/*
 * Cleans scanned codes, checks GTIN and UPC-E check digits, and recognizes product page URLs on
 * homedepot.com hosts. The URL checks build on each other: productId needs isProductUrl, which
 * needs isDepotUrl, and sameProduct compares two productId results. Any parse failure gives false
 * or an empty string.
 */
package net.fenmeno.depot;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BarcodeHelper {
private BarcodeHelper() {}

static String clean(String raw) {
if (raw == null) return "";
// Keeps only ASCII letters, digits and hyphens, so " 0123 456-7 " becomes "0123456-7".
return raw.trim().replaceAll("[^0-9A-Za-z-]", "");
}

// GTIN check: weights alternate 1 and 3 from the rightmost digit.
static boolean hasValidCheckDigit(String digits) {
if (digits == null) return false;
int length = digits.length();
if (length != 8 && length != 12 && length != 13 && length != 14) return false;
int total = 0;
int weight = 1;
for (int i = length - 1; i >= 0; i--) {
char ch = digits.charAt(i);
if (ch < '0' || ch > '9') return false;
total += (ch - '0') * weight;
// Flips the weight between 1 and 3 (4-1=3, 4-3=1).
weight = 4 - weight;
}
return total % 10 == 0;
}

// Expands the UPC-E body to UPC-A and checks the resulting check digit.
static boolean isValidUpcE(String digits) {
if (digits == null || !digits.matches("[01][0-9]{7}")) return false;
String body = digits.substring(1, 7);
char last = body.charAt(5);
String article;
// Each branch builds an 11-digit UPC-A body; for "01234505", body "123450" ends in '0' and gives
// "0120000345".
if (last <= '2') {
article = digits.charAt(0) + body.substring(0, 2) + last + "0000" + body.substring(2, 5);
} else if (last == '3') {
article = digits.charAt(0) + body.substring(0, 3) + "00000" + body.substring(3, 5);
} else if (last == '4') {
article = digits.charAt(0) + body.substring(0, 4) + "00000" + body.charAt(4);
} else {
article = digits.charAt(0) + body.substring(0, 5) + "0000" + last;
}
// The original check digit is appended to form a 12-digit code for the GTIN check.
return hasValidCheckDigit(article + digits.charAt(7));
}

static boolean isDepotUrl(String urlText) {
if (urlText == null) return false;
try {
URI url = new URI(urlText);
String host = url.getHost() == null ? "" : url.getHost().toLowerCase(Locale.US);
// A host match needs the exact domain or a dot before it, so "xhomedepot.com" fails.
return "https".equalsIgnoreCase(url.getScheme())
&& url.getRawUserInfo() == null
&& (url.getPort() == -1 || url.getPort() == 443)
&& (host.equals("homedepot.com") || host.endsWith(".homedepot.com"));
} catch (Exception e) {
return false;
}
}

static boolean isProductUrl(String urlText) {
if (!isDepotUrl(urlText)) return false;
try {
return new URI(urlText).getPath().startsWith("/p/");
} catch (Exception e) {
return false;
}
}

static String productId(String urlText) {
if (!isProductUrl(urlText)) return "";
try {
String path = new URI(urlText).getPath();
// A trailing run of six or more digits is the id, as "/p/Item/312345678/" gives "312345678".
// Otherwise the id is the path without trailing slashes.
Matcher numeric = Pattern.compile("/(\\d{6,})/?$").matcher(path);
if (numeric.find()) return numeric.group(1);
return path.replaceAll("/+$", "");
} catch (Exception e) {
return "";
}
}

static boolean sameProduct(String oldUrl, String newUrl) {
String oldId = productId(oldUrl);
// An empty id never matches, even when both ids are empty.
return !oldId.isEmpty() && oldId.equals(productId(newUrl));
}
}
