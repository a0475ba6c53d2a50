/*
 * Fetches the map response through WebService and returns it as Results; getData wraps fetchData
 * in safeApiCall.
 */
package com.evdador.resistay.source

import java.io.IOException

class MapRepository(private val remoteDataSource: WebService) {
    suspend fun getData() = safeApiCall { fetchData() }

    internal suspend fun fetchData(): Results<MapResponse> {
        val response = remoteDataSource.getMap().await()
        return if (response.isSuccessful) {
            // A null body throws here, which safeApiCall turns into Results.Error.
            Results.Success(response.body()!!)
        } else {
            Results.Error(IOException("Error occurred during fetching!"))
        }
    }
}
