/*
 * Turns what a user types into a url to load, and tests whether a url starts with http or https.
 */
package com.elrivo.browser.util;

import android.util.Patterns;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public class UrlUtil {
    /** The search engine's start page, opened when there is nothing else to open. */
    public static String searchUrl = "https://www.bing.com/";
    private static final String QUERY_URL = "https://www.bing.com/search?q=";
    /**
     * Matches a scheme followed by "://", so a scheme without the two slashes does not count here.
     */
    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://.*");

    public static boolean isHttpUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** A host name or web address without spaces, such as "example.com" or "http://a.org/b". */
    public static boolean looksLikeDomain(String text) {
        return text != null && !text.contains(" ") && Patterns.WEB_URL.matcher(text).matches();
    }

    /**
     * A url with a scheme stays as it is, domain-like text gets http://, and anything else becomes
     * the search engine's query url for it.
     */
    public static String toUrl(String text) {
        if (SCHEME.matcher(text).matches()) return text;
        if (looksLikeDomain(text)) return "http://" + text;
        try {
            return QUERY_URL + URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is always available on the JVM, so this branch exists only to satisfy the
            // checked exception.
            throw new IllegalStateException(ex);
        }
    }
}
