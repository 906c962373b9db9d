package com.motorola.ptt.model.profile

/** A user's public profile, by PTT address (ufmi). */
data class Profile @JvmOverloads constructor(var ufmi: String = "", var name: String? = null)
