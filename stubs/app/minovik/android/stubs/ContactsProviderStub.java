/*
 * Stand-in for Android's Contacts Provider, which Robolectric lacks: it keeps the rows inserted into
 * ContactsContract.Contacts and CommonDataKinds.Phone and answers queries with the asked projection,
 * in the asked "column ASC" order or in insertion order.
 */
package app.minovik.android.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ContactsProviderStub extends ContentProvider {
    private final List<ContentValues> contacts = new ArrayList<>();
    private final List<ContentValues> phones = new ArrayList<>();

    @Override public boolean onCreate() {
        return true;
    }

    private List<ContentValues> table(Uri uri) {
        if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) return contacts;
        if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) return phones;
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        List<ContentValues> rows = table(uri);
        ContentValues row = new ContentValues(values);
        long id = rows.size() + 1;
        row.put(BaseColumns._ID, id);
        rows.add(row);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Selection and selectionArgs are ignored, so every row comes back, while the real Contacts
     * Provider filters rows by them.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        List<ContentValues> rows = new ArrayList<>(table(uri));
        if (sortOrder != null) {
            String column = sortOrder.replaceFirst("(?i)\\s+ASC$", "");
            rows.sort(Comparator.comparing(row -> row.getAsString(column),
                    Comparator.nullsFirst(Comparator.naturalOrder())));
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    /**
     * Returns null for every URI, where the real provider returns the MIME type of its contacts
     * and phone URIs.
     */
    @Override public String getType(Uri uri) {
        return null;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
