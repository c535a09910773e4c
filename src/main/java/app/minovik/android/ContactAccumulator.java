/*
 * Collects contacts keyed by id, each holding an insertion-ordered set of trimmed, de-duplicated
 * phone numbers. It caps the contact count, the total phone count, the field length and the total
 * UTF-8 size of the stored names and numbers. Breaking a cap throws IllegalArgumentException with
 * a code message, while ignored input returns silently. Phones attach only to ids already added,
 * so contacts must be added first.
 */
package app.minovik.android;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

final class ContactAccumulator {
    static final int MAX_CONTACTS = 10_000;
    static final int MAX_PHONE_VALUES = 100_000;
    static final int MAX_FIELD_CHARS = 4_096;
    static final long MAX_UTF8_BYTES = 4L * 1024L * 1024L;

    static final class Contact {
        final String name;
        final LinkedHashSet<String> phones = new LinkedHashSet<>();

        Contact(String name) {
            this.name = name;
        }
    }

    final Map<String, Contact> byId = new LinkedHashMap<>();
    private int phoneCount;
    private long utf8Bytes;

    void addContact(String id, String displayName) {
        // Null and repeated ids are dropped before the cap check, so a duplicate never throws,
        // even at the limit.
        if (id == null || byId.containsKey(id)) return;
        if (byId.size() >= MAX_CONTACTS) throw new IllegalArgumentException("TOO_MANY_CONTACTS");
        // Length is checked on the untrimmed value. Ids are neither length-checked nor counted
        // toward the byte budget.
        checkField(displayName);
        var name = displayName == null ? "" : displayName.trim();
        reserveBytes(name);
        byId.put(id, new Contact(name));
    }

    void addPhone(String contactId, String value) {
        var contact = byId.get(contactId);
        if (contact == null || value == null || value.trim().isEmpty()) return;
        checkField(value);
        var phone = value.trim();
        // Duplicates within one contact are skipped before the cap and byte checks, so they cost
        // nothing.
        if (contact.phones.contains(phone)) return;
        if (phoneCount >= MAX_PHONE_VALUES) throw new IllegalArgumentException("TOO_MANY_PHONE_NUMBERS");
        reserveBytes(phone);
        contact.phones.add(phone);
        phoneCount++;
    }

    List<Contact> contacts() {
        return new ArrayList<>(byId.values());
    }

    private static void checkField(String value) {
        if (value != null && value.length() > MAX_FIELD_CHARS) {
            throw new IllegalArgumentException("CONTACT_FIELD_TOO_LONG");
        }
    }

    private void reserveBytes(String value) {
        // Example: a two-character CJK name costs 6 bytes. The total is checked before it is
        // stored, so a rejected value leaves the budget unchanged.
        long next = utf8Bytes + value.getBytes(StandardCharsets.UTF_8).length;
        if (next > MAX_UTF8_BYTES) throw new IllegalArgumentException("CONTACTS_TOO_LARGE");
        utf8Bytes = next;
    }
}
