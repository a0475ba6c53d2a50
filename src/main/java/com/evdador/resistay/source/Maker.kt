/*
 * Gson model of one entry in MapData's maker list; every field has a default and the class has a
 * no-argument constructor, so keys missing from the JSON keep those defaults.
 */
package com.evdador.resistay.source

import com.google.gson.annotations.SerializedName

class Maker {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("code")
    var code: String = ""

    @SerializedName("imgs")
    var imgs: List<Imgs>? = ArrayList()

    @SerializedName("name")
    var name: String = ""

    @SerializedName("avatar")
    var avatar: String= ""

    /**
     * Coordinates stay strings here, so callers must parse them for numeric use.
     */
    @SerializedName("longitude")
    var longitude: String = ""

    @SerializedName("latitude")
    var latitude: String = ""

    @SerializedName("street")
    var street: String = ""

    @SerializedName("phone")
    var phone: String = ""

    @SerializedName("business_hours")
    var business_hours: String = ""

    @SerializedName("website")
    var website: String = ""

    @SerializedName("email")
    var email: String = ""

    @SerializedName("holiday")
    var holiday: String = ""

    @SerializedName("icon")
    var icon48: Icon_48 = Icon_48()
}
