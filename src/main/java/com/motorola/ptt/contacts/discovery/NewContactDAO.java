/*
 * Keeps the new-contact ids in the provider's new-contacts table under contact_id, with plain
 * query, insert and delete calls.
 */
package com.motorola.ptt.contacts.discovery;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.motorola.ptt.data.NdmContract;

import java.util.ArrayList;
import java.util.List;

/** The device contacts found as new by the contact discovery, kept until the user uses them. */
public class NewContactDAO {

    private static final String CONTACT_ID = "contact_id";

    public List<Long> getAllNewContacts(Context context) {
        List<Long> ids = new ArrayList<>();
        // try-with-resources closes the cursor, and a null cursor just gives an empty list.
        try (Cursor cursor = context.getContentResolver().query(NdmContract.NEW_CONTACTS_URI,
                new String[] {CONTACT_ID}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        }
        return ids;
    }

    public void addNewContact(Context context, long contactId) {
        ContentValues values = new ContentValues();
        values.put(CONTACT_ID, contactId);
        // No duplicate check here; the discovery run filters out ids already stored before
        // calling.
        context.getContentResolver().insert(NdmContract.NEW_CONTACTS_URI, values);
    }

    public void deleteNewContact(Context context, long contactId) {
        // Deletes every row with that id, so any repeated rows go together.
        context.getContentResolver().delete(NdmContract.NEW_CONTACTS_URI, CONTACT_ID + " = ?",
                new String[] {String.valueOf(contactId)});
    }
}
