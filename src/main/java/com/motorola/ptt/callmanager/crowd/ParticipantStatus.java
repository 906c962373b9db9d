/*
 * Reordering the constants changes their ordinals, and with them any ordering based on them.
 */
package com.motorola.ptt.callmanager.crowd;

/** Where a member stands in a crowd call, in the order the member list shows them. */
public enum ParticipantStatus {
    Joined,
    Pending,
    Left,
    NotCapable
}
