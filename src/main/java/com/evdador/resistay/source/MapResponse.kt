/*
 * Gson model of the whole maps reply; only its data payload reaches MapViewModel observers.
 */
package com.evdador.resistay.source

import com.google.gson.annotations.SerializedName

class MapResponse {
    @SerializedName("status")
    var status: Boolean = false

    @SerializedName("message")
    var message: String = ""

    @SerializedName("data")
    var data: MapData = MapData()
}
