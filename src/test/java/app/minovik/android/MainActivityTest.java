/*
 * Drives MainActivity end to end under Robolectric: each test launches it, plays the page by
 * posting JSON messages from the page origin through ShadowWebViewCompat, and then checks the
 * replies, the consent dialog, started intents, toasts and the WebView shadow. Replies build up in
 * arrival order for each WebView, so errorCode(i) picks them by that order. A read that finishes
 * on a worker thread reaches the replies only after the main looper is idled, and awaitReply polls
 * for that.
 */
package app.minovik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.minovik.android.stubs.ShadowWebViewCompat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String HOME = TrustedOrigin.HOME;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Replaced on every relaunch, so the helpers always act on the newest activity's WebView.
     */
    private WebView view;

    @Before
    public void launch() {
        launch(new Intent());
    }

    private void launch(Intent intent) {
        controller = AppHost.launch(intent);
        activity = controller.get();
        view = AppHost.webView(activity);
    }

    private View child(int index) {
        // Siblings of the WebView by index: the tests treat 1 as the progress indicator and 2 as
        // the load error panel.
        return ((ViewGroup) view.getParent()).getChildAt(index);
    }

    private WebViewClient client() {
        return shadowOf(view).getWebViewClient();
    }

    private void idle() {
        // Runs the work queued on the main thread, such as dialog follow-ups and results posted by
        // the worker.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String id, String action) {
        // Posts as the main frame of TrustedOrigin.ORIGIN to the listener name the activity
        // registers; id and action are pasted into the JSON unescaped, so they must not contain
        // quotes.
        ShadowWebViewCompat.postMessage(view, "MinovikAndroidContacts", TrustedOrigin.ORIGIN, true,
                "{\"id\":\"" + id + "\",\"action\":\"" + action + "\"}");
    }

    private List<String> replies() {
        return ShadowWebViewCompat.replies(view);
    }

    private String errorCode(int index) throws Exception {
        // Reads error.code of the reply at that arrival index, and throws if that reply has no
        // error object.
        return new JSONObject(replies().get(index)).getJSONObject("error").getString("code");
    }

    /** Waits for the worker's reply to reach the main thread. */
    private JSONObject awaitReply() throws Exception {
        // Polls up to 500 times at 10 ms each, about five seconds, and idles the looper each time
        // so a posted reply is delivered; if none comes, get(0) throws.
        for (int i = 0; i < 500 && replies().isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        return new JSONObject(replies().get(0));
    }

    private void addContact(String name, String sortKey, String... numbers) {
        var resolver = activity.getContentResolver();
        var values = new ContentValues();
        values.put(Contacts.DISPLAY_NAME, name);
        values.put(Contacts.SORT_KEY_PRIMARY, sortKey);
        // The id is taken from the returned row URI and links the phone rows below to this
        // contact.
        long id = ContentUris.parseId(resolver.insert(Contacts.CONTENT_URI, values));
        for (String number : numbers) {
            var phone = new ContentValues();
            phone.put(Phone.CONTACT_ID, id);
            phone.put(Phone.NUMBER, number);
            resolver.insert(Phone.CONTENT_URI, phone);
        }
    }

    private AlertDialog consent() {
        // The newest dialog Robolectric has seen; the helpers take it to be the consent prompt
        // that selectContacts opens.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void clickContinue() {
        // Idling after the click lets the follow-up work run, which is the permission request in
        // the import test.
        consent().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void answerPermission(int result) {
        // Answers with the request code and permissions the activity asked for, as the system
        // would.
        var asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {result});
    }

    private void grantAndSelect(String id) {
        // With the permission already granted, continuing the consent starts the read without any
        // permission answer.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        send(id, "selectContacts");
        clickContinue();
    }

    @Test
    public void startServesHomeFromAssetsAndHidesProgress() throws Exception {
        // Launch loads HOME, and the intercepting client serves that page from the bundled
        // index.html asset with the checked headers.
        assertEquals(HOME, shadowOf(view).getLastLoadedUrl());
        WebResourceResponse home = AppHost.fetch(view, HOME, "GET", true);
        assertEquals(200, home.getStatusCode());
        assertEquals("text/html", home.getMimeType());
        assertEquals("nosniff", home.getResponseHeaders().get("X-Content-Type-Options"));
        assertTrue(home.getResponseHeaders().get("Content-Security-Policy").contains("object-src 'none'"));
        assertArrayEquals(activity.getAssets().open("web/index.html").readAllBytes(),
                home.getData().readAllBytes());
        // Child 1 is shown while a page loads and hidden once it finishes.
        client().onPageStarted(view, HOME, null);
        assertEquals(View.VISIBLE, child(1).getVisibility());
        client().onPageFinished(view, HOME);
        assertEquals(View.GONE, child(1).getVisibility());
    }

    @Test
    public void assetGateServesListedGetsAndBlocksTheRest() {
        // Only listed asset names are served: the script comes back with its MIME type, app.css
        // gives 500 and an unlisted name gives 403.
        assertEquals("application/javascript",
                AppHost.fetch(view, HOME + "android-contacts.js", "GET", false).getMimeType());
        assertEquals(500, AppHost.fetch(view, HOME + "app.css", "GET", false).getStatusCode());
        assertEquals(403, AppHost.fetch(view, HOME + "secret.js", "GET", false).getStatusCode());
        // A POST and a main-frame load of an api path are both refused with 403.
        assertEquals(403, AppHost.fetch(view, HOME, "POST", true).getStatusCode());
        assertEquals(403, AppHost.fetch(view, HOME + "api/me", "GET", true).getStatusCode());
        // A subresource request to an api path gets null, which leaves it to WebView's own network
        // load.
        assertNull(AppHost.fetch(view, HOME + "api/me", "GET", false));
        // The test extra is ignored unless the build is debuggable.
        launch(new Intent().putExtra(MainActivity.TEST_OFFLINE_EXTRA, true));
        assertNull(AppHost.fetch(view, HOME + "api/me", "GET", false));
        // With FLAG_DEBUGGABLE set, the next launch honours the extra, and api requests then get
        // 503 instead of null.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        launch(new Intent().putExtra(MainActivity.TEST_OFFLINE_EXTRA, true));
        assertEquals(503, AppHost.fetch(view, HOME + "api/me", "GET", false).getStatusCode());
    }

    @Test
    public void importsPhoneContactsAfterConsentAndPermission() throws Exception {
        // The repeated number checks that duplicates collapse to one entry; the second contact has
        // no number, which triggers the warning.
        addContact("张三", "zhang", "138 0000 0000", "138 0000 0000", "010-1");
        addContact("Li", "li");
        // The expected order follows the sort key, so li comes before zhang whatever order they
        // were inserted in.
        send("r1", "selectContacts");
        assertTrue(consent().isShowing());
        clickContinue();
        assertEquals(Manifest.permission.READ_CONTACTS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        JSONObject reply = awaitReply();
        assertEquals("r1", reply.getString("id"));
        assertEquals("android", reply.getString("source"));
        assertEquals("[{\"name\":[\"Li\"],\"tel\":[]},"
                + "{\"name\":[\"张三\"],\"tel\":[\"138 0000 0000\",\"010-1\"]}]",
                reply.getJSONArray("contacts").toString());
        // One contact has no numbers, so the warning carries the count 1.
        assertEquals("1 位联系人没有电话号码，请在预览中核对。", reply.getJSONArray("warnings").getString(0));
    }

    @Test
    public void cancelAndSessionChangeEndTheReadAndAreAcknowledged() throws Exception {
        send("r1", "selectContacts");
        // A cancel ends the waiting read: the dialog closes, r1 gets REQUEST_CANCELLED, and the
        // cancel itself is acknowledged, which makes two replies.
        send("c1", "cancel");
        assertFalse(consent().isShowing());
        assertEquals("REQUEST_CANCELLED", errorCode(0));
        assertEquals("{\"id\":\"c1\",\"cancelled\":true}", replies().get(1));
        List<Uri[]> picked = new ArrayList<>();
        // Opens a file chooser so that sessionChanged has one to end; its callback must then get
        // exactly one null.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, picked::add, null);
        send("s1", "sessionChanged");
        assertEquals("{\"id\":\"s1\",\"cancelled\":true}", replies().get(2));
        assertEquals(1, picked.size());
        assertNull(picked.get(0));
    }

    @Test
    public void refusesBusyUnsupportedAndDeniedReads() throws Exception {
        send("r1", "selectContacts");
        // The second select is refused as BUSY at once, so it arrives at index 0 and the
        // unsupported action at 1; r1 answers only after the denial, at index 2.
        send("r2", "selectContacts");
        send("r3", "deleteContacts");
        assertEquals("BUSY", errorCode(0));
        assertEquals("UNSUPPORTED_ACTION", errorCode(1));
        clickContinue();
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals("PERMISSION_DENIED", errorCode(2));
    }

    @Test
    public void dialogCancelBackKeyAndTimeoutCancelTheRead() throws Exception {
        send("r1", "selectContacts");
        // Three ways of ending a read, one after another: cancelling the dialog, the back key, and
        // three minutes of idle time, which expects a time limit under three minutes.
        consent().cancel();
        idle();
        // r2 is sent only after r1 has ended, or it would be refused as BUSY.
        send("r2", "selectContacts");
        activity.onBackPressed();
        send("r3", "selectContacts");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals("REQUEST_CANCELLED", errorCode(0));
        assertEquals("REQUEST_CANCELLED", errorCode(1));
        assertEquals("TIMEOUT", errorCode(2));
        // Exactly three replies, so no ended read answers twice.
        assertEquals(3, replies().size());
    }

    @Test
    public void capsAndPausingFailTheRead() throws Exception {
        // A name of 4097 chars, one past the 4096-char field limit.
        addContact("x".repeat(4097), "x");
        grantAndSelect("r1");
        assertEquals("CONTACT_FIELD_TOO_LONG", awaitReply().getJSONObject("error").getString("code"));
        send("r2", "selectContacts");
        // Pausing while r2 waits for consent fails it with APP_BACKGROUND, the second reply after
        // r1's error.
        controller.pause();
        assertEquals("APP_BACKGROUND", errorCode(1));
    }

    @Test
    public void ignoresBadIdsOtherOriginsSubFramesAndPublicDocuments() {
        // None of these may earn a reply: an id with a space and '!', an origin outside the
        // registered rules, a sub frame, and a message sent while share.html, not a private
        // document, is loaded.
        send("bad id!", "cancel");
        ShadowWebViewCompat.postMessage(view, "MinovikAndroidContacts", "https://example.com", true,
                "{\"id\":\"a\",\"action\":\"cancel\"}");
        ShadowWebViewCompat.postMessage(view, "MinovikAndroidContacts", TrustedOrigin.ORIGIN, false,
                "{\"id\":\"b\",\"action\":\"cancel\"}");
        view.loadUrl(HOME + "share.html");
        send("c", "cancel");
        assertTrue(replies().isEmpty());
    }

    @Test
    public void dropsAReadResultThatArrivesAfterACancel() throws Exception {
        addContact("Li", "li", "139");
        grantAndSelect("r1");
        // The worker has posted its result; the cancel comes before the main thread runs it.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        send("c1", "cancel");
        idle();
        // Only r1's cancel error and c1's acknowledgement arrive; the late result is dropped, not
        // sent as a third reply.
        assertEquals(2, replies().size());
        assertEquals("REQUEST_CANCELLED", errorCode(0));
    }

    @Test
    public void vCardPickPassesOnlyContentUris() {
        // Each chooser callback gets one value: the URI array for the content URI, and null for
        // the file: URI.
        List<Uri[]> picked = new ArrayList<>();
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, picked::add, null);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Uri vcard = Uri.parse("content://docs/contacts.vcf");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(vcard));
        // The second result is delivered with the same pick intent, which matches it to the
        // request that was started earlier.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, picked::add, null);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/contacts.vcf")));
        assertArrayEquals(new Uri[] {vcard}, picked.get(0));
        assertNull(picked.get(1));
    }

    @Test
    public void linksGoToTheDialerOtherAppsOrStay() {
        // tel: links are handled (true) by starting the dialer intent built by NativeActions.dial.
        assertTrue(client().shouldOverrideUrlLoading(view, AppHost.request("tel:10086", "GET", true)));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        client().shouldOverrideUrlLoading(view, AppHost.request("mailto:a@b.c", "GET", true));
        // Other schemes such as mailto are handed on as ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // A page on the home origin stays in the WebView (false).
        assertFalse(client().shouldOverrideUrlLoading(view,
                AppHost.request(HOME + "share.html", "GET", true)));
        assertTrue(client().shouldOverrideUrlLoading(view,
                AppHost.request("https://example.com/", "GET", false)));
        assertTrue(client().shouldOverrideUrlLoading(view,
                AppHost.request("intent://x", "GET", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // checkActivities makes starting an intent that no app handles fail, so the main-frame
        // https link shows the no-app toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        client().shouldOverrideUrlLoading(view, AppHost.request("https://example.com/", "GET", true));
        assertEquals("设备上没有可打开此链接的应用。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reducedMotionFollowsAnimationScales() {
        // With animation scales still at their default, only the script for normal motion is
        // registered.
        assertTrue(ShadowWebViewCompat.startScripts(view).contains(MotionPreference.script(false)));
        var resolver = activity.getContentResolver();
        // A scale of 0 is picked up while the app runs: the old script is swapped for the reduced
        // one, which also runs at once on the current page.
        Settings.Global.putFloat(resolver, Settings.Global.TRANSITION_ANIMATION_SCALE, 0f);
        idle();
        List<String> scripts = ShadowWebViewCompat.startScripts(view);
        assertTrue(scripts.contains(MotionPreference.script(true)));
        assertFalse(scripts.contains(MotionPreference.script(false)));
        assertEquals(MotionPreference.script(true), shadowOf(view).getLastEvaluatedJavascript());
    }

    @Test
    public void appVersionReachesPrivateDocuments() {
        // The test expects the installed app info to be version 1.0, code 1.
        String script = InstalledAppInfo.of("1.0", 1).script();
        assertTrue(ShadowWebViewCompat.startScripts(view).contains(script));
        // The same script is also evaluated when the home page finishes loading.
        client().onPageFinished(view, HOME);
        assertEquals(script, shadowOf(view).getLastEvaluatedJavascript());
    }

    private void pressBack(String pageAnswer) {
        // Back first evaluates script in the page; the page's answer is passed to that callback by
        // hand.
        activity.onBackPressed();
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    @Test
    public void backKeyAsksThePageThenHistoryThenConfirmsExit() {
        // A true answer means the page handled back, so nothing else happens.
        pressBack("true");
        shadowOf(view).setCanGoBack(true);
        // With a false answer and history available, the WebView goes back once.
        pressBack("false");
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        shadowOf(view).setCanGoBack(false);
        // With no history, the first press only shows the toast and the second one finishes the
        // activity.
        pressBack("false");
        assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBack("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadErrorsShowThePanelAndSslErrorsAreRefused() {
        // An HTTP error on the main-frame home document shows panel 2 with its message in the
        // first child.
        client().onReceivedHttpError(view, AppHost.request(HOME, "GET", true),
                new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null));
        assertEquals(View.VISIBLE, child(2).getVisibility());
        assertEquals("页面资源不可用，请重新加载。",
                ((TextView) ((ViewGroup) child(2)).getChildAt(0)).getText().toString());
        view.loadUrl(HOME + "share.html");
        ((ViewGroup) child(2)).getChildAt(1).performClick();
        assertEquals(HOME, shadowOf(view).getLastLoadedUrl());
        SslErrorHandler handler = ReflectionHelpers.callConstructor(SslErrorHandler.class);
        // The SSL error must be answered by cancelling the handler.
        client().onReceivedSslError(view, handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, HOME));
        assertTrue(shadowOf(handler).wasCancelCalled());
    }
}
