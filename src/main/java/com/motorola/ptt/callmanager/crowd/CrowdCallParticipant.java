/*
 * A plain holder for one crowd-call member: identity, display data and status, all fixed at
 * construction. A profile name can be filled in afterwards.
 */
package com.motorola.ptt.callmanager.crowd;

import androidx.annotation.Nullable;

import com.motorola.ptt.util.contactLoad.Contact;

/** A member of a crowd call: its address, the name shown for it and its status in the call. */
public class CrowdCallParticipant {

    private final long id;
    private final String address;
    private final String displayName;
    private final boolean owner;
    private final ParticipantStatus status;
    /**
     * Optional and returned as it is, so callers of getContact must handle null.
     */
    @Nullable
    private final Contact contact;
    /**
     * Null until setProfileName is called; the constructor never sets it.
     */
    @Nullable
    private String profileName;

    /**
     * status is final, so a member whose status changes needs a new participant object.
     */
    public CrowdCallParticipant(long id, String address, String displayName, boolean owner,
                                ParticipantStatus status, @Nullable Contact contact) {
        this.id = id;
        this.address = address;
        this.displayName = displayName;
        this.owner = owner;
        this.status = status;
        this.contact = contact;
    }

    public long getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isOwner() {
        return owner;
    }

    public ParticipantStatus getStatus() {
        return status;
    }

    @Nullable
    public Contact getContact() {
        return contact;
    }

    @Nullable
    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(@Nullable String profileName) {
        this.profileName = profileName;
    }
}
