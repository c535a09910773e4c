/*
 * Stand-in for the system WebView's support side under Robolectric: it keeps the web message
 * listeners and document-start scripts that the app adds to a WebView, and lets whoever plays the
 * page post messages to a listener and read the replies that came back.
 */
package app.minovik.android.stubs;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    private static final class Listener {
        final Set<String> origins;
        final WebViewCompat.WebMessageListener listener;

        Listener(Set<String> origins, WebViewCompat.WebMessageListener listener) {
            this.origins = origins;
            this.listener = listener;
        }
    }

    private static final class Page {
        final Map<String, Listener> listeners = new HashMap<>();
        final List<String[]> scripts = new ArrayList<>();
        final List<String> replies = new ArrayList<>();
    }

    private static final Map<WebView, Page> pages = new WeakHashMap<>();

    private static Page page(WebView view) {
        return pages.computeIfAbsent(view, key -> new Page());
    }

    @Implementation
    protected static void addWebMessageListener(WebView view, String objectName,
            Set<String> allowedOriginRules, WebViewCompat.WebMessageListener listener) {
        page(view).listeners.put(objectName, new Listener(Set.copyOf(allowedOriginRules), listener));
    }

    @Implementation
    protected static ScriptHandler addDocumentStartJavaScript(WebView view, String script,
            Set<String> allowedOriginRules) {
        List<String[]> scripts = page(view).scripts;
        String[] entry = {script}; // removed by identity, even beside an equal script
        scripts.add(entry);
        return () -> scripts.remove(entry);
    }

    /** The page posts a string to the object name from its origin; a disallowed origin reaches no one. */
    public static void postMessage(WebView view, String objectName, String origin,
            boolean mainFrame, String data) {
        Page page = page(view);
        Listener target = page.listeners.get(objectName);
        // Origins match only as exact strings or "*", while WebView's origin rules also allow
        // wildcard subdomains.
        if (target == null || !(target.origins.contains(origin) || target.origins.contains("*"))) {
            return;
        }
        target.listener.onPostMessage(view, new WebMessageCompat(data), Uri.parse(origin), mainFrame,
                new JavaScriptReplyProxy() {
                    @Override public void postMessage(String message) { page.replies.add(message); }
                    @Override public void postMessage(byte[] message) {
                        throw new UnsupportedOperationException("Only string replies are kept");
                    }
                });
    }

    /** The replies that came back to the page, oldest first. */
    public static List<String> replies(WebView view) {
        return page(view).replies;
    }

    /** The document-start scripts that are registered now, in the order they were added. */
    public static List<String> startScripts(WebView view) {
        List<String> scripts = new ArrayList<>();
        for (String[] entry : page(view).scripts) scripts.add(entry[0]);
        return scripts;
    }
}
