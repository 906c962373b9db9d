/*
 * Polls a condition while draining the main looper, so that callbacks posted from background
 * threads can make it true; an already true condition returns at once.
 */
package com.motorola.ptt

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds; fails, naming [what], once [timeoutMs] have passed. */
fun waitFor(what: String = "the condition", timeoutMs: Long = 120_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
