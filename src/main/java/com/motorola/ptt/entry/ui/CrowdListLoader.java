/*
 * Queries the provider's crowds with is_active = 1, already sorted by alias ignoring case in SQL,
 * and turns each row into a plain Entry. Because SQL does the sorting, the list needs no sort
 * afterwards.
 */
package com.motorola.ptt.entry.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.data.NdmContract.CrowdColumns;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.GenericEntryLoader;

import java.util.ArrayList;
import java.util.List;

/** The active crowds of the provider, by alias. */
public class CrowdListLoader extends GenericEntryLoader<List<Entry>> {

    public CrowdListLoader(Context context) {
        super(context);
    }

    @Override
    protected Uri getObservedUri() {
        return NdmContract.CROWDS_URI;
    }

    @Override
    public List<Entry> loadInBackground() {
        List<Entry> entries = new ArrayList<>();
        try (Cursor cursor = getContext().getContentResolver().query(NdmContract.CROWDS_URI,
                new String[] {CrowdColumns.ADDRESS, CrowdColumns.ALIAS}, CrowdColumns.IS_ACTIVE + " = 1",
                null, CrowdColumns.ALIAS + " COLLATE NOCASE ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                // A crowd with no alias shows its address, through Entry's display name fallback.
                entries.add(new Entry(cursor.getString(0), cursor.getString(1)));
            }
        }
        // No extra URIs are passed, so only changes under the crowds URI reload this list.
        observe();
        return entries;
    }
}
