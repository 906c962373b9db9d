/*
 * Keeps a private copy of all entries and a shown list that is rebuilt on every setData or filter
 * call, then runs the change callback.
 */
package com.motorola.ptt.entry;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/** A list's entries and those of them that match the search query; the adapter is told of each change. */
public class EntryFilter {

    private final Runnable mOnChanged;
    private final List<Entry> mAll = new ArrayList<>();
    /**
     * Always the same list object, only cleared and refilled, because adapters keep the reference
     * from getShown instead of asking again.
     */
    private final List<Entry> mShown = new ArrayList<>();
    private String mQuery = "";

    public EntryFilter(Runnable onChanged) {
        mOnChanged = onChanged;
    }

    public void setData(@Nullable List<Entry> entries) {
        mAll.clear();
        if (entries != null) {
            mAll.addAll(entries);
        }
        // Reapplies the current query, so a reload keeps the user's search.
        filter(mQuery);
    }

    public void filter(String query) {
        mQuery = query == null ? "" : query;
        mShown.clear();
        for (Entry entry : mAll) {
            if (entry.matches(mQuery)) {
                mShown.add(entry);
            }
        }
        mOnChanged.run();
    }

    public String getQuery() {
        return mQuery;
    }

    /** The entries that match the query. */
    public List<Entry> getShown() {
        return mShown;
    }

    public void clear() {
        mAll.clear();
        mShown.clear();
        mOnChanged.run();
    }
}
