/*
 * A null string resource marks the one status with nothing to explain; check for null before
 * resolving it.
 */
package com.motorola.ptt.contacts.model

import androidx.annotation.StringRes
import com.motorola.ptt.R

/** Result of asking the whitelist server whether an address may be reached; [stringResource] explains a block. */
enum class WhitelistStatus(@StringRes val stringResource: Int?) {
    UPDATING_WHITELIST(R.string.whitelist_updating),
    WHITELISTED(null),
    NOT_WHITELISTED(R.string.whitelist_not_whitelisted),
    ERROR(R.string.whitelist_error)
}
