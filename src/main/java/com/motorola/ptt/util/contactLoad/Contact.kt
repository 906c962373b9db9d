package com.motorola.ptt.util.contactLoad

import android.net.Uri

/** A device contact found for a PTT address; [lookupUri] opens it. */
data class Contact @JvmOverloads constructor(val name: String?, val ufmi: String?, val lookupUri: Uri? = null)
