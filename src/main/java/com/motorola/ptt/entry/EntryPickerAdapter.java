/*
 * Wraps an EntryFilter and shows its filtered list as RecyclerView rows. Every data, query or
 * clear change goes through the filter, which calls notifyDataSetChanged, and a tap reports the
 * row's entry through onEntryClicked.
 */
package com.motorola.ptt.entry;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.util.AddressType;

import java.util.List;

/** The picker's rows (name and address); a tap hands the entry to the listener. */
public class EntryPickerAdapter extends RecyclerView.Adapter<EntryPickerAdapter.ViewHolder> {

    private final EntrySelectedListener mListener;
    /**
     * Fields initialise in source order, so the filter must be declared before mShown reads its
     * shown list.
     */
    private final EntryFilter mEntries = new EntryFilter(this::notifyDataSetChanged);
    /**
     * This is the filter's live shown list; it refills in place, so this reference stays current
     * without being reassigned.
     */
    private final List<Entry> mShown = mEntries.getShown();

    public EntryPickerAdapter(EntrySelectedListener listener) {
        mListener = listener;
    }

    public void setData(@Nullable List<Entry> entries, AddressType addressType) {
        mEntries.setData(entries);
    }

    public void filter(String query) {
        mEntries.filter(query);
    }

    /**
     * Also empty when data exists but the search matches nothing.
     */
    public boolean entryIsEmpty() {
        return mShown.isEmpty();
    }

    public void clear() {
        mEntries.clear();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.entry_picker_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Entry entry = mShown.get(position);
        holder.title.setText(entry.getDisplayName());
        holder.subtitle.setText(entry.getAddress());
        // Set on every bind so that a recycled holder reports the entry it now shows, not the one
        // it was created for.
        holder.itemView.setOnClickListener(v -> mListener.onEntryClicked(entry));
    }

    @Override
    public int getItemCount() {
        return mShown.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
        }
    }
}
