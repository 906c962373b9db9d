/*
 * Stand-in for the Omega account activator (accounts.OmegaAccountActivator), which activates an
 * Omega-provisioned account with the carrier's activation service. Nothing here is Omega-provisioned
 * (MainApp leaves it null); activate() reports the activation done on the main thread.
 */
package com.motorola.ptt.accounts

import android.os.Handler
import android.os.Looper

class OmegaAccountActivator {

    fun interface OmegaAccountActivatorListener {
        fun onActivated()
    }

    private val handler = Handler(Looper.getMainLooper())

    fun activate(listener: OmegaAccountActivatorListener) {
        handler.post { listener.onActivated() }
    }

    fun cleanup() = handler.removeCallbacksAndMessages(null)
}
