/*
 * Gives profile editing screens a helper that sets the cancel icon as a field's end drawable,
 * clearing its other compound drawables.
 */
package com.motorola.ptt.view.profile

import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.motorola.ptt.R

/** Base of the screens that edit my profile. */
abstract class BaseEditProfileActivity : AppCompatActivity() {

    /** Puts the cancel (clear) icon on the field's right side. */
    fun addRightCancelDrawable(editText: EditText) {
        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(
            null, null, ContextCompat.getDrawable(this, R.drawable.ic_cancel), null)
    }
}
