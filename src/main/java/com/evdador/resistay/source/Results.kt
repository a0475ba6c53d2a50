/*
 * Outcome of a fetch: Success carries data, Error carries the exception.
 */
package com.evdador.resistay.source

sealed class Results<out T : Any> {
    data class Success<out T : Any>(val data: T) : Results<T>()
    data class Error(val exception: Exception) : Results<Nothing>()
}
