/*
 * Shows a settings screen for turning a Bluetooth voice responder on or off and for showing which
 * PTT targets its buttons use. Switching it on does not check the switch directly. The code first
 * asks to enable Bluetooth if the adapter is off, then checks fine location permission, then runs
 * a scanner task. The switch is checked later by onSharedPreferenceChanged once a responder
 * address is stored, and that handler also starts SPPService. Switching it off removes the stored
 * addresses and stops SPPService, while clicks on the PTT entries go to the host activity and
 * onResume refreshes their summaries.
 */
package com.motorola.ptt.settings.ui

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.Preference.OnPreferenceChangeListener
import androidx.preference.Preference.OnPreferenceClickListener
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat

import com.motorola.ptt.R
import com.motorola.ptt.crowd.Crowd
import com.motorola.ptt.crowd.CrowdDAO
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.permission.PermissionDisclaimer
import com.motorola.ptt.permission.PermissionType
import com.motorola.ptt.thirds.SPPService
import com.motorola.ptt.util.AddressType
import com.motorola.ptt.util.AsyncTaskWrapper
import com.motorola.ptt.util.BluetoothUtils
import com.motorola.ptt.util.PttUtils

class PttVoiceResponderSettingsFragment : PreferenceFragmentCompat(),
    OnSharedPreferenceChangeListener {
    
    private var voiceResponderActivate: SwitchPreferenceCompat? = null

    private var primaryPtt: Preference? = null
    private var secondaryPtt: Preference? = null

    private var onPreferenceClickListener: OnPreferenceClickListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement OnPreferenceClickListener because both PTT entries hand their
        // clicks to it. Any other host fails the attach with the logged ClassCastException.
        onPreferenceClickListener = try {
            context as OnPreferenceClickListener
        } catch (e: ClassCastException) {
            OLog.e(TAG, "$context must implement OnPreferenceClickListener")
            throw ClassCastException("$context must implement OnPreferenceClickListener")
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.ptt_voice_responder)
        val context: Context? = activity
        // Without an attached activity no preference is looked up, no listener is set and nothing
        // is registered.
        if (context != null) {
            voiceResponderActivate =
                findPreference("preference_ptt_voice_responder_activate")
            // The summary shows the device name for a stored address, or the "none" string when
            // there is no address.
            updateDeviceSummary(
                PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("preference_ptt_voice_responder_address", null)
            )

            voiceResponderActivate?.let {
                it.onPreferenceChangeListener =
                    object : OnPreferenceChangeListener {
                        override fun onPreferenceChange(
                            preference: Preference,
                            newValueObj: Any
                        ): Boolean {
                            // The proposed switch state arrives as an Any. Its string form turns
                            // into true only for "true", ignoring case, and into false otherwise.
                            val isChecked = newValueObj.toString().toBoolean()
                            // Keep the switch disabled for a moment to avoid rapid toggling
                            it.isEnabled = false
                            // Posted on the main looper so the switch is enabled again after
                            // DISABLED_ACTIVATE_PREFERENCE_TIME, which is 1000 ms.
                            Handler(requireActivity().mainLooper).postDelayed(
                                {
                                    it.isEnabled = true
                                },
                                DISABLED_ACTIVATE_PREFERENCE_TIME
                            )
                            if (isChecked) {
                                val bluetoothAdapter = BluetoothUtils.getBluetoothAdapter()
                                // A missing adapter (null) goes straight to the permission check.
                                // Only an adapter that exists but is off triggers the enable
                                // request, whose answer arrives in onActivityResult.
                                if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled) {
                                    val enableBTIntent =
                                        Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                                    startActivityForResult(
                                        enableBTIntent,
                                        RC_ENABLE_BT
                                    )
                                } else {
                                    handleLocationPermission()
                                }
                                // Returning false leaves the switch unchecked for now. It becomes
                                // checked only when onSharedPreferenceChanged sees a stored
                                // responder address.
                                return false
                            } else {
                                // Removing the address key fires onSharedPreferenceChanged with a
                                // null value, which unchecks the switch and sets the summary to
                                // "none".
                                PreferenceManager.getDefaultSharedPreferences(requireActivity())
                                    .edit().apply {
                                        remove("preference_ptt_voice_responder_address")
                                        remove("preference_ptt_voice_responder_le_address")
                                    }.apply()
                                context.stopService(
                                    Intent(
                                        requireActivity(),
                                        SPPService::class.java
                                    )
                                )
                            }
                            return true
                        }
                    }
            }

            val sharedPrefs: SharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context)
            // Registered here and unregistered in onDestroy, so the switch and the summaries
            // follow preference writes for as long as the fragment lives.
            sharedPrefs.registerOnSharedPreferenceChangeListener(this)

            primaryPtt = findPreference(
                "preference_voice_responder_ptt1"
            )
            primaryPtt?.onPreferenceClickListener = onPreferenceClickListener

            secondaryPtt = findPreference(
                "preference_secondary_ptt_address"
            )
            secondaryPtt?.let {
                it.onPreferenceClickListener = onPreferenceClickListener
                // The secondary PTT entry stays hidden unless preference_voice_responder_has_ptt2
                // is true. onSharedPreferenceChanged keeps this visibility in step when the flag
                // changes.
                it.isVisible = sharedPrefs.getBoolean(
                    "preference_voice_responder_has_ptt2",
                    false
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()

        activity?.apply {
            setTitle(R.string.preferences_voice_responder)
        }

        val preferences: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(
                requireActivity()
            )

        val ptt2IdTalkgroup = preferences.getString(
            "preference_secondary_ptt_address", null
        )

        // The lookup depends on the kind of the stored secondary address. Private and talkgroup
        // addresses go to SecondaryPttAddressTask together with whether contacts may be read.
        // Crowds are loaded from CrowdDAO. Any other kind shows "none".
        when (PttUtils.getAddressType(ptt2IdTalkgroup)) {
            AddressType.Private, AddressType.TalkGroup -> {
                val hasPermission = PackageManager.PERMISSION_GRANTED == ContextCompat
                    .checkSelfPermission(
                        requireActivity(),
                        Manifest.permission.READ_CONTACTS
                    )
                SecondaryPttAddressTask(
                    this@PttVoiceResponderSettingsFragment,
                    ptt2IdTalkgroup,
                    hasPermission,
                    activity
                ).execute(ptt2IdTalkgroup)
            }
            AddressType.Crowd -> {
                // The crowd is read in the background. If the result is null, the current summary
                // is left as it is.
                object : AsyncTaskWrapper<String, Void, Crowd?>() {
                    override fun doInBackground(vararg params: String?): Crowd? {
                        return CrowdDAO().getCrowd(requireActivity(), params[0], false)
                    }

                    override fun onPostExecute(result: Crowd?) {
                        super.onPostExecute(result)
                        if (result != null) {
                            updateSecondaryPttSummary(
                                result.alias
                            )
                        }
                    }
                }.execute(ptt2IdTalkgroup)
            }
            else -> {
                updateSecondaryPttSummary(null)
            }
        }

        // An unset primary PTT counts as the basic option. Any value other than the two known ones
        // clears the summary.
        when (preferences.getString(
            "preference_voice_responder_ptt1",
            "preference_ptt_voice_responder_basic"
        )) {
            "preference_ptt_voice_responder_basic" ->
                primaryPtt?.setSummary(R.string.voice_responder_option_default)
            "preference_ptt_voice_responder_last_caller" ->
                primaryPtt?.setSummary(R.string.button_shortcut_option_last_caller)
            else -> primaryPtt?.summary = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        val context: Context? = activity
        context?.let {
            PreferenceManager.getDefaultSharedPreferences(context)
                .unregisterOnSharedPreferenceChangeListener(this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView.requestFocus()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a granted Bluetooth enable request moves on to the permission step. A cancel leaves
        // the switch unchecked, because onPreferenceChange returned false.
        if (requestCode == RC_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            handleLocationPermission()
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        when (key) {
            "preference_ptt_voice_responder_address" -> {
                // Inside this block, this is the stored address, which may be null.
                sharedPreferences.getString(key, null).apply {
                    // The switch is checked exactly when an address is stored. SPPService is
                    // started only in that case and only while an activity is attached.
                    voiceResponderActivate?.isChecked = this != null
                    activity?.let {
                        if (voiceResponderActivate?.isChecked == true) {
                            it.startService(
                                Intent(
                                    requireActivity(),
                                    SPPService::class.java
                                )
                            )
                        }
                    }
                    updateDeviceSummary(this)
                }
            }
            "preference_secondary_ptt_address" ->
                updateSecondaryPttSummary(
                    sharedPreferences.getString(key, null)
                )

            "preference_voice_responder_has_ptt2" ->
                secondaryPtt?.isVisible = sharedPreferences.getBoolean(key, false)

        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty or denied result, or a different request code, only logs and does not activate.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            && requestCode == RC_LOCATION_PERMISSION) {
            activatePttVoiceResponder()
        } else {
            OLog.e(
                TAG,
                "Permissions $permissions not conceded"
            )
        }
    }

    /**
     * For a null address the summary is the "none" string. Otherwise it is whatever name
     * BluetoothUtils gives for that address.
     */
    private fun updateDeviceSummary(deviceAddress: String?) {
        voiceResponderActivate?.summary = if (deviceAddress == null) {
            getString(R.string.none)
        } else {
            BluetoothUtils.getDeviceName(deviceAddress)
        }
    }

    /**
     * Reached after Bluetooth is on, or when there is no adapter. With fine location already
     * granted it activates at once. Otherwise, on M and above, PermissionDisclaimer requests the
     * permission with RC_LOCATION_PERMISSION and this fragment as receiver, and the answer comes
     * back in onRequestPermissionsResult. Below M without the permission, nothing happens.
     */
    fun handleLocationPermission() {
        activity?.let {
            if (ActivityCompat.checkSelfPermission(
                    it,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                activatePttVoiceResponder()
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PermissionDisclaimer.requestPermission(
                    it, listOf(
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ),
                    RC_LOCATION_PERMISSION, PermissionType.BLE,
                    this
                )
            }
        }
    }

    /**
     * Starts the scanner task with the fragment's current context, which is null when the fragment
     * is detached.
     */
    private fun activatePttVoiceResponder() {
        PttVoiceResponderScannerTask(
            context
        ).execute()
    }

    /**
     * With name "Ops" and address "1001" the summary is "Ops\n1001". If the address is empty or
     * equal to the name, the summary is the name alone. An empty or null name gives the "none"
     * string.
     */
    fun updateSecondaryPttSummary(name: String?, address: String? = null) {
        var defaultSummary: String? = name
        if (TextUtils.isEmpty(name)) {
            defaultSummary = getString(R.string.none)
        } else if (!TextUtils.isEmpty(address) && name != address) {
            defaultSummary = "$name\n$address"
        }
        secondaryPtt?.summary = defaultSummary
    }

    companion object {
        private const val TAG = "PttVoiceResponderSettingsFragment"

        /**
         * Separate request codes keep the enable-Bluetooth result apart from the
         * location-permission result.
         */
        private const val RC_ENABLE_BT = 1
        private const val RC_LOCATION_PERMISSION = 2

        private const val DISABLED_ACTIVATE_PREFERENCE_TIME = 1000L
    }
}
