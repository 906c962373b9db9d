/*
 * Stand-in for the Bluetooth scan that finds the voice-responder PTT accessory (a device that is not here): it takes
 * the first device paired with the adapter as the accessory and stores its address, as the real scan does when it
 * finds one. That write checks the settings switch and starts SPPService.
 */
package com.motorola.ptt.settings.ui

import android.content.Context
import androidx.preference.PreferenceManager
import com.motorola.ptt.util.AsyncTaskWrapper
import com.motorola.ptt.util.BluetoothUtils

class PttVoiceResponderScannerTask(private val context: Context?) : AsyncTaskWrapper<Void, Void, String?>() {

    @Suppress("MissingPermission")
    override fun doInBackground(vararg params: Void?): String? =
        BluetoothUtils.getBluetoothAdapter()?.bondedDevices?.firstOrNull()?.address

    override fun onPostExecute(result: String?) {
        if (result != null && context != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("preference_ptt_voice_responder_address", result).apply()
        }
    }
}
