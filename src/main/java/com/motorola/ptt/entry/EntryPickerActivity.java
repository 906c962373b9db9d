/*
 * Decides the picker's address type from its intent and supplies the row adapter. On a tap it
 * returns the entry's address to the caller and closes.
 */
package com.motorola.ptt.entry;

import android.content.Intent;

import com.motorola.ptt.util.AddressType;

/**
 * Picks a contact, talkgroup or crowd, of the type given in {@link #EXTRA_ENTRY_PICKER_TYPE}, and
 * returns its address as RESULT_OK with the extra "address".
 */
public class EntryPickerActivity extends AbstractEntryPickerActivity {

    public static final String EXTRA_ENTRY_PICKER_TYPE = "extra_entry_picker_type";
    public static final String EXTRA_ADDRESS = "address";

    @Override
    public void onEntryClicked(Entry entry) {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ADDRESS, entry.getAddress()));
        finish();
    }

    @Override
    protected AddressType getAddressType() {
        // A missing type extra falls back to Private, so callers that want contacts may leave it
        // out.
        AddressType type = (AddressType) getIntent().getSerializableExtra(EXTRA_ENTRY_PICKER_TYPE);
        return type != null ? type : AddressType.Private;
    }

    @Override
    protected EntryPickerAdapter createAdapter() {
        return new EntryPickerAdapter(this);
    }
}
