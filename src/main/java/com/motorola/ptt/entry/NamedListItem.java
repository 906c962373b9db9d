/*
 * What list rows need from an item: a shown name and an address.
 */
package com.motorola.ptt.entry;

/** An item of the entry lists: shown, searched and sorted by its name. */
public interface NamedListItem {

    String getDisplayName();

    String getAddress();
}
