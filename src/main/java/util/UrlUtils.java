/*
 * Sorts URLs for the web view. Only the app's own https origin (MainActivity.AUTHORITY_URL) loads
 * in the app; other web, mail and phone links go to another app, and every other scheme, as well as
 * anything that does not parse, is blocked. extractPath gives the in-app part of an app URL, the
 * path with its query, which loadPath appends to the app address again.
 */
package util;

import android.util.Log;

import app.push.UrlAction;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import ru.calvefen.client.MainActivity;

public final class UrlUtils {

    private static final URI APP = URI.create(MainActivity.AUTHORITY_URL);

    public static UrlAction classify(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            // -1 and 443 are the same port for https.
            int port = uri.getPort() == 443 ? -1 : uri.getPort();
            if (scheme.equals("https") && APP.getHost().equalsIgnoreCase(uri.getHost()) && port == APP.getPort()) {
                return UrlAction.LOAD_IN_APP;
            }
            if (scheme.equals("http") || scheme.equals("https") || scheme.equals("mailto") || scheme.equals("tel")) {
                return UrlAction.OPEN_EXTERNAL;
            }
        } catch (URISyntaxException error) {
            // Falls through to BLOCK.
        }
        return UrlAction.BLOCK;
    }

    public static String extractPath(String url) {
        if (url == null || classify(url) != UrlAction.LOAD_IN_APP) return null;
        URI uri = URI.create(url);
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        return uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
    }

    public static void logError(Throwable error) {
        Log.w("AlmazWebView", "No app could open the link", error);
    }
}
