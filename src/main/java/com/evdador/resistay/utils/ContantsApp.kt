/*
 * App-wide constants: server URLs built from one base, the default map position and zoom,
 * permission request codes with the permissions they ask for, and the app package name.
 */
package com.evdador.resistay.utils

import android.Manifest

object ContantsApp {
    val URL_START = "https://app-server.example/"
    /**
     * Each customer URL is URL_START plus a path, so changing the base moves every endpoint.
     */
    val URL_DETAIL_MAP = URL_START + "customer/maps/"
    val URL_CHAT = URL_START + "customer/chat"
    val URL_LOGIN = URL_START + "customer/login"
    val URL_TOP = URL_START + "customer/top"

    val LATITUDE = 21.031323
    val LONGITUDE = 105.783072
    val MAPZOOM = 11f

    val REQUEST_EXTERNAL_STORAGE_CAMERA = 1
    val PERMISSIONS_STORAGE = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    val IMAGE_GALLERY_REQUEST = 1
    val IMAGE_CAMERA_REQUEST = 2
    val REQUEST_EXTERNAL_STORAGE_PICTURE = 2

    val REQUEST_RECORD_AUDIO = 200

    val PACKAGE = "com.evdador.resistay"

}
