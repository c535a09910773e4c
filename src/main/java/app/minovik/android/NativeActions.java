/*
 * Builds the intents the app uses to hand work to other apps: a document picker narrowed to three
 * vCard MIME types, and a dialer intent that only tel: URLs get.
 */
package app.minovik.android;

import android.content.Intent;
import android.net.Uri;

/** Intents that hand a page's request on to another app. */
final class NativeActions {
    private NativeActions() {}

    /** Opens the system document picker for one openable vCard file. */
    static Intent pickVCard() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES,
                        new String[] {"text/vcard", "text/x-vcard", "text/directory"});
    }

    /** Returns a dialer intent for a tel: URL, and null for any other URL. */
    static Intent dial(String url) {
        Uri uri = Uri.parse(url);
        // A null result means the URL is not a phone link, so a caller must check it before
        // starting anything.
        return "tel".equals(uri.getScheme()) ? new Intent(Intent.ACTION_DIAL, uri) : null;
    }
}
