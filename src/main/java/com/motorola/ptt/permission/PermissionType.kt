/*
 * Each permission kind carries the string resource shown in its disclaimer dialog.
 */
package com.motorola.ptt.permission

import androidx.annotation.StringRes
import com.motorola.ptt.R

/** What a permission is asked for; each type explains itself in a disclaimer. */
enum class PermissionType(@StringRes val disclaimer: Int) {
    BLE(R.string.permission_disclaimer_ble)
}
