/*
 * Forwards one value from a source into a MediatorLiveData and removes the source from inside its
 * own observer.
 */
package com.motorola.ptt.util

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/**
 * Hands the next value of [source] on to this mediator, then lets the source go.
 */
fun <T> MediatorLiveData<T>.updateWith(source: LiveData<T>) {
    addSource(source) { value ->
        this.value = value
        removeSource(source)
    }
}
