/*
 * Stand-in for the dispatch stack's NDM settings (frameworks.dispatch.internal.ndm.NdmSettings),
 * which it reloads from the device's network provisioning; here there is nothing to reload (the app
 * reads whether NDM is enabled from NdmAccount).
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm

import android.content.Context

class NdmSettings private constructor() {

    fun refresh() = Unit

    companion object {
        private val instance = NdmSettings()

        @JvmStatic
        fun getInstance(context: Context?): NdmSettings = instance
    }
}
