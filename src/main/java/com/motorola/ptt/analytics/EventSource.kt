package com.motorola.ptt.analytics

/** Where a logged action came from. */
class EventSource {

    enum class AddToCrowdSource { Contacts, Conversation }

    enum class ButtonShortcutsSecurityLevelSource(val constant: String) {
        LOCKED("preference_locked_level_locked"),
        UNLOCKED("preference_locked_level_unlocked"),
        SEMI_LOCKED("preference_locked_level_semi_locked");

        companion object {
            @JvmStatic
            fun getByStringConstant(constant: String?) = values().firstOrNull { it.constant == constant }
        }
    }

    enum class ButtonShortcutsPreferenceSource(val constant: String) {
        DISABLED("preference_dedicated_disabled"),
        RECENTS("preference_dedicated_recents"),
        LAST_CALLER("preference_dedicated_last_caller"),
        CONTACTS("preference_dedicated_contacts"),
        TALKGROUP("preference_dedicated_talkgroup"),
        GROUP("preference_dedicated_group");

        companion object {
            @JvmStatic
            fun getByStringConstant(constant: String?) = values().firstOrNull { it.constant == constant }
        }
    }
}
