/*
 * Gson model of a map image with its southWest and northEast corner points, both West.
 */
package com.evdador.resistay.source

import com.google.gson.annotations.SerializedName

class Map {
    @SerializedName("img")
    var img: String = ""

    @SerializedName("southWest")
    var southWest: West = West()

    @SerializedName("northEast")
    var northEast: West = West()

    @SerializedName("version")
    var version: String = ""
}
