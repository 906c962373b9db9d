/*
 * Stand-in for the PTT dispatch network stack (frameworks.dispatch.internal.Dispatch), which runs on
 * the device's PTT network and can't be had here. attach() puts it in service and detach() out of
 * service; each change goes to the registered handlers as Message(what, AsyncResult(obj,
 * DispatchServiceState, null)), as the stack does. The dispatch id is the signed-in account's
 * (set at sign-in, kept in the preferences). maskServices keeps the services turned off (bit masks,
 * e.g. 64 for crowd calls). What the network brings (conversation events, the company's
 * track-location requests) is fed to receive() and goes to the handlers registered for incoming
 * events in the same form; what the app sends is kept per address while in service.
 */
package com.motorola.ptt.frameworks.dispatch.internal

import android.content.Context
import android.os.Handler
import androidx.preference.PreferenceManager
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState
import com.motorola.ptt.frameworks.os.AsyncResult

open class Dispatch(private val context: Context) {

    enum class Technology(val value: Int) { IDEN(3), OMICRON(5), NDM(6) }

    private class Registrant(val handler: Handler, val what: Int, val obj: Any?)

    private val registrants = mutableListOf<Registrant>()

    var serviceState = DispatchServiceState(1, Technology.IDEN.value)
        private set

    var backgroundDataState = false

    val dispatchId: String
        get() = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_DISPATCH_ID, "") ?: ""

    fun setDispatchId(id: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_DISPATCH_ID, id ?: "").apply()
    }

    fun registerForDispatchServiceStateChanged(h: Handler, what: Int, obj: Any?) {
        synchronized(registrants) { registrants.add(Registrant(h, what, obj)) }
    }

    fun unregisterForDispatchServiceStateChanged(h: Handler) {
        synchronized(registrants) { registrants.removeAll { it.handler == h } }
    }

    /** Goes in service on [technology] (3 iDEN, 5 Omicron). */
    fun attach(technology: Int) = notifyState(DispatchServiceState(0, technology))

    fun detach() = notifyState(DispatchServiceState(1, serviceState.dispatchTechnology))

    open fun isInService(technology: Technology) = serviceState.state == 0 && serviceState.dispatchTechnology == technology.value

    /** Places a private call (full duplex or PTT) to [address]; refused while out of service. */
    fun dialPrivate(address: String, fullDuplex: Boolean): Boolean = serviceState.state == 0

    private fun notifyState(state: DispatchServiceState) {
        serviceState = state
        backgroundDataState = state.state == 0
        notifyRegistrants(registrants, state)
    }

    private fun notifyRegistrants(registrants: MutableList<Registrant>, result: Any) {
        synchronized(registrants) { registrants.toList() }.forEach {
            it.handler.sendMessage(it.handler.obtainMessage(it.what, AsyncResult(it.obj, result, null)))
        }
    }

    /** An event from the network: [kind] from [address], in the crowd [crowd] (null: private), a message's [text]. */
    data class IncomingEvent(val kind: Kind, val address: String, val crowd: String? = null, val text: String? = null) {
        enum class Kind { MESSAGE, CALL, MISSED_CALL, ALERT }
    }

    /** The company's request to track this device, reporting every [frequency] seconds; [stop] ends it. */
    data class TrackLocationRequest(val frequency: Long, val stop: Boolean = false)

    private val incomingRegistrants = mutableListOf<Registrant>()

    fun registerForIncomingEvents(h: Handler, what: Int, obj: Any?) {
        synchronized(incomingRegistrants) { incomingRegistrants.add(Registrant(h, what, obj)) }
    }

    fun unregisterForIncomingEvents(h: Handler) {
        synchronized(incomingRegistrants) { incomingRegistrants.removeAll { it.handler == h } }
    }

    /** Delivers what the network brings, an [IncomingEvent] or a [TrackLocationRequest], to the registered handlers. */
    fun receive(received: Any) = notifyRegistrants(incomingRegistrants, received)

    /** What the app sent: [kind] "message", "alert", "voice_note" or "live_location", with the text, content id or minutes. */
    data class Sent(val kind: String, val content: String? = null)

    private val sent = mutableMapOf<String, MutableList<Sent>>()

    /** What the app sent to [address] while in service, oldest first. */
    fun sent(address: String): List<Sent> = synchronized(sent) { sent[address].orEmpty().toList() }

    fun sendMessage(address: String, text: String) = keep(address, Sent("message", text))

    fun sendAlert(address: String) = keep(address, Sent("alert"))

    fun sendVoiceNote(address: String, contentId: String) = keep(address, Sent("voice_note", contentId))

    fun shareLiveLocation(address: String, minutes: Int) = keep(address, Sent("live_location", minutes.toString()))

    /** Takes [what] for [address]; refused (false) while out of service. */
    private fun keep(address: String, what: Sent): Boolean =
        (serviceState.state == 0).also { if (it) synchronized(sent) { sent.getOrPut(address) { mutableListOf() }.add(what) } }

    /** The services turned off through [maskServices]. */
    var maskedServices = 0
        private set

    /** Turns the services of [mask] on ([enable]) or off; [persist] is 1 when the stack should keep it. */
    fun maskServices(mask: Int, enable: Boolean, persist: Int) {
        maskedServices = if (enable) maskedServices and mask.inv() else maskedServices or mask
    }

    companion object {
        private const val KEY_DISPATCH_ID = "preference_dispatch_id"
    }
}
