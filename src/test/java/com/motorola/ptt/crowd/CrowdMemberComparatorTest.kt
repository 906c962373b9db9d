/*
 * Unit test of the order CrowdMemberComparator gives to CrowdCallParticipant values; the member
 * helper builds each one with an address derived from its id.
 */
package com.motorola.ptt.crowd

import com.motorola.ptt.callmanager.crowd.CrowdCallParticipant
import com.motorola.ptt.callmanager.crowd.ParticipantStatus
import org.junit.Assert.assertEquals
import org.junit.Test

class CrowdMemberComparatorTest {

    private fun member(id: Long, name: String, status: ParticipantStatus, owner: Boolean = false) =
        CrowdCallParticipant(id, "55*1*$id", name, owner, status, null)

    @Test
    fun ownerFirstThenJoinedPendingLeftNotCapableThenNameIgnoringCase() {
        val members = listOf(
            member(1, "zed", ParticipantStatus.NotCapable),
            member(2, "bob", ParticipantStatus.Left),
            member(3, "Yan", ParticipantStatus.Pending),
            member(4, "owner", ParticipantStatus.Pending, owner = true),
            member(5, "carl", ParticipantStatus.Joined),
            member(6, "amy", ParticipantStatus.Pending),
            member(7, "Ann", ParticipantStatus.Joined)
        )
        // Expected order: owner 4 first despite being Pending; then Joined 7 (Ann) before 5
        // (carl), by name ignoring case; Pending 6 (amy) before 3 (Yan); then Left 2 and
        // NotCapable 1.
        assertEquals(listOf(4L, 7, 5, 6, 3, 2, 1), members.sortedWith(CrowdMemberComparator()).map { it.id })
    }
}
