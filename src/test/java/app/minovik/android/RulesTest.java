package app.minovik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.provider.ContactsContract;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Origin and asset rules, the contact caps and reader, app info and motion. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final String HOME = TrustedOrigin.HOME;

    @Test
    public void trustedOriginAcceptsOnlyTheExactHttpsOrigin() {
        assertTrue(TrustedOrigin.isTrusted("https://203.0.113.10:443/x"));
        assertFalse(TrustedOrigin.isTrusted("http://203.0.113.10/"));
        assertFalse(TrustedOrigin.isTrusted("https://203.0.113.10:8443/"));
        assertFalse(TrustedOrigin.isTrusted("https://user@203.0.113.10/"));
        assertFalse(TrustedOrigin.isTrusted("https://203.0.113.100/"));
        assertFalse(TrustedOrigin.isTrusted("https://203.0.113.10/a b"));
    }

    @Test
    public void documentsPathsAndAssetsFollowTheRawPath() {
        assertEquals("/", TrustedOrigin.path("https://203.0.113.10?q=1"));
        assertEquals("index.html", TrustedOrigin.asset(HOME + "index.html?x#y"));
        assertNull(TrustedOrigin.asset(HOME + "app%2Ejs"));
        assertNull(TrustedOrigin.asset("https://example.com/app.js"));
        assertTrue(TrustedOrigin.isAppDocument(HOME + "share.html"));
        assertFalse(TrustedOrigin.isPrivateDocument(HOME + "share.html"));
        assertTrue(TrustedOrigin.isPrivateDocument(HOME + "index.html"));
        assertFalse(TrustedOrigin.isAppDocument(HOME + "app.js"));
    }

    @Test
    public void requestIdsAndNetworkUseAreBounded() {
        assertTrue(TrustedOrigin.isRequestId("a".repeat(80)));
        assertFalse(TrustedOrigin.isRequestId("a".repeat(81)));
        assertFalse(TrustedOrigin.isRequestId(""));
        assertFalse(TrustedOrigin.isRequestId("a.b"));
        assertTrue(TrustedOrigin.canUseNetwork(HOME + "api/x", false));
        assertFalse(TrustedOrigin.canUseNetwork(HOME + "api/x", true));
        assertFalse(TrustedOrigin.canUseNetwork(HOME + "apix", false));
    }

    @Test
    public void accumulatorSkipsDuplicatesAndTrims() {
        var accumulator = new ContactAccumulator();
        accumulator.addContact("1", " 张三 ");
        accumulator.addContact("1", "李四");
        accumulator.addContact(null, "x");
        accumulator.addPhone("1", " 138 ");
        accumulator.addPhone("1", "138");
        accumulator.addPhone("1", " ");
        accumulator.addPhone("2", "139");
        assertEquals(1, accumulator.contacts().size());
        assertEquals("张三", accumulator.contacts().get(0).name);
        assertEquals("[138]", accumulator.contacts().get(0).phones.toString());
    }

    private static void assertCap(String code, Runnable fill) {
        assertEquals(code, assertThrows(IllegalArgumentException.class, fill::run).getMessage());
    }

    @Test
    public void accumulatorThrowsAtEachCap() {
        assertCap("TOO_MANY_CONTACTS", () -> {
            var accumulator = new ContactAccumulator();
            for (int i = 0; i <= ContactAccumulator.MAX_CONTACTS; i++) accumulator.addContact("" + i, "");
        });
        assertCap("TOO_MANY_PHONE_NUMBERS", () -> {
            var accumulator = new ContactAccumulator();
            accumulator.addContact("1", "a");
            for (int i = 0; i <= ContactAccumulator.MAX_PHONE_VALUES; i++) accumulator.addPhone("1", "" + i);
        });
        assertCap("CONTACT_FIELD_TOO_LONG",
                () -> new ContactAccumulator().addContact("1", " " + "a".repeat(4095) + " "));
        assertCap("CONTACTS_TOO_LARGE", () -> {
            var accumulator = new ContactAccumulator();
            // Each name is 4096 chars of 3 UTF-8 bytes: 342 of them pass 4 MiB.
            for (int i = 0; i < 342; i++) accumulator.addContact("" + i, "张".repeat(4096));
        });
        var accumulator = new ContactAccumulator();
        for (int i = 0; i < 341; i++) accumulator.addContact("" + i, "张".repeat(4096));
    }

    private static MatrixCursor rows(String[] columns, Object[]... rows) {
        var cursor = new MatrixCursor(columns);
        for (Object[] row : rows) cursor.addRow(row);
        return cursor;
    }

    @Test
    public void readerDropsUnknownPhonesAndWarnsOfContactsWithout() throws Exception {
        JSONObject result = new ContactReader((uri, projection, selection, args, order, signal) ->
                uri.equals(ContactsContract.Contacts.CONTENT_URI)
                        ? rows(projection, new Object[] {1, "张三"}, new Object[] {2, null})
                        : rows(projection, new Object[] {1, "138"}, new Object[] {9, "139"}))
                .read(new CancellationSignal());
        assertEquals("[{\"name\":[\"张三\"],\"tel\":[\"138\"]},{\"name\":[],\"tel\":[]}]",
                result.getJSONArray("contacts").toString());
        assertEquals("[\"1 位联系人没有电话号码，请在预览中核对。\"]", result.getJSONArray("warnings").toString());
    }

    @Test
    public void readerFailsOnNullCursorsAndCancellation() {
        var unavailable = assertThrows(IllegalStateException.class, () -> new ContactReader(
                (uri, projection, selection, args, order, signal) -> null).read(new CancellationSignal()));
        assertEquals("CONTACTS_UNAVAILABLE", unavailable.getMessage());
        var cancelled = new CancellationSignal();
        cancelled.cancel();
        assertThrows(OperationCanceledException.class, () -> new ContactReader(
                (uri, projection, selection, args, order, signal) -> rows(projection, new Object[] {1, "a"}))
                .read(cancelled));
    }

    @Test
    public void appInfoBoundsAndEscaping() {
        assertNull(InstalledAppInfo.of(" ", 1));
        assertNull(InstalledAppInfo.of("a".repeat(101), 1));
        assertNull(InstalledAppInfo.of("1.0", 0));
        assertNull(InstalledAppInfo.of("1.0", 9_007_199_254_740_992L));
        String script = InstalledAppInfo.of("1\"\\</\u2028\n", 9_007_199_254_740_991L).script();
        assertTrue(script.contains("versionName:\"1\\\"\\\\\\u003c/\\u2028\\u000a\","
                + "versionCode:9007199254740991}"));
    }

    @Test
    public void anyZeroScaleReducesMotion() {
        assertFalse(MotionPreference.reduce(1f, 1f, 1f));
        assertTrue(MotionPreference.reduce(1f, 0f, 1f));
        assertTrue(MotionPreference.reduce(1f, 1f, -1f));
    }
}
