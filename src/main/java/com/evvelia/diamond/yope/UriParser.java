/*
 * Two static link rewrites: one trims the text, the other supplies a missing scheme.
 */
package com.evvelia.diamond.yope;

import android.net.Uri;

/**
 * Prepares links for the apps that open them.
 */
public final class UriParser {
    private UriParser() {
    }

    /**
     * The code names the caller's link kind; none of them changes the link here, which goes on as
     * it was written, without surrounding blanks.
     */
    public static Uri filter(Uri uri, int code) {
        // Round-tripping through the string drops blanks around the link, e.g. " tel:123 " becomes
        // "tel:123".
        return Uri.parse(uri.toString().trim());
    }

    /**
     * A link without a scheme, such as www.example.com, is taken as a web address.
     */
    public static Uri toExternalUri(Uri uri) {
        if (uri.getScheme() == null) {
            return Uri.parse("http://" + uri.toString());
        }
        return uri;
    }
}
