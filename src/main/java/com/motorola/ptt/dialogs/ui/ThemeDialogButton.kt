/*
 * A compound button that inflates custom_dialog_button into itself and shows its label in
 * text_view_button, taken from the textButton XML attribute or set later through setText.
 */
package com.motorola.ptt.dialogs.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.motorola.ptt.R

class ThemeDialogButton(context: Context, attrs: AttributeSet? = null) :
    ConstraintLayout(context, attrs) {
    init {
        inflate(context, R.layout.custom_dialog_button, this)

        // Without XML attributes, the label stays as the inflated layout has it; the typed array
        // is recycled once the string is read.
        if (attrs != null) {
            val array = context.obtainStyledAttributes(attrs, R.styleable.ThemeDialogButton, 0, 0)
            val textButton = array.getString(R.styleable.ThemeDialogButton_textButton)
            findViewById<TextView>(R.id.text_view_button).text = textButton
            array.recycle()
        }
    }

    fun setText(textButton: String) {
        findViewById<TextView>(R.id.text_view_button).text = textButton
    }

    class ThemeDialogButton_2(context: Context, attrs: AttributeSet? = null) :
        ConstraintLayout(context, attrs)
}
