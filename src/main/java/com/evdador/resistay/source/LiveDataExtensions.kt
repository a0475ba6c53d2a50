/*
 * Filters nulls out of LiveData. nonNull forwards only non-null updates into a
 * NonNullMediatorLiveData, and its observe overload invokes the lambda only for non-null values,
 * tied to the owner's lifecycle.
 */
package com.evdador.resistay.source

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

inline fun <T : Any> LiveData<T>.nonNull(): NonNullMediatorLiveData<T> {
    val mediator = NonNullMediatorLiveData<T>()
    mediator.addSource(this) {
        if (it != null) {
            mediator.value = it
        }
    }
    return mediator
}

inline fun <T : Any> NonNullMediatorLiveData<T>.observe(
    owner: LifecycleOwner,
    crossinline observer: (T) -> Unit
) {
    observe(owner, Observer {
        if (it != null) observer(it)
    })
}
