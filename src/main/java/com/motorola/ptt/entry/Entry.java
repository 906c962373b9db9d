/*
 * Holds an address and an optional name. getDisplayName falls back to the address, and matching
 * and sorting use that fallback too.
 */
package com.motorola.ptt.entry;

import android.text.TextUtils;

import java.util.Locale;

/** A PTT address with the name it is shown under. */
public class Entry implements NamedListItem {

    private final String mAddress;
    private final String mName;

    public Entry(String address, String name) {
        mAddress = address;
        mName = name;
    }

    @Override
    public String getAddress() {
        return mAddress;
    }

    /** The name, or the address when there is none. */
    @Override
    public String getDisplayName() {
        return TextUtils.isEmpty(mName) ? mAddress : mName;
    }

    public String getName() {
        return mName;
    }

    /** Whether the name or the address contains the query, ignoring case. */
    public boolean matches(String query) {
        if (TextUtils.isEmpty(query)) {
            return true;
        }
        // Trimming comes after the empty check, so a query of only spaces becomes empty and
        // matches every entry. A query " ANN " becomes "ann" and matches the name "Joanne".
        String q = query.trim().toLowerCase(Locale.getDefault());
        return getDisplayName().toLowerCase(Locale.getDefault()).contains(q)
                || (mAddress != null && mAddress.toLowerCase(Locale.getDefault()).contains(q));
    }
}
