/*
 * Reads this app's own version name and code, validates them, and renders a JavaScript snippet
 * that publishes them as a frozen object on window and fires an event. The snippet acts only in
 * the top frame of the trusted origin's main page. Both factory methods return null instead of
 * throwing when data is missing or invalid, so callers must handle null.
 */
package app.minovik.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

final class InstalledAppInfo {
    final String versionName;
    final long versionCode;

    private InstalledAppInfo(String versionName, long versionCode) {
        this.versionName = versionName;
        this.versionCode = versionCode;
    }

    static InstalledAppInfo read(Context context) {
        try {
            var packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // From Android P the long code also carries the major version bits; older releases
            // only have the int field.
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode()
                    : packageInfo.versionCode;
            return of(packageInfo.versionName, versionCode);
        } catch (PackageManager.NameNotFoundException | RuntimeException error) {
            return null;
        }
    }

    static InstalledAppInfo of(String versionName, long versionCode) {
        // Whitespace is ignored only for the emptiness test. The stored name keeps it, and its raw
        // length is capped at 100.
        if (versionName == null || versionName.trim().isEmpty() || versionName.length() > 100) {
            return null;
        }
        // The upper bound is 2^53−1, the largest integer a JavaScript number holds exactly,
        // because script() writes the code as a bare numeric literal. Zero and negative codes are
        // rejected.
        if (versionCode <= 0 || versionCode > 9_007_199_254_740_991L) return null;
        return new InstalledAppInfo(versionName, versionCode);
    }

    String script() {
        // The page guard admits only the root and /index.html, not the share page. The property is
        // read-only but configurable. The event is dispatched after the property is defined, so
        // listeners can read either one.
        return "(function(){if(window.top!==window||location.origin!=='" + TrustedOrigin.ORIGIN + "'"
                + "||!['/','/index.html'].includes(location.pathname))return;"
                + "var info=Object.freeze({platform:'android',versionName:" + quoted(versionName)
                + ",versionCode:" + versionCode + "});"
                + "Object.defineProperty(window,'MinovikAppInfo',"
                + "{value:info,writable:false,configurable:true,enumerable:true});"
                + "window.dispatchEvent(new CustomEvent('minovik:app-info',{detail:info}));})();";
    }

    // Builds a JS string literal that is also safe to embed in HTML.
    private static String quoted(String value) {
        var escaped = new StringBuilder("\"");
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (character == '\\' || character == '"') {
                escaped.append('\\').append(character);
            } else if (character < 0x20 || character == '<' || character == '>'
                    || character == '&' || character == '\u2028' || character == '\u2029') {
                String hex = Integer.toHexString(character);
                escaped.append("\\u");
                for (int count = hex.length(); count < 4; count++) escaped.append('0');
                escaped.append(hex);
            } else {
                escaped.append(character);
            }
        }
        return escaped.append('"').toString();
    }
}
