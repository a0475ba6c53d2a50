/*
 * Gson model of the data payload that MapViewModel posts to observers after a successful fetch.
 */
package com.evdador.resistay.source

import com.google.gson.annotations.SerializedName

class MapData {
    @SerializedName("maps")
    var maps: Map = Map()

    @SerializedName("maker")
    var maker: List<Maker>? = ArrayList()

    @SerializedName("baseUrl")
    var baseUrl: String = ""

    @SerializedName("legend")
    var legend: String = ""
}
