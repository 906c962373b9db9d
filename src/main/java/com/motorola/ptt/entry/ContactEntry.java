/*
 * Extends Entry with the device contact's id, lookup key and new flag, so list rows can show the
 * contact's picture and a new mark.
 */
package com.motorola.ptt.entry;

import android.net.Uri;
import android.provider.ContactsContract;

/** A device contact with its PTT address; new while the contact discovery mark is kept. */
public class ContactEntry extends Entry {

    private final long mContactId;
    private final String mLookupKey;
    private final boolean mIsNew;

    public ContactEntry(long contactId, String lookupKey, String name, String address, boolean isNew) {
        super(address, name);
        mContactId = contactId;
        mLookupKey = lookupKey;
        mIsNew = isNew;
    }

    public long getContactId() {
        return mContactId;
    }

    /**
     * The id and the lookup key together let the contacts provider still find the contact if its
     * id changes.
     */
    public Uri getLookupUri() {
        return ContactsContract.Contacts.getLookupUri(mContactId, mLookupKey);
    }

    public boolean isNew() {
        return mIsNew;
    }
}
