/*
 * Stateless checks on Uri objects, plus cleanup and shortening of link text; the methods that
 * accept null return false or "" for it.
 */
package com.evvelia.diamond.yope;

import android.net.Uri;

/**
 * Tests and display forms for the links a web page follows.
 */
public final class UriChecks {
    /** Links between the app's own screens, such as andromo://Audioplayer_1587016471_6fae660a5d. */
    static final String INTERNAL_SCHEME = "andromo";

    /**
     * The ellipsis counts towards the limit: a longer text keeps 59 characters plus "…".
     */
    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriChecks() {
    }

    public static boolean isInternalUri(Uri uri) {
        // The scheme comparison is exact, so "ANDROMO" does not match.
        return uri != null && INTERNAL_SCHEME.equals(uri.getScheme());
    }

    /**
     * Only the app's own pages, file: URLs such as the archive's assets, stay in the WebView; every
     * other link goes to another app.
     */
    public static boolean opensInWebView(Uri uri) {
        return uri != null && "file".equals(uri.getScheme());
    }

    /**
     * Drops the blanks, dashes, dots and brackets people write in phone numbers; a '#' and the
     * like stay in the number, escaped.
     */
    public static Uri cleanUri(Uri uri) {
        String part = uri.getSchemeSpecificPart();
        // "tel:(01) 23-45" becomes "tel:012345"; encode leaves '+' unescaped, and a null part
        // gives an empty one.
        return Uri.parse(uri.getScheme() + ":" + (part == null ? "" : Uri.encode(part.replaceAll("[\\s\\-.()]", ""), "+")));
    }

    public static String toDisplayString(Uri uri) {
        // Percent escapes are decoded for reading, so "%20" shows as a space.
        return uri == null ? "" : Uri.decode(uri.toString());
    }

    /**
     * Long addresses are cut to their start and an ellipsis.
     */
    public static String formatForDisplay(String text) {
        if (text == null) {
            return "";
        }
        return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}
