package com.motorola.ptt.util.contactLoad

/** A device contact found for a PTT address. */
data class Contact(val name: String?, val ufmi: String?)
