/*
 * Recognizes relay URLs: cover accepts image paths under /v1/image/room- and stream accepts paths
 * under /live/, both through matches, which admits only the built-in hosts or those set by
 * configure. primary returns the first configured host, or the built-in default when none are set.
 */
package local.test.fiftyone.webview;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

final class RelayEndpoint {
    static final String PRIMARY = "relay.example";
    private static final String LEGACY = "203.0.113.10";
    /**
     * Replaced whole by configure and read into a local once per call, so each check sees a single
     * array.
     */
    private static volatile String[] approved = {};
    private RelayEndpoint() {}

    static void configure(String[] hosts) { approved = hosts.clone(); }

    static boolean cover(String url) { return matches(url, "/v1/image/room-"); }

    static boolean stream(String url) { return matches(url, "/live/"); }

    static String primary() {
        String[] known = approved;
        return known.length == 0 ? PRIMARY : known[0];
    }

    private static boolean allowed(String host) {
        String[] known = approved;
        // The built-in pair stays allowed whatever configure sets, and the literal address is
        // compared case-sensitively. A null host matches nothing, so matches returns false before
        // dereferencing it.
        if (PRIMARY.equalsIgnoreCase(host) || LEGACY.equals(host)) return true;
        for (String item : known) {
            if (item.equalsIgnoreCase(host)) return true;
        }
        return false;
    }

    // Accepts only https URLs on an allowed host (default port) whose normalized raw path extends the prefix
    // without encoded separators or dots.
    private static boolean matches(String url, String prefix) {
        if (url == null) return false;
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || !allowed(host) || (!host.equalsIgnoreCase(uri.getRawAuthority()) && !(host + ":443").equalsIgnoreCase(uri.getRawAuthority()))) return false;
            String path = uri.getRawPath();
            if (path == null || !path.startsWith(prefix) || path.length() == prefix.length()) return false;
            String lower = path.toLowerCase(Locale.ROOT);
            // Example: /live/a/../b normalizes to /live/b, which differs from the raw path, so it
            // is rejected.
            return !lower.contains("%2f") && !lower.contains("%5c") && !lower.contains("%2e") && path.equals(uri.normalize().getRawPath());
        } catch (URISyntaxException ignored) { return false; }
    }
}
