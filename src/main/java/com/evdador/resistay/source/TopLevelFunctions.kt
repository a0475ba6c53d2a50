package com.evdador.resistay.source

import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

/**
 * Wraps every exception but the cancellation, which goes on, as an IOException-backed Error; the
 * original stays as the cause.
 */
suspend fun <T : Any> safeApiCall(call: suspend () -> Results<T>): Results<T> {
    return try {
        call()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Results.Error(IOException(e.message, e))
    }
}

/**
 * Extension property that turns a `when` into an expression so that
 * the compiler checks it is exhaustive
 */
val <T> T.getExhaustive: T
    get() = this
