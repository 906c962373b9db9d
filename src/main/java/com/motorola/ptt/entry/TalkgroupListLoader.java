/*
 * Runs ContactListLoader's query, sort and observation unchanged, but keeps only numbers whose
 * address type is TalkGroup instead of Private.
 */
package com.motorola.ptt.entry;

import android.content.Context;

import com.motorola.ptt.util.AddressType;

/** The talkgroups kept among the device contacts. */
public class TalkgroupListLoader extends ContactListLoader {

    public TalkgroupListLoader(Context context) {
        super(context);
    }

    @Override
    protected AddressType getAddressType() {
        return AddressType.TalkGroup;
    }
}
