/*
 * Callbacks for an entry chosen from a list; the picker adapter calls onEntryClicked.
 */
package com.motorola.ptt.entry;

public interface EntrySelectedListener {

    void onEntryClicked(Entry entry);

    void onEntrySelected(Entry entry);
}
