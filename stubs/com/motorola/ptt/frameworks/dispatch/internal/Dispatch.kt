/*
 * Stand-in for the PTT dispatch network stack (frameworks.dispatch.internal.Dispatch), which runs on
 * the device's PTT network and can't be had here. maskServices keeps the services turned off
 * (bit masks, e.g. 64 for crowd calls).
 */
package com.motorola.ptt.frameworks.dispatch.internal

import android.content.Context

open class Dispatch(private val context: Context) {

    enum class Technology(val value: Int) { IDEN(3), OMICRON(5), NDM(6) }

    open fun isInService(technology: Technology) = false

    /** The services turned off through [maskServices]. */
    var maskedServices = 0
        private set

    /** Turns the services of [mask] on ([enable]) or off; [persist] is 1 when the stack should keep it. */
    fun maskServices(mask: Int, enable: Boolean, persist: Int) {
        maskedServices = if (enable) maskedServices and mask.inv() else maskedServices or mask
    }
}
