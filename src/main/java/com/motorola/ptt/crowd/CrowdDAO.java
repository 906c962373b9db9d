/*
 * Builds a Crowd from the first matching crowd row and then, when asked, fills its members from a
 * second query by the row id. Both lookups run on the calling thread through the content resolver.
 */
package com.motorola.ptt.crowd;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.data.NdmContract.CrowdColumns;
import com.motorola.ptt.data.NdmContract.CrowdMemberColumns;

/** Reads crowds from the content provider. */
public class CrowdDAO {

    /**
     * The crowd whose address is {@code key}, or whose row id is {@code key} (new events name the
     * crowd by the conversation's crowd_id), or null when there is none.
     */
    public Crowd getCrowd(Context context, String key, boolean withMembers) {
        // A null key returns null before any query is made.
        if (key == null) {
            return null;
        }
        final ContentResolver resolver = context.getContentResolver();
        Crowd crowd = null;
        // The same string is tried as address and as id: key 12 matches a crowd with id 12 or with
        // address 12.
        try (Cursor c = resolver.query(NdmContract.CROWDS_URI, null,
                CrowdColumns.ADDRESS + " = ? OR " + CrowdColumns._ID + " = ?",
                new String[]{key, key}, null)) {
            // Only the first matching row is read.
            if (c != null && c.moveToFirst()) {
                crowd = new Crowd();
                crowd.setId(c.getLong(c.getColumnIndexOrThrow(CrowdColumns._ID)));
                crowd.setAddress(c.getString(c.getColumnIndexOrThrow(CrowdColumns.ADDRESS)));
                crowd.setAlias(c.getString(c.getColumnIndexOrThrow(CrowdColumns.ALIAS)));
                crowd.setOwnerAddress(c.getString(c.getColumnIndexOrThrow(CrowdColumns.OWNER_ADDRESS)));
                crowd.setActive(c.getInt(c.getColumnIndexOrThrow(CrowdColumns.IS_ACTIVE)) != 0);
            }
        }
        // Members are read only for a crowd that was found, in the order the provider returns
        // them.
        if (crowd != null && withMembers) {
            try (Cursor c = resolver.query(NdmContract.CROWDS_MEMBER_URI, null,
                    CrowdMemberColumns.CROWD_ID + " = ?", new String[]{String.valueOf(crowd.getId())}, null)) {
                // A null cursor leaves the member list empty.
                while (c != null && c.moveToNext()) {
                    crowd.getMembers().add(c.getString(c.getColumnIndexOrThrow(CrowdMemberColumns.ADDRESS)));
                }
            }
        }
        return crowd;
    }
}
