/*
 * Draws a horizontal chip whose background is one rounded GradientDrawable kept in a field, so
 * recolouring it later changes the drawn background without replacing it. The icon starts hidden
 * and takes no space until setImageVisible(true) is called.
 */
package com.motorola.ptt.custom

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

/**
 * A small rounded label: an optional icon before a text, on a shape of one colour.
 */
class SimpleChipView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * Converts dp to pixels: at density 2 the corners are 24 px, the padding is 16 px at the sides
     * and 4 px at top and bottom, and the icon is 32 by 32 px.
     */
    private val density = resources.displayMetrics.density
    private val imageView = ImageView(context)
    private val textView = TextView(context)
    private val shape = GradientDrawable().apply { cornerRadius = 12 * density }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = (8 * density).toInt()
        setPadding(padding, padding / 4, padding, padding / 4)
        background = shape
        textView.setTextColor(ContextCompat.getColor(context, android.R.color.white))
        imageView.visibility = GONE
        addView(imageView, LayoutParams((16 * density).toInt(), (16 * density).toInt()))
        addView(textView)
    }

    fun setTextResource(@StringRes textId: Int) {
        textView.setText(textId)
    }

    /**
     * Only sets the picture; the icon stays hidden until setImageVisible is called.
     */
    fun setImageResource(@DrawableRes imageId: Int) {
        imageView.setImageResource(imageId)
    }

    fun setImageVisible(visible: Boolean) {
        imageView.visibility = if (visible) VISIBLE else GONE
    }

    fun setBackgroundShapeColorResource(@ColorRes colorId: Int) {
        shape.setColor(ContextCompat.getColor(context, colorId))
    }
}
