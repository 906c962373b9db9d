/*
 * Sorts crowd call participants for display: the owner flag decides first, then the participants'
 * status values in their own natural order, then display names compared without case. Display
 * names must be non-null, since CASE_INSENSITIVE_ORDER throws on null.
 */
package com.motorola.ptt.crowd;

import com.motorola.ptt.callmanager.crowd.CrowdCallParticipant;

import java.util.Comparator;

/**
 * Orders crowd call members: the owner first, then by status (joined, pending, left, not capable),
 * then by display name, ignoring case.
 */
public class CrowdMemberComparator implements Comparator<CrowdCallParticipant> {

    @Override
    public int compare(CrowdCallParticipant a, CrowdCallParticipant b) {
        if (a.isOwner() != b.isOwner()) {
            return a.isOwner() ? -1 : 1;
        }
        final int byStatus = a.getStatus().compareTo(b.getStatus());
        return byStatus != 0 ? byStatus : String.CASE_INSENSITIVE_ORDER.compare(a.getDisplayName(), b.getDisplayName());
    }
}
