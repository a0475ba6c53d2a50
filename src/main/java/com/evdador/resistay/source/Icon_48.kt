/*
 * Gson model with one url field read from the JSON key url, empty by default.
 */
package com.evdador.resistay.source

import com.google.gson.annotations.SerializedName

class Icon_48 {
    @SerializedName("url")
    var url = ""
}
