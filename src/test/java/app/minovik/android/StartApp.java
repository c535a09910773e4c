/*
 * Runs one launch of MainActivity as a JUnit test and prints the URL its WebView loaded, with the
 * status and MIME type the intercepting client serves for it; it asserts nothing.
 */
package app.minovik.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: launches MainActivity in Robolectric and prints what its WebView opened. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        WebView view = AppHost.webView(AppHost.launch(new Intent()).get());
        String url = shadowOf(view).getLastLoadedUrl();
        // A null response from the client makes the print below throw.
        WebResourceResponse page = AppHost.fetch(view, url, "GET", true);
        System.out.println("MainActivity loaded " + url + " -> " + page.getStatusCode() + " "
                + page.getMimeType());
    }
}
