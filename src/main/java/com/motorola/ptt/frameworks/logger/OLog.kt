/*
 * Static forwarders to android.util.Log; JvmStatic lets Java call them without going through
 * INSTANCE.
 */
package com.motorola.ptt.frameworks.logger

import android.util.Log

object OLog {
    /**
     * A null msg reaches Log as the text "null", because toString on a null receiver returns that
     * string.
     */
    @JvmStatic fun v(tag: String?, msg: String?) { Log.v(tag, msg.toString()) }
    @JvmStatic fun d(tag: String?, msg: String?) { Log.d(tag, msg.toString()) }
    @JvmStatic fun i(tag: String?, msg: String?) { Log.i(tag, msg.toString()) }
    @JvmStatic fun w(tag: String?, msg: String?) { Log.w(tag, msg.toString()) }
    @JvmStatic fun e(tag: String?, msg: String?) { Log.e(tag, msg.toString()) }
    @JvmStatic fun e(tag: String?, msg: String?, tr: Throwable?) { Log.e(tag, msg.toString(), tr) }
}
