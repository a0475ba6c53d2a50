package com.evdador.resistay.utils

import android.app.Activity

/**
 * The permissions a screen works with, and the request code it asks for them under.
 */
class ManagePermissions(val activity: Activity, val list: List<String>, val code: Int)
