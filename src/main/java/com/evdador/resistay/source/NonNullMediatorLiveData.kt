/*
 * Typed MediatorLiveData subclass whose type parameter rules out nullable types.
 */
package com.evdador.resistay.source

import androidx.lifecycle.MediatorLiveData

class NonNullMediatorLiveData<T : Any> : MediatorLiveData<T>()
