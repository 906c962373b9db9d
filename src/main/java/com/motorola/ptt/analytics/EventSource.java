/*
 * Groups the analytics source enums in a holder that can't be instantiated. The two
 * button-shortcut enums turn a stored preference string back into a constant by scanning their
 * values.
 */
package com.motorola.ptt.analytics;

/** Where an analytics event comes from: the screen or the option that a user chose. */
public final class EventSource {

    /**
     * Private, so the holder is never instantiated; only its nested enums are used.
     */
    private EventSource() {
    }

    public enum AddToCrowdSource {
        Contacts
    }

    /** The button-shortcut options, by the preference value that stores them. */
    public enum ButtonShortcutsPreferenceSource {
        /**
         * Disabled is a real option with its own string, which is not the same as the null an
         * unknown value gets.
         */
        Disabled("preference_dedicated_disabled"),
        Recents("preference_dedicated_recents"),
        LastCaller("preference_dedicated_last_caller"),
        Contacts("preference_dedicated_contacts"),
        Talkgroup("preference_dedicated_talkgroup"),
        Group("preference_dedicated_group");

        /**
         * getByStringConstant matches this exactly, including case.
         */
        private final String mStringConstant;

        ButtonShortcutsPreferenceSource(String stringConstant) {
            mStringConstant = stringConstant;
        }

        /** The option stored as value, or null for a value that names none. */
        public static ButtonShortcutsPreferenceSource getByStringConstant(String value) {
            // equals is called on the constant, so a null value matches nothing and gives null
            // instead of throwing. For example, "preference_dedicated_recents" gives Recents.
            for (ButtonShortcutsPreferenceSource source : values()) {
                if (source.mStringConstant.equals(value)) {
                    return source;
                }
            }
            return null;
        }
    }

    /** The locked-screen levels, by the preference value that stores them. */
    public enum ButtonShortcutsSecurityLevelSource {
        Locked("preference_locked_level_locked"),
        Unlocked("preference_locked_level_unlocked"),
        SemiLocked("preference_locked_level_semi_locked");

        private final String mStringConstant;

        ButtonShortcutsSecurityLevelSource(String stringConstant) {
            mStringConstant = stringConstant;
        }

        /** The level stored as value, or null for a value that names none. */
        public static ButtonShortcutsSecurityLevelSource getByStringConstant(String value) {
            // Same scan as the shortcut enum: "preference_locked_level_semi_locked" gives
            // SemiLocked.
            for (ButtonShortcutsSecurityLevelSource source : values()) {
                if (source.mStringConstant.equals(value)) {
                    return source;
                }
            }
            return null;
        }
    }
}
