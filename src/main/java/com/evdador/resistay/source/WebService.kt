/*
 * Retrofit API whose getMap sends GET maps relative to the base URL.
 */
package com.evdador.resistay.source

import kotlinx.coroutines.Deferred

import retrofit2.Response
import retrofit2.http.GET

interface WebService {
    @GET("maps")
    fun getMap(): Deferred<Response<MapResponse>>
}
