/*
 * Writes update the row for an address first and insert only if there was none, stamping the
 * current time. Reads filter by an address query parameter on the URI.
 */
package com.motorola.ptt.capabilities

import android.content.ContentValues
import android.content.Context
import com.motorola.ptt.data.NdmContract
import com.motorola.ptt.data.NdmContract.CapabilitiesColumns

/**
 * Capabilities per address, kept in the provider's capabilities table as a bitmask. This device's own
 * capabilities are the row of [SELF_ADDRESS]; until the server provisions them everything is allowed.
 */
class CapabilityManager private constructor(private val context: Context) {

    /**
     * Null when the query returns no cursor or no row; use closes the cursor either way.
     */
    fun getCapabilities(address: String): Int? =
        context.contentResolver.query(
            NdmContract.CAPABILITIES_URI.buildUpon().appendQueryParameter(CapabilitiesColumns.ADDRESS, address).build(),
            arrayOf(CapabilitiesColumns.TYPE_BITMASK), null, null, null
        )?.use { if (it.moveToFirst()) it.getInt(0) else null }

    fun setCapabilities(address: String, bitmask: Int) {
        val values = ContentValues().apply {
            put(CapabilitiesColumns.ADDRESS, address)
            put(CapabilitiesColumns.TYPE_BITMASK, bitmask)
            put(CapabilitiesColumns.TIMESTAMP, System.currentTimeMillis())
        }
        val where = CapabilitiesColumns.ADDRESS + " = ?"
        // Inserts only when the update changed no row, so the first write for an address creates
        // its row and later writes overwrite it.
        if (context.contentResolver.update(NdmContract.CAPABILITIES_URI, values, where, arrayOf(address)) == 0) {
            context.contentResolver.insert(NdmContract.CAPABILITIES_URI, values)
        }
    }

    /**
     * A missing self row counts as ALL, which is 7. For example, a stored 3 makes crowd call true
     * (3 and 1 is 1) and full duplex false (3 and 4 is 0).
     */
    private fun isSelfCapable(capability: Int) = (getCapabilities(SELF_ADDRESS) ?: ALL) and capability != 0

    val isSelfCrowdCallCapable: Boolean get() = isSelfCapable(CROWD_CALL)
    val isSelfMessageCapable: Boolean get() = isSelfCapable(MESSAGE)
    val isSelfFullDuplexCapable: Boolean get() = isSelfCapable(FULL_DUPLEX)

    companion object {
        const val SELF_ADDRESS = "self"
        const val CROWD_CALL = 1
        const val MESSAGE = 2
        const val FULL_DUPLEX = 4
        const val ALL = CROWD_CALL or MESSAGE or FULL_DUPLEX

        // Each call returns a new instance over the application context; the instances share only
        // the provider's data.
        @JvmStatic
        fun getInstance(context: Context) = CapabilityManager(context.applicationContext)
    }
}
