/*
 * Defines the single HTTPS origin the app serves from and the checks that classify a URL against
 * it. They cover whether a URL is on that origin, which path it names, whether it is an app page,
 * which bundled file serves it and whether it may reach the network. Every page, asset and network
 * check calls isTrusted first, so a matching path on another host never counts.
 */
package app.minovik.android;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

final class TrustedOrigin {
    static final String ORIGIN = "https://203.0.113.10";
    static final String HOME = ORIGIN + "/";

    /**
     * Lookup is by exact raw path, so a query string is ignored but a percent-encoded or
     * differently cased path finds nothing. Both the root and /index.html serve index.html.
     */
    static final Map<String, String> ASSETS = Collections.unmodifiableMap(new LinkedHashMap<>() {{
        put("/", "index.html");
        put("/index.html", "index.html");
        put("/app.css", "app.css");
        put("/app.js", "app.js");
        put("/app-init.js", "app-init.js");
        put("/frontend-api.js", "frontend-api.js");
        put("/frontend-auth.js", "frontend-auth.js");
        put("/pinyin-pro.js", "pinyin-pro.js");
        put("/share-manager.js", "share-manager.js");
        put("/share-manager.css", "share-manager.css");
        put("/share-view.js", "share-view.js");
        put("/share.html", "share.html");
        put("/share.css", "share.css");
        put("/contacts-import-core.js", "contacts-import-core.js");
        put("/contacts-import.js", "contacts-import.js");
        put("/contacts-import.css", "contacts-import.css");
        put("/contacts-cache.js", "contacts-cache.js");
        put("/contacts-sync.js", "contacts-sync.js");
        put("/graph-layout.js", "graph-layout.js");
        put("/graph-visuals.js", "graph-visuals.js");
        put("/graph-interactions.js", "graph-interactions.js");
        put("/graph-paths.js", "graph-paths.js");
        put("/android-contacts.js", "android-contacts.js");
        put("/friends-manager.js", "friends-manager.js");
        put("/friends.css", "friends.css");
        put("/self-friend-permissions.js", "self-friend-permissions.js");
        put("/self-friend-permissions.css", "self-friend-permissions.css");
        put("/group-content.js", "group-content.js");
        put("/group-content.css", "group-content.css");
        put("/group-share.js", "group-share.js");
        put("/activity-manager.js", "activity-manager.js");
        put("/activity-manager.css", "activity-manager.css");
        put("/directory-tools.js", "directory-tools.js");
        put("/directory-tools.css", "directory-tools.css");
        put("/offline-register.js", "offline-register.js");
    }});

    private TrustedOrigin() {}

    static boolean isTrusted(String value) {
        if (value == null) return false;
        try {
            var uri = new URI(value);
            // The host literal repeats the host inside ORIGIN, so the two must change together.
            // Port -1 means none was given. The scheme match is case-sensitive, user info is
            // refused, and relative URIs fail because their scheme is null.
            return "https".equals(uri.getScheme())
                    && "203.0.113.10".equals(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getRawUserInfo() == null;
        } catch (URISyntaxException ignored) {
            return false;
        }
    }

    static String path(String value) {
        try {
            String candidate = new URI(value).getRawPath();
            // Example: a URL with no path, or with only a query, maps to "/". A null value hits
            // the caught NullPointerException and yields an empty string, which matches no path
            // check.
            return candidate == null || candidate.isEmpty() ? "/" : candidate;
        } catch (URISyntaxException | NullPointerException ignored) {
            return "";
        }
    }

    static boolean isAppDocument(String value) {
        if (!isTrusted(value)) return false;
        var path = path(value);
        return path.equals("/") || path.equals("/index.html") || path.equals("/share.html");
    }

    static boolean isPrivateDocument(String value) {
        // Unlike isAppDocument, this excludes the share page.
        return isTrusted(value) && (path(value).equals("/") || path(value).equals("/index.html"));
    }

    static boolean isRequestId(String value) {
        // Requires a whole-string match of 1 to 80 letters, digits, underscores or hyphens, so
        // null and empty values fail.
        return value != null && value.matches("[A-Za-z0-9_-]{1,80}");
    }

    /**
     * Example: a subresource at /api/items passes, while /api and /apix do not, because the test
     * is a plain prefix match on the raw path.
     */
    static boolean canUseNetwork(String value, boolean forMainFrame) {
        // Main-frame requests never go to the network. Other requests may, but only for "/api/"
        // paths that pass isTrusted.
        return !forMainFrame && isTrusted(value) && path(value).startsWith("/api/");
    }

    static String asset(String value) {
        // Returns null for untrusted URLs and unlisted paths. app.js requested with ?v=2 still
        // maps to app.js.
        return isTrusted(value) ? ASSETS.get(path(value)) : null;
    }
}
