/*
 * Test helpers that start MainActivity under Robolectric with ContactsProviderStub registered,
 * find its WebView, and feed made-up resource requests to that WebView's client. launch comes
 * first, because webView and fetch work on the activity and view it returns.
 */
package app.minovik.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import app.minovik.android.stubs.ContactsProviderStub;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity in its host, Robolectric, and plays the page's requests to its WebView. */
final class AppHost {
    private AppHost() {}

    static ActivityController<MainActivity> launch(Intent intent) {
        // The provider is registered under the contacts authority before the activity starts, so
        // the activity's resolver queries reach it.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView webView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Assumes the WebView is the first child of the first view in the content frame; any other
        // layout makes this cast fail.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    static WebResourceRequest request(String url, String method, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static WebResourceResponse fetch(WebView view, String url, String method, boolean mainFrame) {
        // Calls the client's shouldInterceptRequest directly, so a null result means the client
        // let WebView load the request itself.
        return shadowOf(view).getWebViewClient()
                .shouldInterceptRequest(view, request(url, method, mainFrame));
    }
}
