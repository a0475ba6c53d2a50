/*
 * Gson model for an image record; JSON keys that are absent keep the zero or empty defaults.
 */
package com.evdador.resistay.source

import com.google.gson.annotations.SerializedName

class Imgs {
    @SerializedName("id")
    var id = 0
    @SerializedName("map_id")
    var map_id = 0
    @SerializedName("path")
    var path = ""

}
