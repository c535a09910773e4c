/*
 * Stand-in for the system WebView's support side under Robolectric, which has no WebView APK to
 * answer androidx.webkit's feature checks: the two features that MainActivity uses are supported.
 */
package app.minovik.android.stubs;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
    @Implementation
    protected static boolean isFeatureSupported(String feature) {
        // Fixed answer: only these two features are supported, unlike androidx, which asks the
        // installed WebView.
        return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature)
                || WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature);
    }
}
