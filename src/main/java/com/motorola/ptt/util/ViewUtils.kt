package com.motorola.ptt.util

import android.os.SystemClock
import android.view.View

private const val SAFE_CLICK_INTERVAL = 1000L

/** A click listener that ignores repeated clicks within a second. */
fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
    var lastClick = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (lastClick != 0L && now - lastClick < SAFE_CLICK_INTERVAL) return@setOnClickListener
        lastClick = now
        onSafeClick(it)
    }
}

fun Boolean.toVisibility(): Int = if (this) View.VISIBLE else View.GONE
