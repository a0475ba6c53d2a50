/*
 * Persists small settings in a Kotpref preference file. Each delegated property reads and writes
 * its own key and falls back to its default when unset, so url_current starts at URL_START.
 */
package com.evdador.resistay.utils

import android.annotation.SuppressLint
import com.chibatching.kotpref.KotprefModel

@SuppressLint("StaticFieldLeak")
object SharePreference : KotprefModel() {

    override val kotprefName: String = "language_settings"

    var token by stringPref("", "token")

    var url_current by stringPref(ContantsApp.URL_START, "url_browser")

    var version by stringPref("", "version")

    var version2 by stringPref("", "version2")

    var notificaionNum by intPref(0, "notificaionNum")

    var isZoomImage by intPref(0, "isZoomImage")

}
