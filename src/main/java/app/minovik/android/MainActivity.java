/*
 * Hosts a WebView that serves packaged web assets for the app origin, filters every other request
 * and hands outside links to other apps. Pages on that origin can ask for a contact import through
 * a web message listener. Each request passes through a consent dialog, an optional permission
 * prompt and a read on a background thread, then gets a JSON reply. A generation counter, the
 * single current request and the lifecycle flags decide whether a late result is still delivered,
 * and cancelRead tears a request down on navigation, backgrounding, timeout or close. Motion and
 * installed-app settings reach pages both as document-start scripts and by re-evaluation after
 * each page finishes.
 */
package app.minovik.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.OperationCanceledException;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/** Hosts the packaged web app and bridges contact selection to it. */
public final class MainActivity extends Activity {
    /**
     * Request codes that tell the permission result apart from the document picker result in the
     * two result callbacks.
     */
    private static final int CONTACT_PERMISSION = 41;
    private static final int VCARD_DOCUMENT = 42;
    /**
     * Honoured only in debuggable builds, where it makes every permitted network request answer
     * 503.
     */
    static final String TEST_OFFLINE_EXTRA = "app.minovik.android.TEST_OFFLINE";

    /**
     * Per-request state: id is echoed in every reply, generation is the activity counter at
     * creation and is compared in isCurrent, and cancellation is handed to the reader.
     * permissionReady is set when permission arrives while paused, so onResume can start the read.
     */
    private static final class ContactRequest {
        final String id;
        final JavaScriptReplyProxy reply;
        final long generation;
        final CancellationSignal cancellation = new CancellationSignal();
        Future<?> task; Runnable timeout; boolean permissionReady;
        ContactRequest(String i, JavaScriptReplyProxy r, long g) {
            id = i; reply = r; generation = g;
        }
    }

