/*
 * Small view helpers: a click listener that drops repeat clicks within a second, a
 * Boolean-to-visibility mapping, a clear button drawn as a field's end drawable, and one click
 * listener shared by the views of a constraint Group.
 */
package com.motorola.ptt.util

import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.constraintlayout.widget.Group

private const val SAFE_CLICK_INTERVAL_MS = 1000L

/** A click listener that ignores clicks coming faster than once a second. */
fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
    // Each listener keeps its own last click time, and 0 means no click yet, so the first click
    // always passes; with clicks at 5000 ms and 5600 ms the second is dropped, and a third at 6000
    // ms passes.
    var lastClickTime = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (lastClickTime == 0L || now - lastClickTime >= SAFE_CLICK_INTERVAL_MS) {
            lastClickTime = now
            onSafeClick(it)
        }
    }
}

fun Boolean.toVisibility(): Int = if (this) View.VISIBLE else View.GONE

/**
 * Shows the field's right drawable only while it holds text; a touch on it clears the field and
 * runs [onClear]. [drawable] replaces the right drawable already set on the field, when given.
 */
fun makeClearableEditText(editText: EditText, onClear: (() -> Unit)?, drawable: android.graphics.drawable.Drawable?) {
    // With no given drawable, no start-relative end drawable and no right drawable, there is
    // nothing to show, so the field is left untouched.
    val clearIcon = drawable ?: editText.compoundDrawablesRelative[2] ?: editText.compoundDrawables[2] ?: return
    fun update() {
        // Only the end drawable is set here, so any start, top or bottom drawable on the field is
        // removed.
        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, if (editText.text.isNullOrEmpty()) null else clearIcon, null)
    }
    update()
    editText.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) = update()
    })
    editText.setOnTouchListener { v, event ->
        val shown = editText.compoundDrawablesRelative[2]
        // The touch counts only on release within the icon's width from the inner end edge; true
        // consumes it, and any other touch goes on to the field.
        if (shown != null && event.action == MotionEvent.ACTION_UP && event.x >= v.width - v.paddingEnd - shown.bounds.width()) {
            editText.setText("")
            onClear?.invoke()
            true
        } else false
    }
}

/** Sets the same click listener on every view the group references. */
fun Group.setOnAllClickListener(listener: (View) -> Unit) {
    val root = parent as? View ?: rootView
    referencedIds.forEach { id -> root.findViewById<View>(id)?.setOnClickListener(listener) }
}
