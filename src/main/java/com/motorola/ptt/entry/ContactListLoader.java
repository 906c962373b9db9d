/*
 * Reads every phone number row of the device contacts and keeps those whose address type equals
 * getAddressType(). Each kept row becomes a ContactEntry, marked new when its contact id is in the
 * new contacts table. The list is sorted by display name ignoring case, and the loader reloads
 * when contacts or the new contacts table change.
 */
package com.motorola.ptt.entry;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.motorola.ptt.contacts.discovery.NewContactDAO;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.util.AddressType;
import com.motorola.ptt.util.PttUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The device contacts whose numbers are private PTT addresses, by name; new ones are marked. */
public class ContactListLoader extends GenericEntryLoader<List<Entry>> {

    private static final String[] PROJECTION = new String[] {
            Phone.CONTACT_ID, Phone.LOOKUP_KEY, Phone.DISPLAY_NAME, Phone.NUMBER};

    public ContactListLoader(Context context) {
        super(context);
    }

    /**
     * TalkgroupListLoader overrides this; the query and the sorting stay the same.
     */
    protected AddressType getAddressType() {
        return AddressType.Private;
    }

    @Override
    protected Uri getObservedUri() {
        return ContactsContract.AUTHORITY_URI;
    }

    @Override
    public List<Entry> loadInBackground() {
        Set<Long> newContacts = new HashSet<>(new NewContactDAO().getAllNewContacts(getContext()));
        List<Entry> entries = new ArrayList<>();
        try (Cursor cursor = getContext().getContentResolver().query(Phone.CONTENT_URI, PROJECTION,
                null, null, null)) {
            // The query returns one row per number, so a contact with two matching numbers gives
            // two entries with the same contact id.
            while (cursor != null && cursor.moveToNext()) {
                String address = cursor.getString(3);
                if (PttUtils.getAddressType(address) == getAddressType()) {
                    long id = cursor.getLong(0);
                    // The type is checked on the raw number, and only the kept address is trimmed.
                    entries.add(new ContactEntry(id, cursor.getString(1), cursor.getString(2),
                            address.trim(), newContacts.contains(id)));
                }
            }
        }
        // Registered after reading, so marking or clearing a new contact reloads the list as well.
        observe(NdmContract.NEW_CONTACTS_URI);
        Collections.sort(entries, (a, b) -> a.getDisplayName().compareToIgnoreCase(b.getDisplayName()));
        return entries;
    }
}