    /**
     * All state changes happen on the main thread, and worker results are posted back through this
     * handler before they touch any field.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Contact reads run off the main thread, one after another; onDestroy shuts the executor down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Built on the main handler, so preference refreshes run on the main thread.
     */
    private final ContentObserver motionObserver = new ContentObserver(main) {
        @Override public void onChange(boolean selfChange) { refreshMotionPreference(); }
    };
    private WebView webView; private ProgressBar progress; private LinearLayout errorPanel;
    private TextView errorText; private ContactRequest request; private AlertDialog consent;
    /**
     * generation is bumped by every cancelRead, so a request created before a cancel can never
     * count as current again.
     */
    private ValueCallback<Uri[]> fileCallback; private long generation; private boolean resumed;
    /**
     * permissionPrompt is true while the system permission dialog is up; that dialog pauses the
     * activity, and the flag keeps onPause and onStop from cancelling the request.
     */
    private boolean destroyed; private boolean permissionPrompt;
    private boolean offlineTest; private boolean mainFrameError; private long lastBack;
    private boolean motionObserverRegistered;
    private ScriptHandler motionStartScript;
    private ScriptHandler appInfoStartScript;
    /**
     * Null until the first refresh, so the first refresh always installs a document-start script.
     */
    private Boolean reduceMotion;
    private InstalledAppInfo installedAppInfo;

    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Debuggable is read from the application flags, so the offline extra has no effect in
        // other builds.
        boolean debugBuild = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        offlineTest = debugBuild
                && getIntent().getBooleanExtra(TEST_OFFLINE_EXTRA, false);
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.rgb(247, 247, 247));
        // On API 30 and later, the root is padded by the system bars, cutout and keyboard; older
        // versions use the legacy system window insets. The insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom); return insets;
            }
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets;
        });
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        setContentView(root);

        webView = new WebView(this); webView.setBackgroundColor(Color.rgb(247, 247, 247));
        root.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        WebView.setWebContentsDebuggingEnabled(false);
        // JavaScript and DOM storage are on; file URL access, mixed content and script-opened
        // windows are refused.
        WebSettings s = webView.getSettings(); s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true); s.setAllowFileAccess(false);
        s.setAllowContentAccess(true); s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setJavaScriptCanOpenWindowsAutomatically(false); s.setSupportMultipleWindows(false);
        s.setSafeBrowsingEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setUserAgentString(s.getUserAgentString() + " MinovikAndroid/1.0");
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are refused for this WebView only; first-party cookies stay on.
        CookieManager.getInstance().setAcceptThirdPartyCookies(
            webView, false);
        configureWebView();

        // A 3 dp horizontal bar pinned to the top, driven by onProgressChanged.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100); root.addView(progress, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, dp(3), Gravity.TOP));

        // The panel fills the root above the WebView and starts hidden; the retry button reloads
        // the home URL.
        errorPanel = new LinearLayout(this); errorPanel.setOrientation(LinearLayout.VERTICAL);
        errorPanel.setGravity(Gravity.CENTER); errorPanel.setPadding(dp(25), dp(25), dp(25), dp(25));
        errorPanel.setBackgroundColor(Color.rgb(247, 247, 247)); errorPanel.setVisibility(View.GONE);
        errorText = new TextView(this); errorText.setTextColor(Color.rgb(52, 56, 61));
        errorText.setTextSize(17); errorText.setGravity(Gravity.CENTER); errorPanel.addView(errorText);
        Button retry = new Button(this); retry.setText("重新加载");
        retry.setOnClickListener(v -> webView.loadUrl(TrustedOrigin.HOME)); errorPanel.addView(retry);
        root.addView(errorPanel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // The bridge and both scripts are set up before the first load, so the first document
        // already gets them.
        installContactBridge();
        refreshMotionPreference();
        refreshInstalledAppInfo();
        webView.loadUrl(TrustedOrigin.HOME);
    }

    private void configureWebView() {
        webView.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest resource) {
                String url = resource.getUrl().toString();
                String asset = TrustedOrigin.asset(url);
                // Only GET requests that TrustedOrigin maps to an asset are answered from
                // assets/web/; the type comes from the suffix, so ".html" gives text/html, ".css"
                // gives text/css and anything else is sent as application/javascript.
                if (asset != null && "GET".equals(resource.getMethod())) {
                    try {
                        String type = asset.endsWith(".html") ? "text/html" :
                                asset.endsWith(".css") ? "text/css" : "application/javascript";
                        return new WebResourceResponse(type, "UTF-8", 200, "OK",
                                headers("Cache-Control", "no-store", "X-Content-Type-Options", "nosniff",
                                        "Content-Security-Policy",
                                        "default-src 'self' data: blob:; script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; connect-src 'self'; img-src 'self' data: blob:; object-src 'none'; base-uri 'self'; form-action 'self'"),
                                getAssets().open("web/" + asset));
                    } catch (IOException e) { return blocked(500, "Missing packaged asset"); }
                }
                // Requests that are not assets either get a 403 plain-text response here or fall
                // through to the network.
                if (!TrustedOrigin.canUseNetwork(url, resource.isForMainFrame())) {
                    return blocked(403, "Blocked resource");
                }
                // Checked after the trust test, so in offline test mode blocked URLs still get 403
                // and only allowed ones get 503.
                if (offlineTest) return blocked(503, "Offline instrumentation test");
                // Null lets the WebView load the request normally.
                return null;
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                return navigate(req.getUrl().toString(), req.isForMainFrame());
            }
            @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
                // A new page silently drops any contact read (notify false) and resolves any
                // pending file chooser with null before the error state is reset.
                cancelRead("NAVIGATION_CANCELLED", "页面已切换，请重新选择联系人。", false); cancelFile();
                mainFrameError = false; errorPanel.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE); progress.setProgress(0);
            }
            @Override public void onPageFinished(WebView v, String url) {
                CookieManager.getInstance().flush();
                // After a main-frame error the bar stays hidden; only a new onPageStarted shows it
                // again.
                if (!mainFrameError) {
                    progress.setVisibility(View.GONE);
                }
                // Re-applied after every load as well, because document-start scripts need an
                // optional WebView feature.
                applyMotionPreference();
                applyInstalledAppInfo();
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Only main-frame failures show the panel; subresource errors are ignored.
                if (req.isForMainFrame()) showPageError("页面未能加载，请检查网络后重试。");
            }
            @Override public void onReceivedHttpError(WebView v, WebResourceRequest req, WebResourceResponse res) {
                if (req.isForMainFrame() && res.getStatusCode() >= 400)
                    showPageError("页面资源不可用，请重新加载。");
            }
            @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError err) {
                // Every SSL error cancels the load; the panel appears only when the failing URL is
                // the page currently shown.
                h.cancel();
                if (err.getUrl() != null && err.getUrl().equals(v.getUrl()))
                    showPageError("安全连接验证失败，请检查设备日期和网络后重试。");
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int p) {
                progress.setProgress(p); if (p >= 100 && !mainFrameError) progress.setVisibility(View.GONE);
            }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                // Returning true means this code owns the callback and must answer it exactly
                // once. A paused activity or a non-private document gets an immediate null.
                cancelFile();
                if (!resumed || !TrustedOrigin.isPrivateDocument(view.getUrl())) {
                    callback.onReceiveValue(null); return true;
                }
                // The picker will pause the activity, so any contact read is cancelled here with a
                // reply to the page.
                cancelRead("REQUEST_CANCELLED", "已切换到文件选择。", true);
                fileCallback = callback;
                // If no picker can handle the intent, cancelFile answers the stored callback with
                // null.
                try { startActivityForResult(NativeActions.pickVCard(), VCARD_DOCUMENT); }
                catch (ActivityNotFoundException e) { cancelFile();
                    toast("设备没有可用的文件选择器。"); }
                return true;
            }
        });
    }

    private void installContactBridge() {
        // Without listener support no bridge exists, and post() also does nothing.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        WebViewCompat.addWebMessageListener(webView, "MinovikAndroidContacts",
                Collections.singleton(TrustedOrigin.ORIGIN),
                (view, message, source, mainFrame, reply) -> {
            // The origin is limited at registration and checked again here. Messages from
            // subframes, other origins, non-private documents, or while paused or destroyed are
            // dropped without any reply.
            if (!mainFrame || !TrustedOrigin.isTrusted(source.toString())
                    || !TrustedOrigin.isPrivateDocument(view.getUrl())
                    || !resumed || destroyed) return;
            if (message.getType() != WebMessageCompat.TYPE_STRING) return;
            String raw = message.getData();
            // Null or over-long payloads (more than 2048 chars) are dropped before parsing.
            // Malformed JSON is also dropped without a reply.
            if (raw == null || raw.length() > 2048) return;
            try {
                JSONObject data = new JSONObject(raw);
                String id = data.optString("id", "");
                if (!TrustedOrigin.isRequestId(id)) return;
                String action = data.optString("action", "");
                // Both actions cancel the pending read, whose own reply gets REQUEST_CANCELLED;
                // sessionChanged also resolves the file chooser. The acknowledgement is sent even
                // when nothing was pending.
                if (action.equals("cancel") || action.equals("sessionChanged")) {
                    cancelRead("REQUEST_CANCELLED", "已取消读取联系人。", true);
                    if (action.equals("sessionChanged")) cancelFile();
                    post(reply, new JSONObject().put("id", id).put("cancelled", true));
                    return;
                }
                if (!action.equals("selectContacts")) {
                    postError(reply, id, "UNSUPPORTED_ACTION", "不支持的通讯录操作。"); return;
                }
                startContactSelection(id, reply);
            } catch (JSONException ignored) { }
        });
    }

    private float animationScale(String name) {
        // Falls back to 1 when the setting is absent or cannot be read.
        try { return Settings.Global.getFloat(getContentResolver(), name, 1F); }
        catch (SecurityException ignored) { return 1F; }
    }

    private void refreshMotionPreference() {
        if (destroyed || webView == null) return;
        boolean reduce = MotionPreference.reduce(animationScale(Settings.Global.ANIMATOR_DURATION_SCALE),
                animationScale(Settings.Global.TRANSITION_ANIMATION_SCALE),
                animationScale(Settings.Global.WINDOW_ANIMATION_SCALE));
        // The document-start script is replaced only on the first refresh or when the value flips.
        // The old handler is removed first, so at most one motion script stays installed.
        if (reduceMotion == null || reduceMotion != reduce) {
            reduceMotion = reduce;
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                if (motionStartScript != null) motionStartScript.remove();
                motionStartScript = WebViewCompat.addDocumentStartJavaScript(webView,
                        MotionPreference.script(reduce), Collections.singleton(TrustedOrigin.ORIGIN));
            }
        }
        // Always pushed into the current page, even when unchanged.
        applyMotionPreference();
    }

    private void applyMotionPreference() {
        // Applied to app documents, while installed-app info below requires a private document.
        if (destroyed || webView == null || reduceMotion == null
                || !TrustedOrigin.isAppDocument(webView.getUrl())) return;
        webView.evaluateJavascript(MotionPreference.script(reduceMotion), null);
    }

    private void refreshInstalledAppInfo() {
        if (destroyed || webView == null) return;
        InstalledAppInfo fresh = InstalledAppInfo.read(this);
        // changed means a fresh read differs from the stored one. For example, stored 5/"1.2" and
        // fresh 5/"1.3" replaces the script, while equal values keep the script and only
        // re-evaluate it. A null read clears the stored info and removes the script.
        boolean changed = fresh != null && (installedAppInfo == null
                || fresh.versionCode != installedAppInfo.versionCode
                || !fresh.versionName.equals(installedAppInfo.versionName));
        installedAppInfo = fresh;
        if ((changed || fresh == null) && appInfoStartScript != null) {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                appInfoStartScript.remove();
            }
            appInfoStartScript = null;
        }
        if (changed && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            appInfoStartScript = WebViewCompat.addDocumentStartJavaScript(webView,
                    fresh.script(), Collections.singleton(TrustedOrigin.ORIGIN));
        }
        applyInstalledAppInfo();
    }

    private void applyInstalledAppInfo() {
        if (destroyed || webView == null || installedAppInfo == null
                || !TrustedOrigin.isPrivateDocument(webView.getUrl())) return;
        webView.evaluateJavascript(installedAppInfo.script(), null);
    }

    /**
     * Idempotent through the flag. One observer is registered for all three settings URIs; on a
     * SecurityException any partial registration is undone and the flag stays false, so the next
     * onResume tries again.
     */
    private void observeMotionPreference() {
        if (motionObserverRegistered) return;
        try {
            for (String name : new String[] {Settings.Global.ANIMATOR_DURATION_SCALE,
                    Settings.Global.TRANSITION_ANIMATION_SCALE,
                    Settings.Global.WINDOW_ANIMATION_SCALE}) {
                getContentResolver().registerContentObserver(Settings.Global.getUriFor(name),
                        false, motionObserver);
            }
            motionObserverRegistered = true;
        } catch (SecurityException ignored) {
            getContentResolver().unregisterContentObserver(motionObserver);
        }
    }

    private void stopObservingMotionPreference() {
        if (!motionObserverRegistered) return;
        getContentResolver().unregisterContentObserver(motionObserver);
        motionObserverRegistered = false;
    }

    private void startContactSelection(String id, JavaScriptReplyProxy reply) {
        // Only one request at a time: a pending request or an open permission dialog gets BUSY.
        if (request != null || permissionPrompt) { postError(reply, id, "BUSY",
                    "已有联系人读取正在进行，请稍后再试。"); return; }
        ContactRequest state = new ContactRequest(id, reply, generation);
        request = state;
        // The timeout fires after 180,000 ms (three minutes) but cancels only if this same request
        // is still current.
        state.timeout = () -> { if (request == state)
                cancelRead("TIMEOUT", "读取已超时，请重新选择联系人。", true); };
        main.postDelayed(state.timeout, 180_000L);
        consent = new AlertDialog.Builder(this).setTitle("读取手机通讯录")
                .setMessage("仅在你授权后读取姓名和电话号码，先在此设备上预览和勾选。只有点击“确认导入”后，选中的联系人会保存到当前账号。不会修改手机通讯录。")
                .setNegativeButton("取消", (d, w) -> cancelRead("REQUEST_CANCELLED", "已取消选择联系人。", true))
                .setPositiveButton("继续", (d, w) -> { consent = null;
                    // The request may have been cancelled while the dialog was open; a stale
                    // Continue does nothing.
                    if (request != state) return;
                    if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                            == PackageManager.PERMISSION_GRANTED) { readContacts(state); return; }
                    // The flag is set before the request, so the pause caused by the system dialog
                    // does not cancel this request.
                    permissionPrompt = true;
                    requestPermissions(new String[] { Manifest.permission.READ_CONTACTS },
                            CONTACT_PERMISSION); })
                .setOnCancelListener(d -> cancelRead("REQUEST_CANCELLED", "已取消选择联系人。", true))
                .create();
        consent.show();
    }

    private void readContacts(ContactRequest state) {
        if (!isCurrent(state)) return;
        // The read is started once; clearing the flag stops a later onResume from submitting it
        // again.
        state.permissionReady = false;
        state.task = worker.submit(() -> {
            try {
                JSONObject result = new ContactReader(getContentResolver())
                    .read(state.cancellation);
                result.put("id", state.id);
                // The reply is sent only if the request is still current on the main thread;
                // otherwise the result is dropped and the timeout stays with the cancel path.
                main.post(() -> { if (isCurrent(state)) { finishRequest(state); post(state.reply, result); } });
            } catch (SecurityException e) { failRead(state, "PERMISSION_DENIED", "通讯录权限未允许。你可以重新授权，或选择 vCard 通讯录文件。");
            } catch (OperationCanceledException ignored) { } catch (IllegalArgumentException e) {
                // The exception message becomes the error code. For example, "TOO_MANY_CONTACTS"
                // gets its own text, while any unknown message keeps its code and gets the
                // field-length text. A null message becomes CONTACTS_UNAVAILABLE.
                String error = e.getMessage() != null ? e.getMessage() : "CONTACTS_UNAVAILABLE";
                failRead(state, error, "TOO_MANY_CONTACTS".equals(error)
                        ? "手机通讯录超过 10,000 位，本次未读取部分结果。请分批导出 vCard 文件导入。"
                        : "TOO_MANY_PHONE_NUMBERS".equals(error)
                ? "电话号码数量过多，本次未读取部分结果。请分批使用 vCard 文件导入。"
                : "CONTACTS_TOO_LARGE".equals(error)
                ? "手机通讯录内容过大，本次未读取部分结果。请分批使用 vCard 文件导入。"
                : "联系人字段过长，本次未读取部分结果。请检查联系人或使用 vCard 文件导入。");
            } catch (Exception e) { failRead(state, "CONTACTS_UNAVAILABLE", "暂时无法读取手机通讯录，请重试或选择 vCard 文件。"); }
        });
    }

    private boolean isCurrent(ContactRequest state) {
        // Every condition must hold, so a cancel, pause, destroy, page change or signal cancel
        // each turns a late result into a no-op. Only call this on the main thread, since it reads
        // the WebView URL.
        return request == state && state.generation == generation && resumed && !destroyed
            && TrustedOrigin.isPrivateDocument(webView.getUrl()) && !state.cancellation.isCanceled();
    }

    private void failRead(ContactRequest state, String code, String message) {
        // Called from the worker, so the state check and reply are posted to the main thread.
        main.post(() -> { if (isCurrent(state)) { finishRequest(state);
                postError(state.reply, state.id, code, message); } });
    }

    private void finishRequest(ContactRequest state) {
        // Removes the timeout and clears request only if it still points at this state.
        main.removeCallbacks(state.timeout); if (request == state) request = null;
    }

    private void cancelRead(String code, String message, boolean notify) {
        // The generation is bumped even when no request exists. The consent listener is detached
        // before dismissing, so the dialog cannot call back into this method.
        generation++; ContactRequest state = request; request = null;
        if (consent != null) { consent.setOnCancelListener(null); consent.dismiss(); consent = null; }
        if (state == null) return;
        // The signal stops the reader cooperatively, and cancel(true) also interrupts the worker
        // thread.
        main.removeCallbacks(state.timeout); state.cancellation.cancel();
        if (state.task != null) state.task.cancel(true);
        // The page is told only when notify is set, the activity is alive and a private document
        // is still shown.
        if (notify && !destroyed && TrustedOrigin.isPrivateDocument(webView.getUrl())) {
            postError(state.reply, state.id, code, message);
        }
    }

    private void postError(JavaScriptReplyProxy r, String id, String code, String message) {
        // Error replies have the shape {"id":…,"error":{"code":…,"message":…}}.
        try { post(r, new JSONObject().put("id", id).put("error",
            new JSONObject().put("code", code).put("message", message))); } catch (JSONException ignored) { }
    }

    private void post(JavaScriptReplyProxy reply, JSONObject value) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        String text = value.toString();
        // Both the char count and the UTF-8 byte count must stay within the same limit. An
        // oversized reply is replaced by a short CONTACTS_TOO_LARGE error, which passes the check,
        // so this cannot recurse again.
        if (text.length() > 20971520
                || utf8Length(text) > 20971520L) { postError(reply,
                    value.optString("id"), "CONTACTS_TOO_LARGE",
                    "手机通讯录内容过大，本次未读取部分结果。请分批使用 vCard 文件导入。");
            return; }
        // A reply channel that is no longer usable throws IllegalStateException, which is dropped.
        try { reply.postMessage(text); } catch (IllegalStateException ignored) { }
    }

    /** Counts the UTF-8 bytes of the string without encoding it. */
    private static long utf8Length(String value) {
        // Example: "aé中😀" counts 1 + 2 + 3 + 4 = 10 bytes; the emoji is a surrogate pair counted
        // once as 4, and a lone surrogate counts as 3.
        long bytes = 0;
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);
            if (current <= 0x7F) bytes += 1;
            else if (current <= 0x7FF) bytes += 2;
            else if (Character.isHighSurrogate(current) && i + 1 < value.length()
                    && Character.isLowSurrogate(value.charAt(i + 1))) { bytes += 4; i++; }
            else bytes += 3;
        }
        return bytes;
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(code, perms, grants);
        if (code != CONTACT_PERMISSION) return;
        // Cleared first, so later pauses can cancel again; if the request was cancelled meanwhile,
        // nothing more happens.
        permissionPrompt = false;
        ContactRequest state = request; if (state == null) return;
        // An empty grants array, as when the dialog is interrupted, counts as a denial. A grant
        // while paused is deferred to onResume through permissionReady.
        if (grants.length != 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
            if (resumed) readContacts(state);
            else state.permissionReady = true;
        }
        else cancelRead("PERMISSION_DENIED", "通讯录权限未允许。可以再次授权，或选择 vCard 通讯录文件。", true);
    }

    private boolean navigate(String url, boolean mainFrame) {
        // Main-frame loads of app documents stay in the WebView, and any subframe navigation
        // elsewhere is blocked.
        if (mainFrame && TrustedOrigin.isAppDocument(url)) return false;
        if (!mainFrame) return true;
        // Any other main-frame URL cancels the read, then opens in a dialer or, for http, https
        // and mailto, a viewer; other schemes are dropped. It always returns true, so the WebView
        // never leaves the app page.
        cancelRead("NAVIGATION_CANCELLED", "已离开通讯录页面。", true);
        Intent dial = NativeActions.dial(url);
        if (dial != null) { launch(dial); return true; }
        Uri uri = Uri.parse(url); String scheme = uri.getScheme();
        if ("https".equals(scheme) || "http".equals(scheme) || "mailto".equals(scheme))
            launch(new Intent(Intent.ACTION_VIEW, uri));
        return true;
    }

    private void launch(Intent intent) {
        try { startActivity(intent); } catch (ActivityNotFoundException e) {
            toast("设备上没有可打开此链接的应用。"); }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The callback is cleared before it is invoked, so it is answered once. Only a content URI
        // returned while a private document is shown is passed on; anything else yields null.
        if (requestCode != VCARD_DOCUMENT || fileCallback == null) return;
        ValueCallback<Uri[]> callback = fileCallback; fileCallback = null;
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        callback.onReceiveValue(uri != null && "content".equals(uri.getScheme())
                && TrustedOrigin.isPrivateDocument(webView.getUrl()) ? new Uri[] { uri } : null);
    }

    private void cancelFile() {
        if (fileCallback != null) { fileCallback.onReceiveValue(null); fileCallback = null; }
    }

    private void showPageError(String message) {
        // mainFrameError keeps the progress bar hidden until the next onPageStarted resets it.
        mainFrameError = true; progress.setVisibility(View.GONE);
        errorText.setText(message); errorPanel.setVisibility(View.VISIBLE);
    }

    private static Map<String, String> headers(String... keyValues) {
        // Takes alternating key and value arguments, so it needs an even count; LinkedHashMap
        // keeps the header order, and a repeated key overwrites the earlier value.
        Map<String, String> values = new LinkedHashMap<>();
        for (int index = 0; index < keyValues.length; index += 2) {
            values.put(keyValues[index], keyValues[index + 1]);
        }
        return values;
    }

    private static WebResourceResponse blocked(int status, String reason) {
        // The plain-text body is the reason itself, matching the status reason phrase.
        return new WebResourceResponse("text/plain", "UTF-8", status, reason,
                headers("Cache-Control", "no-store"),
                new ByteArrayInputStream(reason.getBytes(StandardCharsets.UTF_8)));
    }
    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }
    /**
     * Example: 3 dp at density 2.75 gives 8.25, which rounds to 8 pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override protected void onResume() {
        // resumed is set before anything else because readContacts goes through isCurrent, which
        // requires it; a grant received while paused starts its read here.
        super.onResume(); resumed = true; if (webView != null) webView.onResume();
        observeMotionPreference(); refreshMotionPreference(); refreshInstalledAppInfo();
        if (request != null && request.permissionReady) readContacts(request);
    }

    @Override protected void onPause() {
        // Backgrounding cancels the read unless the pause comes from the permission dialog.
        if (!permissionPrompt)
            cancelRead("APP_BACKGROUND", "应用已切到后台，请重新选择联系人。", true);
        resumed = false; stopObservingMotionPreference();
        CookieManager.getInstance().flush();
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override protected void onStop() {
        // Repeats the check, so a stop that follows a skipped pause still cancels once the prompt
        // has ended.
        if (!permissionPrompt)
            cancelRead("APP_BACKGROUND", "应用已离开前台，请重新选择联系人。", true);
        super.onStop();
    }

    @Override protected void onDestroy() {
        // destroyed is set first so every queued callback fails its checks. The scripts are
        // removed, the read is cancelled silently, the worker is interrupted and queued
        // main-thread posts are dropped before the WebView is destroyed.
        destroyed = true; stopObservingMotionPreference();
        if (motionStartScript != null) {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                motionStartScript.remove();
            }
            motionStartScript = null;
        }
        if (appInfoStartScript != null) {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                appInfoStartScript.remove();
            }
            appInfoStartScript = null;
        }
        cancelRead("REQUEST_CANCELLED", "应用已关闭。", false); cancelFile();
        worker.shutdownNow(); main.removeCallbacksAndMessages(null);
        if (webView != null) { webView.stopLoading(); webView.destroy(); webView = null; }
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        if (webView == null) { super.onBackPressed(); return; }
        // An open consent dialog is treated like pressing Cancel.
        if (consent != null) {
            cancelRead("REQUEST_CANCELLED", "已取消选择联系人。", true);
            return;
        }
        // The page's own back handler gets the first chance; otherwise the topmost open dialog is
        // closed unless its cancel event is prevented. The script returns true when it handled the
        // press.
        String script = "(function(){if(window.MinovikAndroidNavigation&&"
                + "window.MinovikAndroidNavigation.handleBack&&"
                + "window.MinovikAndroidNavigation.handleBack()===true)return true;"
                + "var d=Array.from(document.querySelectorAll('dialog[open]')).pop();"
                + "if(d){if(d.dispatchEvent(new Event('cancel',{cancelable:true})))"
                + "d.close();return true;}return false;})()";
        webView.evaluateJavascript(script, value -> {
            // The JSON result of a handled press is the string "true".
            if ("true".equals(value) || destroyed) return;
            if (webView.canGoBack()) { webView.goBack(); return; }
            long now = SystemClock.elapsedRealtime();
            // Exit needs two presses within 2000 ms. For example, presses at 10000 and 11500 ms
            // finish the activity, while a second press at 12500 ms only shows the toast again.
            if (lastBack > 0 && now - lastBack < 2000) { finish(); return; }
            lastBack = now; toast("再按一次返回键退出");
        });
    }
}
