/*
 * Stand-in for the PTT dispatch network stack (frameworks.dispatch.internal.Dispatch), which runs on
 * the device's PTT network and can't be had here.
 */
package com.motorola.ptt.frameworks.dispatch.internal

import android.content.Context

open class Dispatch(private val context: Context) {

    enum class Technology(val value: Int) { IDEN(3), OMICRON(5), NDM(6) }

    open fun isInService(technology: Technology) = false
}
