/*
 * Loads map data and exposes it through two LiveData streams, the MapData payload and error
 * messages; loadData posts the repository's result and onCleared cancels the last job.
 */
package com.evdador.resistay.source

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MapViewModel(private val repository: MapRepository) : ViewModel() {
    private var job: Job? = null

    private val _data = NonNullMediatorLiveData<MapData>()
    val data: LiveData<MapData>
        get() = _data

    private val _error = NonNullMediatorLiveData<String>()
    val error: LiveData<String>
        get() = _error

    fun loadData() {
        // Each call overwrites job, so onCleared cancels only the most recent load; postValue is
        // used because this coroutine runs off the main thread.
        job = GlobalScope.launch {
            when (val results = repository.getData()) {
                is Results.Success -> _data.postValue(results.data.data)
                is Results.Error   -> _error.postValue(results.exception.message)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Clearing all pending Coroutines requests
        job?.cancel()
    }
}
