/*
 * Feeds a ListView from an EntryFilter: setData and filter go to the filter, whose callback calls
 * notifyDataSetChanged, and every other method reads the filter's live shown list. Rows for device
 * contacts get the contact's lookup URI for the picture and show the new mark when flagged.
 */
package com.motorola.ptt.entry.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.motorola.ptt.R;
import com.motorola.ptt.entry.ContactEntry;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.EntryFilter;
import com.motorola.ptt.entry.NamedListItem;
import com.motorola.ptt.ui.PttContactBadge;

import java.util.ArrayList;
import java.util.List;

/** The rows of an entry list (picture, name, address, new mark), filtered by the search query. */
public class EntryListAdapter extends BaseAdapter {

    private final EntryFilter mEntries = new EntryFilter(this::notifyDataSetChanged);
    private final List<Entry> mShown = mEntries.getShown();

    public void setData(@Nullable List<Entry> entries) {
        mEntries.setData(entries);
    }

    public void filter(String query) {
        mEntries.filter(query);
    }

    public String getQuery() {
        return mEntries.getQuery();
    }

    /** The shown items from position from (inclusive) to to (exclusive), within bounds. */
    public List<NamedListItem> getRangeItem(int from, int to) {
        List<NamedListItem> items = new ArrayList<>();
        for (int i = Math.max(0, from); i < Math.min(to, mShown.size()); i++) {
            items.add(mShown.get(i));
        }
        return items;
    }

    @Override
    public int getCount() {
        return mShown.size();
    }

    @Override
    public Object getItem(int position) {
        return mShown.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id names a different entry after the filter changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_item, parent, false);
        Entry entry = mShown.get(position);
        ((TextView) view.findViewById(R.id.title)).setText(entry.getDisplayName());
        ((TextView) view.findViewById(R.id.subtitle)).setText(entry.getAddress());
        // Other entries get a null URI and only their address on the badge.
        boolean isContact = entry instanceof ContactEntry;
        ((PttContactBadge) view.findViewById(R.id.photo)).assignContact(
                isContact ? ((ContactEntry) entry).getLookupUri() : null, entry.getAddress());
        // Set in both directions because a recycled row may still show the previous entry's mark.
        view.findViewById(R.id.new_badge).setVisibility(
                isContact && ((ContactEntry) entry).isNew() ? View.VISIBLE : View.GONE);
        return view;
    }
}
