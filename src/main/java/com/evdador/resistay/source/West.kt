/*
 * Gson model of one latitude and longitude pair, both kept as strings.
 */
package com.evdador.resistay.source

import com.google.gson.annotations.SerializedName

class West {
    @SerializedName("latitude")
    var latitude: String = ""

    @SerializedName("longitude")
    var longitude: String = ""
}
