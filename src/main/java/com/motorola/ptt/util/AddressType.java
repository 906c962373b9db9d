/*
 * Returned by PttUtils.getAddressType; Crowd takes any non-blank address that matches neither
 * pattern.
 */
package com.motorola.ptt.util;

/** The kinds of PTT address; Unknown for an empty or unset one. */
public enum AddressType {
    Private,
    TalkGroup,
    Crowd,
    Unknown
}
