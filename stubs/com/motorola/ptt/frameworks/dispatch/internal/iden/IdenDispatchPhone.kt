/*
 * Stand-in for the PTT dispatch phone (frameworks.dispatch.internal.iden.IdenDispatchPhone), the
 * runtime type of MainApp.ipDispatch: it hands out the command interface of each technology (the
 * Omicron one is the XMPP stand-in, which holds the PTT floor).
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden

import android.content.Context
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil

open class IdenDispatchPhone(context: Context) : Dispatch(context) {

    private val xmppRil = XmppRil()

    /** The command interface of [technology]; every technology shares the XMPP stand-in here. */
    open fun getDispatchCommandsInterface(technology: Technology): Any = xmppRil
}
