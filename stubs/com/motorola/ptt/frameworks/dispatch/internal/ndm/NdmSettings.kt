/*
 * Stand-in for the dispatch stack's NDM settings (frameworks.dispatch.internal.ndm.NdmSettings),
 * which it reloads from the device's network provisioning; here refresh() only re-reads whether NDM
 * is enabled.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm

import android.content.Context
import com.motorola.ptt.accounts.NdmAccount

class NdmSettings private constructor() {

    var ndmEnabled = true
        private set

    fun refresh() {
        ndmEnabled = NdmAccount.getNdmEnabled()
    }

    companion object {
        private val instance = NdmSettings()

        @JvmStatic
        fun getInstance(context: Context?): NdmSettings = instance
    }
}
