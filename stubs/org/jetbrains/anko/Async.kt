/*
 * Stand-in for Anko's async helpers (org.jetbrains.anko, anko-commons), which no registry serves any more:
 * doAsync, AnkoAsyncContext, uiThread and Context.runOnUiThread, only the members the app calls.
 * doAsync runs the task on a background pool; an exception is handed to the handler (a null handler drops it).
 */
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/**
 * This pool grows without bound and its threads are daemons. Anko's background executor is instead
 * a scheduled pool fixed at twice the processor count.
 */
private val executor = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "anko-async").apply { isDaemon = true }
}

private val crashLogger = { throwable: Throwable -> throwable.printStackTrace() }

private fun onMainThread(f: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else mainHandler.post(f)
}

/** Runs [f] on the main thread with the receiver, unless it has been collected. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    onMainThread { f(ref) }
    return true
}

fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = crashLogger,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executor.submit<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            exceptionHandler?.invoke(t)
        }
    }
}

fun Context.runOnUiThread(f: Context.() -> Unit) = onMainThread { f() }
