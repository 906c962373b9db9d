/*
 * Stand-in for the XMPP command interface of the PTT dispatch stack
 * (frameworks.dispatch.internal.xmpp.XmppRil): it grants the PTT floor on request and takes it back
 * on release, with no network, and tells the listener each floor change (true while this device
 * holds the floor).
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp

class XmppRil {

    var hasFloor = false
        private set

    var floorListener: ((Boolean) -> Unit)? = null

    fun requestFloor(): Boolean {
        setFloor(true)
        return true
    }

    fun releaseFloor(): Boolean {
        setFloor(false)
        return true
    }

    private fun setFloor(held: Boolean) {
        hasFloor = held
        floorListener?.invoke(held)
    }
}
