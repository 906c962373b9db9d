/*
 * Events pass through one PublishSubject, serialized so that publish may be called from several
 * threads at once. Listeners filter by class and receive only events published after they
 * subscribe.
 */
package com.motorola.ptt.bus

import android.os.Handler
import android.os.Looper
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

/**
 * App-wide event bus: publish from any thread, listeners receive on the main thread.
 */
object RxBus {

    private val publisher = PublishSubject.create<Any>().toSerialized()
    /**
     * Runs each task by posting it to a main-looper Handler.
     */
    private val mainThread = Schedulers.from { Handler(Looper.getMainLooper()).post(it) }

    fun publish(event: Any) {
        publisher.onNext(event)
    }

    fun <T> listen(eventType: Class<T>): Observable<T> =
        publisher.ofType(eventType).observeOn(mainThread)
}
