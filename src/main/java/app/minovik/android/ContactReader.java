/*
 * Reads the device address book through two queries: first the contacts sorted by their primary
 * sort key, then every phone row. Each row goes into a ContactAccumulator, which applies limits
 * and de-duplication. The contact pass must come first, because phone rows whose contact id was
 * not seen are dropped. The collected contacts become a JSON object with contacts, warnings and
 * source fields, and cancellation is checked on every row and every output contact.
 */
package app.minovik.android;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.provider.ContactsContract;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ContactReader {
    /**
     * Mirrors ContentResolver.query, so another query source can be supplied in place of a
     * resolver.
     */
    interface QuerySource {
        Cursor query(Uri uri, String[] projection, String selection,
                     String[] args, String sortOrder, CancellationSignal signal);
    }

    private final QuerySource source;

    ContactReader(ContentResolver resolver) {
        this(Objects.requireNonNull(resolver)::query);
    }

    ContactReader(QuerySource source) {
        this.source = source;
    }

    JSONObject read(CancellationSignal signal) throws JSONException {
        var accumulator = new ContactAccumulator();
        try (Cursor contacts = source.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null,
                ContactsContract.Contacts.SORT_KEY_PRIMARY + " ASC", signal)) {
            // A null cursor means the provider could not answer, and it is reported as an error
            // rather than as an empty list.
            if (contacts == null) throw new IllegalStateException("CONTACTS_UNAVAILABLE");
            while (contacts.moveToNext()) {
                checkCancelled(signal);
                // Column indices follow the projection order: 0 is the id and 1 is the display
                // name. Limit errors from the accumulator propagate out of read.
                accumulator.addContact(contacts.getString(0), contacts.getString(1));
            }
        }
        try (Cursor phones = source.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null, signal)) {
            if (phones == null) throw new IllegalStateException("CONTACTS_UNAVAILABLE");
            while (phones.moveToNext()) {
                checkCancelled(signal);
                accumulator.addPhone(phones.getString(0), phones.getString(1));
            }
        }

        var output = new JSONArray();
        int missingPhones = 0;
        for (var contact : accumulator.contacts()) {
            checkCancelled(signal);
            var names = new JSONArray();
            // A blank name yields an empty names array rather than an empty-string entry.
            if (!contact.name.isEmpty()) names.put(contact.name);
            var phones = new JSONArray();
            for (var phone : contact.phones) phones.put(phone);
            if (phones.length() == 0) missingPhones++;
            output.put(new JSONObject().put("name", names).put("tel", phones));
        }
        var warnings = new JSONArray();
        if (missingPhones > 0) {
            // Example: if 2 of 5 contacts have no numbers, one warning is added whose text starts
            // with the count 2.
            warnings.put(missingPhones + " 位联系人没有电话号码，请在预览中核对。");
        }
        return new JSONObject()
                .put("contacts", output)
                .put("warnings", warnings)
                .put("source", "android");
    }

    /**
     * Throws OperationCanceledException if the thread is interrupted or if the signal is
     * cancelled. The interrupt flag is not cleared, and signal must be non-null.
     */
    private static void checkCancelled(CancellationSignal signal) {
        if (Thread.currentThread().isInterrupted()) throw new OperationCanceledException();
        signal.throwIfCanceled();
    }
}
