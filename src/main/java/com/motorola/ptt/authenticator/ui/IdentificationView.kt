/*
 * A compound view that inflates its layout into itself and exposes its two fields only as text and
 * through a shared watcher.
 */
package com.motorola.ptt.authenticator.ui

import android.content.Context
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import com.motorola.ptt.R

/** The phone login: country code and user id, read together as the login. */
class IdentificationView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val countryCode: EditText
    private val userIdField: EditText

    init {
        orientation = HORIZONTAL
        // attachToRoot true puts the children inside this view, so the findViewById lookups below
        // must come after it.
        LayoutInflater.from(context).inflate(R.layout.view_identification, this, true)
        countryCode = findViewById(R.id.country_code)
        userIdField = findViewById(R.id.user_id)
    }

    val userId: String get() = userIdField.text.toString()

    /** Country code followed by the user id, e.g. "55" and "11987" give "5511987". */
    val login: String get() = countryCode.text.toString() + userId

    /**
     * One watcher hears edits in either field, so a single listener can follow the combined login.
     */
    fun addTextChangedListener(watcher: TextWatcher) {
        countryCode.addTextChangedListener(watcher)
        userIdField.addTextChangedListener(watcher)
    }
}
