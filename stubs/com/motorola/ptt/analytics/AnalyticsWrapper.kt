/*
 * Stand-in for the analytics service the app reports to: each call (name and value) is written to the log;
 * nothing leaves the device.
 */
package com.motorola.ptt.analytics

import android.util.Log

object AnalyticsWrapper {

    private fun log(name: String, value: Any?) {
        Log.d("AnalyticsWrapper", "$name $value")
    }

    enum class EditContactOpenedAction { CONTACTS_MENU, CONVERSATION_MENU }
    enum class ImportContactDetails { MENU, BUTTON }
    enum class SaveContactsDetails { SAVED, CANCELED, NO_CONTACT, ERROR }
    enum class PublicProfile { OWN_PROFILE, OTHER_PROFILE }
    enum class RefreshedScreen { MONITORING_DETAILS, MONITORING, SCHEDULE }
    enum class SelectedDay { TODAY, OTHER }
    enum class SurveyProgressState {
        GENERIC_ERROR, OK, NO_INTERNET, FORM_VERSION_MISMATCH, TASK_WITH_ANSWER_OUT, TASK_NOT_STARTED,
        FORM_ALREADY_ANSWERED
    }

    @JvmStatic fun logEditContactOpenedAction(action: EditContactOpenedAction) = log("edit_contact_opened", action)
    @JvmStatic fun logImportContactAction(details: ImportContactDetails) = log("import_contacts", details)
    @JvmStatic fun logSaveImportedContacts(details: SaveContactsDetails) = log("save_imported_contacts", details)
    @JvmStatic fun logPublicProfileOpened(profile: PublicProfile) = log("public_profile_opened", profile)
    @JvmStatic fun logAddToCrowdOpened(source: EventSource.AddToCrowdSource) = log("add_to_crowd_opened", source)
    @JvmStatic fun logRefresh(screen: RefreshedScreen) = log("refresh", screen)
    @JvmStatic fun logScheduleCalendarChangeDay(day: SelectedDay) = log("schedule_calendar_change_day", day)
    @JvmStatic fun logSurveyProgressState(state: SurveyProgressState) = log("survey_progress_state", state)
    @JvmStatic fun logLiveLocationDurationAction(minutes: Long) = log("live_location_duration", minutes)
    @JvmStatic fun logOneTouchPrimaryPTTChosen(source: EventSource.ButtonShortcutsPreferenceSource?) =
        log("one_touch_primary_ptt", source)
    @JvmStatic fun logOneTouchSecurityLevelChosen(source: EventSource.ButtonShortcutsSecurityLevelSource?) =
        log("one_touch_security_level", source)

    @JvmStatic
    @JvmOverloads
    fun logPingHasInternetConnection(hasConnection: Boolean, responseCode: Int? = null, exception: Exception? = null) =
        log("ping_has_internet_connection", "$hasConnection ${responseCode ?: exception}")
}
